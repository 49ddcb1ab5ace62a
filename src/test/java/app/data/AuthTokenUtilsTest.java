/*
 * Checks that the user id is read from the payload segment of a JWT-shaped token. It is read both
 * from a raw token and from the access_token stored in SharedPreferences, and the test covers what
 * each path returns when that segment is not a JSON payload.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTokenUtilsTest {

    @Test
    public void readsTheUserIdFromTheStoredTokensPayload() {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // Header, payload and signature are each base64url without padding, joined by dots as in a
        // JWT. Only the payload's user_id, 42, is expected back.
        String token = url.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString("{\"user_id\":42,\"exp\":1999999999}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString("signature".getBytes(StandardCharsets.UTF_8));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AuthTokenUtilsTest", Context.MODE_PRIVATE);

        prefs.edit().putString("access_token", token).commit();
        assertEquals(42, AuthTokenUtils.getUserId(prefs));

        // When the middle segment is not a JSON payload, extractUserId gives 0 but getUserId gives
        // -1. Callers must check for the failure value of the method they use.
        prefs.edit().putString("access_token", "abc.not-json.xyz").commit();
        assertEquals(0, AuthTokenUtils.extractUserId("abc.not-json.xyz"));
        assertEquals(-1, AuthTokenUtils.getUserId(prefs));
    }
}
