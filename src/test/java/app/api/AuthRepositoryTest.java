package app.api;

import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.AuthTokenUtils;
import app.model.AuthFailure;
import app.model.AuthTokens;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthRepositoryTest {
    private StubServer server;
    private final AtomicReference<AuthTokens> tokens = new AtomicReference<>();
    private final AtomicReference<AuthFailure> failure = new AtomicReference<>();

    @Before
    public void setUp() {
        server = server();
    }

    @After
    public void restoreKey() {
        System.setProperty("native.apiKey", server.apiKey());
    }

    private void login(String username, String password) {
        new AuthRepository(RuntimeEnvironment.getApplication()).login(username, password, true,
                new AuthRepository.AuthCallback<AuthTokens>() {
                    @Override
                    public void onSuccess(AuthTokens data) {
                        tokens.set(data);
                    }

                    @Override
                    public void onFailure(AuthFailure f) {
                        failure.set(f);
                    }
                });
        waitFor(() -> tokens.get() != null || failure.get() != null);
    }

    @Test
    public void loginStoresTheTokensTheServerIssued() {
        login("rahim", "rahim123");

        assertNotNull(tokens.get());
        assertEquals(tokens.get().accessToken, prefs().getString("access_token", null));
        assertEquals(tokens.get().refreshToken, prefs().getString("refresh_token", null));
        assertEquals(server.user("rahim").id, AuthTokenUtils.getUserId(prefs()));
        assertEquals("rahim", prefs().getString("saved_username", null));
    }

    @Test
    public void wrongPasswordBringsBackTheServersError() {
        login("rahim", "wrong-password");

        assertEquals("Login Failed", failure.get().title);
        assertEquals("Invalid username or password", failure.get().message);
        assertFalse(failure.get().banned);
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefused() {
        System.setProperty("native.apiKey", "another-key");
        login("rahim", "rahim123");

        assertTrue(failure.get().message, failure.get().message.contains("Invalid request signature"));
        assertEquals(null, prefs().getString("access_token", null));
    }
}
