/*
 * Walks the profile tab of MainActivity. The username is shown from the server, and a photo picked
 * through the content picker is uploaded. The served image then replaces the placeholder, and each
 * menu entry opens its screen. Gallery answers the picked URI's MIME type, while the photo's bytes
 * are registered on the shadow content resolver.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velbeto.extremetour.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** The gallery the picker answers from: its pictures are PNGs. */
    public static class Gallery extends ContentProvider {
        /**
         * Only getType gives a real answer; the picture's bytes come from the stream registered in
         * the test, not from these methods.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theProfileTabShowsTheServersUsernameUploadsAPickedPhotoAndOpensEachScreen() throws IOException {
        StubServer server = server();
        // The login uses the email, yet the tab must show "rahim", so the name shown comes from
        // the server's profile.
        logIn("rahim@example.com", "rahim123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_profile);
        // Idling runs the tab switch's fragment transaction before the profile views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView username = main.findViewById(R.id.profile_username);
        waitFor(() -> username.getText().toString().equals("rahim"));

        ImageView image = main.findViewById(R.id.profile_image);
        // Before any upload, the image is built from the placeholder resource.
        assertEquals(R.drawable.ic_profile_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.change_photo_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        byte[] photo = getClass().getResourceAsStream("/photo.png").readAllBytes(); // 16 x 16, #1E88E5
        Uri picked = Uri.parse("content://gallery/images/7");
        // The provider is registered under the authority in the picked URI, and the result is then
        // delivered as the picker's answer.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor(() -> "Profile photo updated".equals(ShadowToast.getTextOfLatestToast()));
        // The server holds exactly the bytes that were read from the test resource.
        assertArrayEquals(photo, server.profilePhoto("rahim"));
        // The photo shown is no longer the placeholder but the one the server stored, fetched by the image loader.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
        // The stored file was fetched exactly once.
        assertEquals(1, server.hits("/uploads/u1-1.png"));

        // Clearing drops the picker intent, so it is not read as the first entry's screen.
        shadowOf(main).clearNextStartedActivities();
        // entries and screens are matched by index, so both arrays must keep the same order.
        int[] entries = {R.id.wallet_entry, R.id.my_profile_entry, R.id.top_players_entry, R.id.developer_entry,
                R.id.refer_entry};
        Class<?>[] screens = {WalletLandingView.class, MyProfileSection.class, TopPlayers.class,
                DeveloperActivity.class, ReferandEarn.class};
        Intent opened = null;
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        // The last entry opened the refer screen, which gets the username as its name extra.
        assertEquals("rahim", opened.getStringExtra("name"));
    }
}
