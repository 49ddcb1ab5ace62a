/*
 * Tests the splash screen's startup sequence after its security check, against the stub server.
 * behindTheGate() builds the activity without onCreate, fills in the fields onCreate would set,
 * starts the ban check, and waits until the splash either starts another screen or finishes. Each
 * test then asserts which screen came next and which endpoints were hit. The paths covered are a
 * remembered session opening home (including token refresh and fingerprint sync), no session
 * opening login, a banned device, maintenance mode, and an update whose APK is either handed to
 * the installer or fails to save.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.api.FingerprintSyncManager;
import app.data.DeviceInfo;

import com.velbeto.extremetour.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** What SplashScreen does once its security gate has passed (the gate itself: ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * The application Robolectric creates for each test; its shadow records activities started
     * from any context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The splash screen past its gate: created without onCreate, its fields set as onCreate sets them. */
    private SplashScreen behindTheGate() {
        // get() without setup() leaves the activity uncreated, so the signature check in onCreate
        // never runs.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).get();
        splash.androidId = Settings.Secure.getString(splash.getContentResolver(), Settings.Secure.ANDROID_ID);
        splash.prefs = splash.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        splash.authManager = new FingerprintSyncManager(splash);
        splash.startBanCheck();
        // Both outcomes end the startup chain: a started screen for the normal paths, or finishing
        // on its own for a ban.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || splash.isFinishing());
        return splash;
    }

    private Intent nextStarted(Class<?> expected) {
        // Pops the intent from the queue, so a later call sees the next one started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aRememberedSessionIsCheckedSyncedAndOpensHome() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        // The device's fingerprint was last sent two days ago, so it is due again.
        prefs().edit().putLong(FingerprintSyncManager.syncedAtKey(1), System.currentTimeMillis() - 2 * 86_400_000L)
                .commit();

        SplashScreen splash = behindTheGate();

        nextStarted(MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(1, server.hits("/check_ban_v2.php"));
        assertEquals(1, server.hits("/get_app_update.php"));
        assertEquals(1, server.hits("/me.php"));
        // The fingerprint may reach the server after the next screen has started, so it is polled
        // for separately.
        waitFor(() -> server.user("rahim").fingerprint != null);
        assertEquals(DeviceInfo.get(app).getHardwareHash(), server.user("rahim").fingerprint.optString("hardware_hash"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedFirst() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        String expired = prefs().getString("access_token", null);
        // The server now rejects this token. The first profile request fails, the splash refreshes
        // the token and repeats the request, which gives one refresh hit, two profile hits and a
        // new stored token.
        server.expireToken(expired);

        behindTheGate();

        nextStarted(MainActivity.class);
        assertEquals(1, server.hits("/auth_refresh_v2.php"));
        assertEquals(2, server.hits("/me.php"));
        assertNotEquals(expired, prefs().getString("access_token", null));
    }

    @Test
    public void withoutARememberedSessionTheLoginPageOpens() {
        StubServer server = server();

        behindTheGate();

        nextStarted(LoginPage.class);
        // Without a stored session, the splash never asks for the profile.
        assertEquals(0, server.hits("/me.php"));
    }

    @Test
    public void aBannedDeviceEndsWithTheBanMessage() {
        StubServer server = server();
        // The ban is keyed by the same hardware hash the app computes, so the startup check
        // matches it.
        server.banDevice(DeviceInfo.get(app).getHardwareHash());

        SplashScreen splash = behindTheGate();

        assertEquals("This device has been banned from using the app.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // A ban stops the sequence before the update check.
        assertEquals(0, server.hits("/get_app_update.php"));
    }

    @Test
    public void maintenanceShowsTheServersMessageAndItsDismissAndBackBothClose() {
        StubServer server = server();
        server.setMaintenance(true, "Back at noon");

        behindTheGate();

        Intent intent = nextStarted(AppMaintenance.class);
        AppMaintenance maintenance = Robolectric.buildActivity(AppMaintenance.class, intent).setup().get();
        assertEquals("Back at noon", ((TextView) maintenance.findViewById(R.id.maintenance_message)).getText().toString());
        maintenance.findViewById(R.id.dismiss_layout).performClick();
        assertTrue(maintenance.isFinishing());

        AppMaintenance again = Robolectric.buildActivity(AppMaintenance.class, intent).setup().get();
        // Back on the maintenance screen calls System.exit. A temporary SecurityManager turns that
        // exit into an exception carrying the status, so the JVM running the tests survives and
        // the status can be asserted. Every other permission check is let through, and the
        // previous manager is restored in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            again.onBackPressed();
            fail("Back did not leave the app");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Because the exit call threw, finish must already have been called before it.
        assertTrue(again.isFinishing());
        assertEquals(0, server.hits("/me.php"));
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        StubServer server = server();
        server.setAppVersion("2.0");

        behindTheGate();

        DownloadNewActivity download = Robolectric.buildActivity(DownloadNewActivity.class,
                nextStarted(DownloadNewActivity.class)).setup().get();
        assertEquals("New Version: V2.0", download.versionText.getText().toString());
        download.downloadButton.performClick();
        waitFor(() -> download.statusText.getText().toString().equals("Download completed!"));
        // Advances the main looper's clock by a second so work posted after completion, such as
        // starting the installer, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's own file provider authority.
        assertEquals("com.velbeto.extremetour.provider", install.getData().getAuthority());
        assertFalse(download.progressDialog.isShowing());
        assertEquals(1, server.hits("/download/app-2.0.apk"));
        File apk = new File(download.getExternalFilesDir(null), "downloaded_app.apk");
        // An APK is a ZIP archive, whose first byte is 'P', so this checks that real archive bytes
        // were saved.
        assertEquals('P', Files.readAllBytes(apk.toPath())[0]);
    }

    @Test
    public void aDownloadThatCannotBeSavedSaysSoAndClosesItsDialog() {
        StubServer server = server();
        server.setAppVersion("2.0");
        DownloadNewActivity download = Robolectric.buildActivity(DownloadNewActivity.class,
                new Intent().putExtra("link", server.baseUrl() + "/download/app-2.0.apk")).setup().get();
        // A directory at the APK's path makes writing the file fail, which drives the failure
        // branch.
        assertTrue(new File(download.getExternalFilesDir(null), "downloaded_app.apk").mkdirs());

        download.downloadButton.performClick();
        waitFor(() -> download.statusText.getText().toString().equals("Download failed!"));
        // Two seconds of looper time lets any delayed dismissal run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(download.progressDialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
