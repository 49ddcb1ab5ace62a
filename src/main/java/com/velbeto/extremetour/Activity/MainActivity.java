/*
 * Hosts the signed-in home screen. On create it asks for notification permission, wires the
 * buttons, observes auth state from a view model and hands the application a push-subscription
 * listener. If the session has expired it sends the user to login; otherwise it starts token
 * auto-refresh, registers the device, loads the notice and support link, and lets bottom
 * navigation swap fragments in one container. Each resume checks ban status with an authorised
 * Volley POST (skipped once after a fresh login), re-registers the device once the last
 * registration is over five minutes old, and rechecks the permission. Registration retries on a
 * main-thread handler and records state in the same "MyAppPrefs" file that logout clears.
 */
package com.velbeto.extremetour.Activity;

import app.api.DeviceRegistrar;
import app.data.AuthTokenUtils;
import app.data.CacheHelper;
import app.data.CachedApiRequester;
import app.data.PaymentRepository;
import app.data.SessionManager;
import app.data.SupportDao;
import app.data.TokenRefreshManager;
import app.network.HeaderFactory;
import play.ChatFragment;
import app.play.PlayFragment;
import app.play.ProfileFragment;
import app.play.ResultFragment;
import com.velbeto.extremetour.R;
import viewmodel.AuthState;
import viewmodel.WalletViewModel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.extremetour.KFFApplication;
import com.velbeto.extremetour.Model.NativeUtils;
import com.velbeto.extremetour.Model.PaymentDatabase;
import com.velbeto.extremetour.Model.SupportDatabase;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * {@code MainActivity} is the primary screen displayed after successful
 * authentication.
 *
 * <p>
 * This activity acts as the **bottom navigation host** for the main app
 * sections.
 * </p>
 *
 * <h3>Responsibilities</h3>
 * <ul>
 * <li>Redirect to the login screen when the session has expired</li>
 * <li>Ban enforcement (blocks access for users flagged as banned)</li>
 * <li>Cached notice and support number fetching</li>
 * <li>OneSignal device registration</li>
 * <li>Handling in-app navigation via bottom navigation</li>
 * <li>Authentication state handling and reauth prompt (via
 * {@link SessionManager})</li>
 * </ul>
 *
 * <p>
 * Network calls are routed through {@link CachedApiRequester}
 * or Volley with auth headers from {@link HeaderFactory}.
 * </p>
 *
 * <p>
 * <b>Lifecycle notes:</b><br>
 * Fragment replacement uses {@code replaceFragment()}.
 * </p>
 *
 * @see CachedApiRequester
 */
public class MainActivity extends BaseActivity {

    // ─────────────────────────────────────────────────────
    // UI COMPONENTS
    // ─────────────────────────────────────────────────────
    /**
     * Opens the match screen.
     */
    public Button matchButton;

    /**
     * Logs out and returns to the login screen.
     */
    public Button logoutButton;

    /**
     * Contact / support floating button.
     */
    public FloatingActionButton supportFab;

    /**
     * Scrolling marquee text.
     */
    public TextView marqueeText;

    // ─────────────────────────────────────────────────────
    // DATABASES / LOCAL STORAGE
    // ─────────────────────────────────────────────────────
    public SupportDatabase supportDatabase;
    /**
     * Set in onCreate from the support database's getInstance; the payment database and repository
     * below are set the same way, right after it.
     */
    public SupportDao supportDao;
    public PaymentDatabase paymentDatabase;
    public PaymentRepository paymentRepository;

