/*
 * Smoke tests for launch and for every declared activity. The first test starts the splash screen
 * as the launcher would and checks that the signature check refuses it before anything is drawn or
 * requested. The second reads the activity list from the package manager and builds each activity
 * with setup(). Each one gets the extras its callers pass, looked up by the class's simple name,
 * so any screen that throws on creation fails the test.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void theLauncherRefusesABuildNotSignedWithTheReleaseKey() {
        StubServer server = server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();

        assertEquals("Unauthorized app. Please download the official version.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // An empty content frame shows the refusal happens before any layout is set.
        assertEquals(0, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        assertEquals(0, server.hits(null));
    }

    /** Each activity of the manifest, started with the extras its callers send. */
    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        server();
        logIn("rahim", "rahim123");
        // Keys are simple class names matched against the manifest entries below; an activity
        // missing from the map starts with an empty bundle.
        Map<String, Bundle> extras = new HashMap<>();
        extras.put("AppMaintenance", bundle("Message", "Back soon"));
        extras.put("ConfirmedBookingDisplay", bundle("title", "Full Map", "time", "10:00", "win", "250",
                "totalentry", "10", "group", "https://chat.example/group"));
        // bundle() handles only ints, booleans and strings, so the string-list extra is added
        // separately.
        extras.get("ConfirmedBookingDisplay")
                .putStringArrayList("playerList", new ArrayList<>(Arrays.asList("RahimFF")));
        // The download link is built from the shared stub server's base URL, so the download
        // screen targets the stub.
        extras.put("DownloadNewActivity", bundle("link", StubServer.shared().baseUrl() + "/download/app.apk",
                "changelogs", "Fixes", "version", "2.0", "date", "today"));
        extras.put("JoinActivity", bundle("id", 102, "gametype", 1));
        extras.put("MainActivity", bundle("FRESH_LOGIN", true));
        extras.put("MatchActivity", bundle("type", "freefire", "toolbar_title", "Full Map Matches"));
        extras.put("MatchDetails", bundle("Title", "Full Map Solo Opener", "map", "Bermuda", "version", "TPP",
                "entry", 20, "perkill", 5, "matchno", 101, "type", "freefire", "roomid", "5551234",
                "entrytype", "Paid", "timeanddate", "today at 10:00", "winprize", 300));
        extras.put("ReferandEarn", bundle("name", "rahim"));
        extras.put("SeeResultView", bundle("winprize", 300, "perkill", 5, "entryfee", 20, "matchno", 90,
                "matchtitle", "Full Map", "time", "10:00", "date", "today"));

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // Pins the manifest's activity count, so adding or removing an activity fails here until
        // this number and the extras map are updated.
        assertEquals(22, activities.length);
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().putExtras(extras.getOrDefault(
                    info.name.substring(info.name.lastIndexOf('.') + 1), new Bundle()));
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            // Gives each screen about 300 ms of wall-clock time for its background work before the
            // next one is built. waitFor serves as a polling sleep here.
            long settled = System.currentTimeMillis() + 300;
            waitFor(() -> System.currentTimeMillis() > settled);
        }
    }

    /**
     * Builds a Bundle from alternating key and value arguments. For example, bundle("id", 102,
     * "gametype", 1) yields two int extras. Arguments must come in pairs with string keys, and any
     * value that is not an Integer or Boolean is cast to String.
     */
    private static Bundle bundle(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                bundle.putInt((String) pairs[i], (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean((String) pairs[i], (Boolean) value);
            } else {
                bundle.putString((String) pairs[i], (String) value);
            }
        }
        return bundle;
    }
}