    // ─────────────────────────────────────────────────────
    // AUTHENTICATION / DEVICE STATE
    // ─────────────────────────────────────────────────────
    public String supportNumber;
    /**
     * Handle on the "MyAppPrefs" file. Several methods reassign it before use, but
     * shouldRegisterDevice reads it as is and depends on onCreate having set it first.
     */
    public SharedPreferences prefs;
    /**
     * Obtained through ViewModelProvider, so it lives beyond a configuration change. Its state
     * drives onAuthStateChanged, and refresh() is called on load and again after a session
     * refresh.
     */
    public WalletViewModel authViewModel;
    /**
     * Created in onCreate before the session check, so onDestroy normally finds it set even when
     * onCreate redirects to login.
     */
    public DeviceRegistrar deviceRegistrar;
    /**
     * Timestamp of the last auth state acted on. A state with the same timestamp delivered again
     * to the observer is ignored, so its toast or logout happens once.
     */
    public long lastAuthTime = 0;

    /**
     * Schedules retries of the device registration.
     */
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the very same object is given to the application in onCreate and compared
     * by identity in onDestroy; a method reference evaluated again there would be a different
     * object and never match.
     */
    public final KFFApplication.SubscriptionListener subscriptionListener = this::onSubscriptionChanged;
    /**
     * Counts attempts made while the push ID is missing. It goes back to 0 only when the ID turns
     * out to be registered already or a registration succeeds; a failed request leaves it
     * unchanged.
     */
    public int registrationRetryCount = 0;
    /**
     * Five retries 2000 ms apart give the SDK about 10 seconds after the first miss; a sixth miss
     * only logs and schedules nothing.
     */
    public static final int MAX_REGISTRATION_RETRIES = 5;
    public static final long RETRY_DELAY_MS = 2000; // 2 seconds

    /**
     * Matched in onRequestPermissionsResult, so results for other requests are not treated as the
     * notification answer.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 102;
    /**
     * Set once this screen has asked for the notification permission, so a resume neither asks
     * again while the prompt is open nor after a denial.
     */
    public boolean notificationPermissionAsked = false;

    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Also the tag that onDestroy passes to cancelAll; it equals the literal tag set on the status
     * request, so changing one without the other leaves that request uncancelled.
     */
    public static final String LOG_TAG = "MainActivity";

    public static long lastSyncTime = 0;

    /**
     * Backend API endpoint for support number.
     */
    public static final String SUPPORT_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_support.php";

    /**
     * Colours the navigation bar like the bottom navigation. It also picks icon contrast from
     * night mode: in light mode the bars are marked light so the icons draw dark, and in dark mode
     * the reverse.
     */
    public final void configureSystemBars() {
        Window window = getWindow();

        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.signupbg));

        // uiMode packs several fields together, so masking with UI_MODE_NIGHT_MASK isolates the
        // night bits before the comparison.
        boolean isDarkTheme = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window,
                window.getDecorView());
        insetsController.setAppearanceLightNavigationBars(!isDarkTheme);
    }

    /**
     * Runs from both onCreate and every onResume. From API 33 the permission is asked for at
     * runtime, once per screen; below that only the push subscription is checked.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if permission is not granted
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The flag is per instance and is not saved, so an activity recreated after
                // rotation starts with false and may prompt again.
                if (notificationPermissionAsked) {
                    return;
                }
                notificationPermissionAsked = true;

                // Check if we should show rationale
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {

                    // The system reports that a rationale is due after an earlier denial. The
                    // dialog then asks again from its positive button, while Cancel only warns;
                    // either way the flag stays set.
                    showPermissionRationale();
                } else {
                    // Request permission directly
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.POST_NOTIFICATIONS },
                            NOTIFICATION_PERMISSION_REQUEST_CODE);
                }
            } else {
                // The subscription is logged only when permission is already held or has just been
                // granted.
                Log.d("MainActivity", "Notification permission already granted");
                checkPushSubscription();
            }
        } else {
            // Below Android 13, just check subscription
            checkPushSubscription();
        }
    }

    public final void checkUserStatus() {
        // Built from the same decrypted base address as SUPPORT_URL, and decrypted again on every
        // call.
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/check_user_status.php";
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", null);

        // A missing or blank token means no request is sent, so a signed-out user can never see
        // the ban dialog.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            Log.d("MainActivity", "No access token, skipping status check");
            return;
        }

        // The body is an empty JSON object; the token travels only in the headers below.
        JSONObject params = new JSONObject();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                this::handleStatusResponse,
                MainActivity::handleStatusError) {
            // Content-Type is put first and the bearer headers after it, so a Content-Type coming
            // from HeaderFactory would replace this one through putAll.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.putAll(HeaderFactory.bearerHeaders(accessToken));
                return headers;
            }
        };

        // The same string as LOG_TAG, which lets onDestroy cancel this request if it is still
        // queued.
        request.setTag("MainActivity");
        KFFApplication.requestQueueFrom(this).add(request);
    }

    /**
     * Runs once per create. It shows the notice dialog whether the response came from the cache,
     * within CacheHelper.MAX_AGE_TEN_MINUTES, or from the network, and logs which one it was.
     */
    public final void fetchNotice() {
        // Passed as a bare path, as in fetchSupportNumber, unlike the full URL built in
        // checkUserStatus.
        String url = "get_notice.php";
        CachedApiRequester requester = new CachedApiRequester(this);

        requester.getWithCache(url, CacheHelper.MAX_AGE_TEN_MINUTES, new CachedApiRequester.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, boolean fromCache) {
                try {
                    // Only a missing key counts as no notice; a present but empty "notice_text"
                    // still opens an empty dialog.
                    if (response.has("notice_text")) {
                        String noticeHome = response.getString("notice_text");

                        showNoticeDialog(noticeHome);

                        if (fromCache) {
                            Log.d("MainActivity", "Notice loaded from cache");
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "No Notice Found", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Catches JSON errors and anything thrown while building the dialog, so a bad
                    // notice ends in a toast rather than a crash.
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Error parsing notice", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                // Unlike fetchSupportNumber, a failure here leaves the cache entry for this
                // endpoint in place.
                Toast.makeText(MainActivity.this, "Network error fetching notice", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void fetchSupportNumber() {

        String endpoint = "get_support.php";
        // MAX_AGE_LONG keeps the support info cached for 15 minutes.
        new CachedApiRequester(this).getWithCache(endpoint, CacheHelper.MAX_AGE_LONG,
                new CachedApiRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response, boolean fromCache) {
                        try {
                            // A missing "success" key makes getBoolean throw, which ends in the
                            // catch below with "Error parsing response".
                            boolean success = response.getBoolean("success");

                            if (success) {
                                JSONArray supportArray = response.getJSONArray("support");

                                // Only the first entry is used; any further ones are ignored. The
                                // stored value is later parsed as a URI for an ACTION_VIEW intent,
                                // so it has to be something a viewer app can open.
                                if (supportArray.length() > 0) {
                                    JSONObject supportObj = supportArray.getJSONObject(0);
                                    String num = supportObj.getString("support_number");

                                    MainActivity.this.supportNumber = num;

                                    if (fromCache) {
                                        Log.d(LOG_TAG, "Support info loaded from cache");
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this,
                                            "No support number found", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The server's message is shown as is. If "message" is absent,
                                // getString throws and the parse-error toast appears instead.
                                String message = response.getString("message");
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing JSON response", e);
                            Toast.makeText(MainActivity.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "Network error fetching support: " + error);
                        // A network failure also clears the cache helper's entry for this endpoint
                        // before the error toast is shown.
                        CacheHelper.clearEndpoint(MainActivity.this, endpoint);
                        Toast.makeText(MainActivity.this,
                                "Failed to fetch support number: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Reached only through onAuthStateChanged, which has already checked for a non-null message.
     * The auth-required flag wins over the expired flag, and a state with neither flag only shows
     * its message.
     */
    public final void handleAuthState(AuthState authState) {

        if (authState.isAuthRequired()) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            logoutUser();
            return;
        }

        else if (authState.isTokenExpired()) {
            // ensureSession is inherited. Success runs the view model's refresh again, and both
            // failure and dismissal end in logout, so an expired token never leaves the user on
            // this screen.
            ensureSession(new SessionManager.SessionCallback() {
                @Override
                public void onRefreshed() {
                    authViewModel.refresh();
                }

                @Override
                public void onFailed(String message) {
                    Toast.makeText(MainActivity.this,
                            message,
                            Toast.LENGTH_SHORT).show();
                    logoutUser();
                }

                @Override
                public void onDismissed() {
                    logoutUser();
                }
            });

            return;
        }

        Toast.makeText(this, authState.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only a status equal to "ban" acts. Any other status or a missing key does nothing, and a
     * JSON error is printed only.
     */
    public final void handleStatusResponse(JSONObject response) {
        try {
            if (response.has("status")) {
                String status = response.getString("status");
                if ("ban".equals(status)) {
                    showBannedDialog("Your account has been banned.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and empty: network or server errors during the ban check leave the user in the app
     * with no message.
     */
    public static void handleStatusError(VolleyError error) {
        // Silently handle status check errors
    }

    public final void logoutUser() {
        clearSessionAndGoToLogin();
    }

    /**
     * Returns false for null without touching the container. commit() schedules the swap rather
     * than running it at once.
     */
    public final boolean replaceFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    public final void observeAuthState() {
        // Bound to this activity's lifecycle, so states arrive only while the screen is started
        // and the observer goes away on destroy.
        authViewModel.getState().observe(this, this::onAuthStateChanged);
    }

    public final void onAuthStateChanged(AuthState state) {
        // Example: states stamped 100, 100 and 250 arrive. The first sets lastAuthTime to 100 and
        // is handled, the second is skipped, and the third is handled. clearState runs after each
        // handled state.
        if (state != null && state.getTimestamp() != lastAuthTime && state.getMessage() != null) {
            lastAuthTime = state.getTimestamp();
            handleAuthState(state);
            authViewModel.clearState();
        }
    }

    /**
     * Called by the application on subscription changes, bypassing onResume's five-minute check.
     * registerDevice still skips the request if the ID matches the last one registered.
     */
    public final void onSubscriptionChanged() {
        Log.d(LOG_TAG, "OneSignal subscription changed, re-registering device");
        registerDevice();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public static void dismissCancelDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * finishAffinity closes this activity and those below it in the task that share its affinity,
     * not just this screen.
     */
    public final void onExitDialogConfirm(AlertDialog dialog, View view) {
        dialog.dismiss();

        // Full app exit
        finishAffinity();
    }

    // ─────────────────────────────────────────────────
    // NOTIFICATION PERMISSION HELPERS ⭐
    // ─────────────────────────────────────────────────
    public final void showPermissionRationale() {
        // Shown only when the system says a rationale is due. Its buttons either make the request
        // once more or show a warning toast.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Notification Permission Required")
                .setMessage("This app needs notification permission to send you important game updates and match results.")
                .setPositiveButton("Grant Permission", this::requestPermissionAfterRationale)
                .setNegativeButton("Cancel", this::showPermissionWarning)
                .show();
    }

    public final void checkPushSubscription() {
        try {
            // Any exception from the SDK calls is logged and swallowed, so this check never
            // interrupts its caller.
            boolean isSubscribed = OneSignal.getUser().getPushSubscription().getOptedIn();
            Log.d("MainActivity", "OneSignal subscription status: " + isSubscribed +
                    ", Player ID: " + OneSignal.getUser().getPushSubscription().getId());

            if (!isSubscribed) {
                Log.w("MainActivity", "User is not subscribed to push notifications");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error checking OneSignal subscription: " + e.getMessage());
        }
    }

    public final void requestPermissionAfterRationale(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION_REQUEST_CODE);
    }

    public final void showPermissionWarning(DialogInterface dialog, int which) {
        Toast.makeText(this,
                "You may miss important notifications!",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Opens this app's page in system notification settings; EXTRA_APP_PACKAGE names which app's
     * page to show.
     */
    public final void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which the system delivers for an interrupted request,
            // is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Notification Permission Granted");
                Toast.makeText(this, "Notification Permission Granted", Toast.LENGTH_SHORT).show();
                checkPushSubscription();
            } else {
                Log.w("MainActivity", "Notification Permission Denied");
                Toast.makeText(this, "Notifications are required! Please enable them.",
                        Toast.LENGTH_LONG).show();
                // A denial goes straight to this app's notification settings; the onResume on
                // return checks the permission again without asking.
                openNotificationSettings();
            }
        }
    }

    /**
     * Clears all of "MyAppPrefs", including the token, "last_onesignal_id" and
     * "last_device_registration". After the next login the device is therefore registered again.
     * The flags make login the only activity in a fresh task, so back cannot return here.
     */
    public final void clearSessionAndGoToLogin() {
        SharedPreferences.Editor editor = getSharedPreferences("MyAppPrefs", MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        Intent intent = new Intent(this, LoginPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public final void registerDevice() {
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);

        // -1 is the value this code treats as having no usable token; registration is skipped
        // without a retry.
        int userId = AuthTokenUtils.getUserId(prefs);
        if (userId == -1) {
            Log.d(LOG_TAG, "No valid JWT token, skipping device registration");
            return;
        }

        // Get current OneSignal ID and subscription status
        String currentOneSignalId = null;
        boolean isSubscribed = false;

        // If the SDK throws, the ID stays null and the call falls into the retry path below.
        try {
            currentOneSignalId = OneSignal.getUser().getPushSubscription().getId();
            isSubscribed = OneSignal.getUser().getPushSubscription().getOptedIn();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to get OneSignal ID: " + e.getMessage());
        }

        // Check if OneSignal ID is available
        if (currentOneSignalId == null || currentOneSignalId.isEmpty()) {
            // Retry a limited number of times while the ID is unavailable.
            if (registrationRetryCount < MAX_REGISTRATION_RETRIES) {
                // Clearing pending callbacks first keeps at most one retry queued, even when
                // onCreate, onResume and the listener all call in. The count still rises for each
                // call: a miss in onCreate sets it to 1 and a miss in the following onResume sets
                // it to 2.
                registrationRetryCount++;
                Log.d(LOG_TAG, "OneSignal ID not available yet, retry " + registrationRetryCount);

                // Schedule retry
                retryHandler.removeCallbacksAndMessages(null); // Clear previous retries
                retryHandler.postDelayed(() -> registerDevice(), RETRY_DELAY_MS);
            } else {
                Log.w(LOG_TAG, "OneSignal ID unavailable after max retries; stopping device registration retry loop");
            }
            return;
        }

        // Check if user is subscribed (but don't block registration)
        if (!isSubscribed) {
            // Registration goes ahead even without opt-in; only the push ID is required.
            Log.w(LOG_TAG, "User is not subscribed to notifications");
            // Still register device
        }

        // Check if we already registered this OneSignal ID
        String lastRegisteredId = prefs.getString("last_onesignal_id", "");

        // The "" default never equals a real ID, so a first run always registers. This skip does
        // not refresh "last_device_registration", so each resume after the five-minute window
        // reaches this point again.
        if (currentOneSignalId.equals(lastRegisteredId)) {
            Log.d(LOG_TAG, "OneSignal ID already registered, skipping");
            registrationRetryCount = 0; // Reset retry count
            return;
        }

        // Register device
        final String finalOneSignalId = currentOneSignalId;
        // Success stores the ID and the current time, which feeds shouldRegisterDevice. An error
        // leaves both unchanged and schedules nothing, so the next resume past the window or a
        // subscription change tries again.
        deviceRegistrar.registerDevice(userId, currentOneSignalId, new DeviceRegistrar.RegistrationCallback() {
            @Override
            public void onRegistered() {
                // Save registration info
                prefs.edit()
                        .putString("last_onesignal_id", finalOneSignalId)
                        .putLong("last_device_registration", System.currentTimeMillis())
                        .apply();

                registrationRetryCount = 0; // Reset retry count
                Log.d(LOG_TAG, "Device registered successfully with OneSignal ID: " + finalOneSignalId);
            }

            @Override
            public void onError(String message) {
                Log.e(LOG_TAG, "Device registration failed: " + message);

                // Don't retry on errors
            }
        });
    }

    public final boolean shouldRegisterDevice() {
        long lastRegistration = prefs.getLong("last_device_registration", 0);
        // The window is 5 * 60 * 1000 = 300000 ms. With a registration at time t, a resume at t +
        // 240000 returns false and one at t + 360000 returns true. A missing key reads as 0 and
        // gives true.
        return System.currentTimeMillis() - lastRegistration > (5 * 60 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check user ban status only when coming from background, not fresh login.
        boolean isFreshLogin = getIntent().getBooleanExtra("FRESH_LOGIN", false);
        // The login screen sets FRESH_LOGIN. Because onResume also runs straight after onCreate,
        // without the flag the ban check fires on first display as well.
        if (!isFreshLogin) {
            checkUserStatus();
        }

        // getIntent() returns the same object each time, so removing the extra makes every later
        // resume of this instance run the ban check.
        getIntent().removeExtra("FRESH_LOGIN");

        // Register device if needed
        if (shouldRegisterDevice()) {
            // On a first launch this can follow onCreate's own registerDevice call. The handler
            // cleanup there keeps duplicate retries from queuing.
            registerDevice();
        }

        // Refresh notification permission status
        requestNotificationPermission();
    }

    /**
     * super is never called, so back never closes the screen directly; only the exit dialog's
     * confirm button leaves.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // Show exit confirmation dialog
        showExitDialog();
    }

    public final void showBannedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.user_block, null);
        builder.setView(dialogView);
        // Not cancelable, so back or an outside tap cannot dismiss it; the OK button is the only
        // way out, and it logs out.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // The transparent window lets the layout's own background and shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView dialogMessage = dialogView.findViewById(R.id.user_block_message);
        Button dialogOk = dialogView.findViewById(R.id.user_block_ok);

        dialogMessage.setText(message);
        dialogOk.setOnClickListener(v -> onBannedDialogOk(dialog, v));

        dialog.show();
    }

    public final void onBannedDialogOk(AlertDialog dialog, View v) {
        dialog.dismiss();
        logoutUser();
    }

    @SuppressLint({ "MissingInflatedId", "ResourceType" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Request notification permission
        requestNotificationPermission();

        // Initialize UI components
        supportFab = findViewById(R.id.support_fab);

        // Set click listener for the support FAB
        supportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The support link may not have been loaded yet
                if (supportNumber == null || supportNumber.isEmpty()) {
                    // Taps are ignored until fetchSupportNumber has stored a value.
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(supportNumber));
                startActivity(intent);
            }
        });

        // Initialize preferences
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);

        // Initialize ViewModel
        authViewModel = new ViewModelProvider(this).get(WalletViewModel.class);

        // Initialize device registrar
        deviceRegistrar = new DeviceRegistrar(this);

        observeAuthState();

        // Register for subscription changes
        KFFApplication application = (KFFApplication) getApplication();
        // The application holds a single listener, so each new instance of this screen replaces
        // the previous one.
        application.setSubscriptionListener(subscriptionListener);

        TokenRefreshManager tokenManager = TokenRefreshManager.getInstance(this);

        // Fields set above exist before this return, which lets onDestroy, run after finish(),
        // cancel registration and release the listener. The permission request above has already
        // run by this point.
        if (tokenManager.isSessionExpired()) {
            Intent intent = new Intent(this, LoginPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Auto-refresh starts only once the session is known not to have expired.
        tokenManager.startAutoRefresh();



        logoutButton = findViewById(R.id.logout_button);
        matchButton = findViewById(R.id.match_button);

        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MatchActivity.class);
                startActivity(intent);

            }
        });

        // Register device on app start
        registerDevice();

        // Database setup
        supportDatabase = SupportDatabase.getInstance(this);
        supportDao = supportDatabase.getSupportDao();
        paymentDatabase = PaymentDatabase.getInstance(this);
        paymentRepository = paymentDatabase.getPaymentRepository();

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });

        // Marquee setup
        marqueeText = findViewById(R.id.marquee_text);
        // A TextView marquee scrolls only while the view is selected or focused, so selecting it
        // starts the scroll.
        marqueeText.setSelected(true);

        // Load data
        fetchNotice();
        // The result is not returned here; it arrives through the observer set up in
        // observeAuthState.
        authViewModel.refresh();
        fetchSupportNumber();

        // Bottom navigation setup
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.signupbg));
        // A null tint list draws the menu icons in their own colours instead of a tint.
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.drawable.bottom_navigation_item));
        configureSystemBars();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                int itemId = item.getItemId();

                // Any item other than play, chat or result opens the profile, and each selection
                // builds a new fragment instance.
                if (itemId == R.id.nav_play) {
                    selectedFragment = new PlayFragment();
                } else if (itemId == R.id.nav_chat) {
                    selectedFragment = new ChatFragment();
                } else if (itemId == R.id.nav_result) {
                    selectedFragment = new ResultFragment();
                } else {
                    selectedFragment = new ProfileFragment();
                }

                replaceFragment(selectedFragment);
                return true;
            }
        });

        // Load initial fragment
        if (savedInstanceState == null) {
            replaceFragment(new PlayFragment());
        }
    }

    public final void showNoticeDialog(String noticeHome) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.updateitem, null);
        builder.setView(dialogView);

        TextView dialogMessage = dialogView.findViewById(R.id.notice_text);
        Button dialogOk = dialogView.findViewById(R.id.notice_ok);

        dialogMessage.setText(noticeHome);

        AlertDialog dialog = builder.create(); // create object first
        // Unlike the ban and exit dialogs this one stays cancelable, so back or an outside tap
        // also closes it.
        dialogOk.setOnClickListener(v -> dismissNoticeDialog(dialog, v));

        dialog.show(); // show after creation

        // Width is set after show(). Example: a 1080 px wide screen gives (int) (1080 * 0.9f) =
        // 972 px, with height wrapping the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = (int) (screenWidth * 0.9f);
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void dismissNoticeDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.zedit, null);
        builder.setView(view);
        // Not cancelable, so only the Cancel and Confirm buttons close it.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        Button btnCancel = view.findViewById(R.id.exit_cancel);
        Button btnConfirm = view.findViewById(R.id.exit_confirm);

        btnCancel.setOnClickListener(v -> dismissCancelDialog(dialog, v));
        btnConfirm.setOnClickListener(v -> onExitDialogConfirm(dialog, v));

        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Clean up retry handler
        retryHandler.removeCallbacksAndMessages(null);

        // Cancel network requests
        KFFApplication.requestQueueFrom(this).cancelAll(LOG_TAG);
        if (deviceRegistrar != null) {
            deviceRegistrar.cancelRegistration();
        }
        // A newer home screen may have registered its own listener since.
        KFFApplication application = (KFFApplication) getApplication();
        // Comparing identity clears the application's listener only if it is still this instance's
        // own.
        if (application.subscriptionListener == subscriptionListener) {
            application.setSubscriptionListener(null);
        }
        // super runs last, after this screen's own cleanup.
        super.onDestroy();
    }
}
