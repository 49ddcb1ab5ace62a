/*
 * Gates app startup. onCreate runs local checks in order (APK signing certificate, clone or
 * secondary-user space, then SecurityDetector analysis), and any failure shows a toast and
 * finishes the activity. If all pass, a server ban check runs, then an update or maintenance
 * check, then automatic login from stored tokens. Each network step runs the next from its
 * callback, so the chain is ban check → checkForUpdate → handleAutoLogin → validateJwtToken, with
 * refreshSession looping back into validateJwtToken. The chain ends on the login, home,
 * maintenance or download screen. The fields androidId, prefs and authManager are set partway
 * through onCreate, and every later step reads them.
 */
package com.velbeto.extremetour.Activity;

import app.data.DeviceInfo;
import app.data.SecurityDetector;

import app.api.SignedApiClient;
import app.api.ApiKeyRequester;
import app.api.AuthorizedApiClient;
import app.api.FingerprintSyncManager;

import com.velbeto.extremetour.R;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.velbeto.extremetour.Model.SecurityNative;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher-stage activity that holds no UI logic beyond the splash layout. Every exit path either
 * finishes it or replaces it with another activity.
 */
public class SplashScreen extends AppCompatActivity {
    /**
     * Read from Settings.Secure in onCreate after the signature and clone checks pass. It is sent
     * as android_id in the ban check and passed to SecurityDetector.report.
     */
    public String androidId;
    /**
     * The "MyAppPrefs" store the login flow reads and writes: remember_me, access_token,
     * refresh_token, device_id, session_expired and last_login_time.
     */
    public SharedPreferences prefs;
    /**
     * Built in onCreate and used only after a token validates, to call syncFingerprint with that
     * token.
     */
    public FingerprintSyncManager authManager;
    /**
     * Lowercase hex SHA-256 of an accepted signing certificate, used by the Java fallback. It is
     * compared with equals, so it must match toHex output exactly: 64 lowercase hex characters.
     */
    public static final String EXPECTED_RELEASE_HASH = "da03c70595430e9bd18c6caf1a96be874bf7b7fa6b88239488f41deecfe93e00";

    /**
     * Counts retries after the first request. Attempts are numbered 0, 1 and 2, so at most three
     * ban-check requests go out before the failure dialog.
     */
    public static final int MAX_RETRY_ATTEMPTS = 2;
    /**
     * Delay between a failed ban-check request and the next one, posted on the main looper.
     */
    public static final long RETRY_DELAY_MS = 1200L;

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immediate app-clone protection (native + fallback)
        Log.d("ET_SECURITY", "=== SplashScreen.onCreate START ===");
        // Runs before any check, so launch context is logged even when this launch is then
        // blocked.
        logLaunchDiagnostics();

        // Runs before setContentView, so a rejected build never inflates the layout or reads
        // device identifiers.
        boolean isSigValid = isApkSignatureValid();
        Log.d("ET_SECURITY", "isSignatureValid() = " + isSigValid);

        if (!isSigValid) {
            Log.d("ET_SECURITY", "BLOCKING: invalid APK signature => repackaged clone");
            Toast.makeText(this, "Unauthorized app. Please download the official version.",
                    Toast.LENGTH_LONG).show();
            finish();
            // The return is needed because finish only schedules destruction, and without it the
            // rest of onCreate would still run.
            return;
        }

        // Covers the launch source, the UID, the user type and the data-directory path. It runs
        // only after the signature is accepted.
        boolean cloneCheck = isRunningInCloneSpace();
        Log.d("ET_SECURITY", "isRunningInCloneSpace() result = " + cloneCheck);
        if (cloneCheck) {
            Log.d("ET_SECURITY", "BLOCKING: isRunningInCloneSpace returned true");
            Toast.makeText(this, "\u0985\u09ab\u09bf\u09b8\u09bf\u09af\u09bc\u09be\u09b2 \u0985\u09cd\u09af\u09be\u09aa \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8\u0964 \u0995\u09cd\u09b2\u09cb\u09a8 \u09ac\u09be \u09aa\u09cd\u09af\u09be\u09b0\u09be\u09b2\u09be\u09b2 \u09b8\u09cd\u09aa\u09c7\u09b8 \u09b8\u09ae\u09b0\u09cd\u09a5\u09bf\u09a4 \u09a8\u09af\u09bc\u0964",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Log.d("SplashScreen", "onCreate started");
        // Edge-to-edge and the layout are set up only after the local checks pass.
        EdgeToEdge.enable(this);
        setContentView(R.layout.splash_screen);

        View rootView = findViewById(R.id.root_view);
        // Pads the root view by the system-bar insets so that, with edge-to-edge on, content is
        // not drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Assigned here and not earlier, so the checks above cannot depend on it.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        authManager = new FingerprintSyncManager(this);

        // A compromised result blocks the launch. The frida flag alone only gets logged below.
        SecurityDetector.SecurityDetails security = SecurityDetector.analyze(this);
        Log.d("ET_SECURITY", "[SecurityChecker.Result] nativeFlags=" + security.nativeFlags
                + " rootDetected=" + security.rooted
                + " cloneDetected=" + security.cloned
                + " fridaDetected=" + security.frida
                + " emulatorDetected=" + security.emulator
                + " isCompromised=" + security.compromised
                + " details=" + security.details);
        if (security.compromised) {
            Log.d("ET_SECURITY", "BLOCKING: SecurityChecker.isCompromised=true");
            Log.e("ET_SECURITY", "BLOCK_REASON: " + security.details);
            Toast.makeText(this, getSecurityBlockMessage(security), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // At this point compromised is false, so this branch only logs and the launch continues.
        if (security.frida) {
            Log.e("ET_SECURITY", "HOOK_OR_TOOL_DETECTED_LOG_ONLY: " + security.details);
        }

        DeviceInfo deviceInfo = DeviceInfo.get(this);
        // Reports on every launch that gets past the compromised check, before any network gate
        // decides.
        SecurityDetector.report(this, security, androidId, deviceInfo.getHardwareHash());

        Log.d("SplashScreen", "Calling checkBanDevices()");
        // Starts the asynchronous chain. onCreate returns right after, and every later navigation
        // happens from callbacks.
        startBanCheck();
    }

    // ---------------- Security / Clone Detection ----------------

    private boolean isApkSignatureValid() {
        // Reads the APK signers (signingInfo on API 28+, the legacy signatures array below that)
        // and hashes each certificate's bytes with SHA-256. For each signer the native check runs
        // first, then the Java hex comparison, and the first match returns true. A native false or
        // a missing native library still falls through to the Java comparison.
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }

            for (Signature signature : signatures) {
                byte[] certificateHash = sha256(signature.toByteArray());
                // sha256 returns null only if the digest call fails, and that signer is then
                // skipped.
                if (certificateHash == null) {
                    continue;
                }
                try {
                    boolean nativeValid = SecurityNative.isSignatureValidNative(certificateHash);
                    Log.d("ET_SECURITY", "[isSignatureValid] native result = " + nativeValid);
                    if (nativeValid) {
                        return true;
                    }
                } catch (UnsatisfiedLinkError ignored) {
                    Log.w("ET_SECURITY", "[isSignatureValid] native not available, fallback to Java");
                }
                // toHex gives two lowercase digits per byte, the same form as
                // EXPECTED_RELEASE_HASH.
                String certificateHashHex = toHex(certificateHash);
                Log.d("ET_SECURITY", "[isSignatureValid] certificateHash=" + certificateHashHex);
                if (isSignatureValid(certificateHashHex)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("ET_SECURITY", "[isSignatureValid] error: " + e.getMessage());
        }
        // Reached when no signer matched or any exception was thrown (for example a missing
        // package entry), so errors count as an invalid signature.
        return false;
    }

    /**
     * Exact, case-sensitive match against the single expected hash. A mismatch is logged with both
     * values.
     */
    private boolean isSignatureValid(String certificateHash) {
        if (EXPECTED_RELEASE_HASH.equals(certificateHash)) {
            return true;
        }
        Log.e("ET_SECURITY", "[isSignatureValid] rejected certificateHash=" + certificateHash
                + " expectedReleaseHash=" + EXPECTED_RELEASE_HASH);
        return false;
    }

    /**
     * Checks run in a fixed order and the first hit returns true. Each check is logged so a block
     * can be traced.
     */
    private boolean isRunningInCloneSpace() {
        if (isLaunchedFromClone()) {
            Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: known clone container launch source");
            return true;
        }

        // An Android UID is userId * 100000 + appId, so any UID of 100000 or more belongs to a
        // user other than user 0. For example, 1010123 is user 10.
        int uid = Process.myUid();
        Log.d("ET_SECURITY", "[isRunningInCloneSpace] Process.myUid() = " + uid);
        if (uid >= 100000) {
            Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: UID >= 100000 => clone/secondary user");
            return true;
        }

        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        // A null UserManager counts as the system user, so a missing service never blocks.
        boolean isSystemUser = userManager == null || userManager.isSystemUser();
        Log.d("ET_SECURITY", "[isRunningInCloneSpace] UserManager.isSystemUser() = " + isSystemUser
                + " (um null=" + (userManager == null) + ")");
        if (userManager != null && !isSystemUser) {
            Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: not system user");
            return true;
        }

        // Path rules. With package p, /data/user/10/p is blocked because it is under /data/user/
        // but not /data/user/0/. The paths /data/user/0/p and /data/data/p pass. A path under
        // /virtual/ is always blocked.
        String dataDir = getApplicationInfo().dataDir;
        Log.d("ET_SECURITY", "[isRunningInCloneSpace] dataDir = " + dataDir);
        if (dataDir != null) {
            // Both sides are lowercased with Locale.ROOT so case differences or the device locale
            // cannot break the prefix comparisons.
            String normalizedDataDir = dataDir.toLowerCase(Locale.ROOT);
            String packageName = getPackageName().toLowerCase(Locale.ROOT);
            String primaryUserDataDirPrefix = "/data/user/0/" + packageName;
            String legacyDataDirPrefix = "/data/data/" + packageName;

            if (normalizedDataDir.contains("/virtual/")) {
                Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: /virtual/ in dataDir");
                return true;
            }
            if (normalizedDataDir.contains("/data/user/") && !normalizedDataDir.contains("/data/user/0/")) {
                Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: dataDir not in /data/user/0/");
                return true;
            }
            if (normalizedDataDir.contains("/data/user/0/") && !normalizedDataDir.startsWith(primaryUserDataDirPrefix)) {
                Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: dataDir belongs to another package");
                return true;
            }
            if (normalizedDataDir.contains("/data/data/") && !normalizedDataDir.startsWith(legacyDataDirPrefix)) {
                Log.d("ET_SECURITY", "[isRunningInCloneSpace] BLOCKED: /data/data belongs to another package");
                return true;
            }
        }

        Log.d("ET_SECURITY", "[isRunningInCloneSpace] PASSED all checks => not clone space");
        return false;
    }

    /**
     * Returns null instead of throwing. The only caller skips null results.
     */
    private byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : bytes) {
            // Formats the byte value itself, so -1 becomes "ff" and 10 becomes "0a".
            stringBuilder.append(String.format("%02x", value));
        }
        return stringBuilder.toString();
    }

    /**
     * Picks one message by a fixed priority (emulator, then rooted, then cloned, then frida, then
     * a generic text), so a device with several flags gets only the first matching message.
     */
    private String getSecurityBlockMessage(SecurityDetector.SecurityDetails security) {
        if (security.emulator) {
            return "Emulator devices are not supported. Please use a real official device.";
        }
        if (security.rooted) {
            return "Rooted devices are not supported. Please use a secure official device.";
        }
        if (security.cloned) {
            return "\u0985\u09ab\u09bf\u09b8\u09bf\u09af\u09bc\u09be\u09b2 \u0985\u09cd\u09af\u09be\u09aa \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8\u0964 \u0995\u09cd\u09b2\u09cb\u09a8 \u0985\u09cd\u09af\u09be\u09aa \u09b8\u09ae\u09b0\u09cd\u09a5\u09bf\u09a4 \u09a8\u09af\u09bc\u0964";
        }
        if (security.frida) {
            return "Unauthorized tools detected. Please use the official app only.";
        }
        return "Unauthorized environment detected. Please use the official app only.";
    }

    /**
     * Logs at error level so the lines show under default log filters. It is one try block, so the
     * first exception skips the remaining lines and logs only the failure.
     */
    public final void logLaunchDiagnostics() {
        try {
            Intent intent = getIntent();
            ApplicationInfo applicationInfo = getApplicationInfo();
            PackageManager packageManager = getPackageManager();
            Uri referrer = getReferrer();

            Log.e("ET_SECURITY", "[LaunchDiag] package=" + getPackageName()
                    + " process=" + applicationInfo.processName
                    + " pid=" + Process.myPid()
                    + " uid=" + Process.myUid());
            Log.e("ET_SECURITY", "[LaunchDiag] referrer=" + referrer
                    + " callingPackage=" + getCallingPackage()
                    + " callingActivity=" + getCallingActivity());
            Log.e("ET_SECURITY", "[LaunchDiag] intent=" + (intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : "null"));
            Log.e("ET_SECURITY", "[LaunchDiag] dataDir=" + applicationInfo.dataDir
                    + " sourceDir=" + applicationInfo.sourceDir
                    + " publicSourceDir=" + applicationInfo.publicSourceDir
                    + " nativeLibraryDir=" + applicationInfo.nativeLibraryDir);
            Log.e("ET_SECURITY", "[LaunchDiag] externalFilesDir=" + getExternalFilesDir(null)
                    + " cacheDir=" + getCacheDir()
                    + " noBackupDir=" + getNoBackupFilesDir());
            Log.e("ET_SECURITY", "[LaunchDiag] installerLegacy=" + packageManager.getInstallerPackageName(getPackageName())
                    + " installSource=" + getInstallSourceSummary(packageManager));
            Log.e("ET_SECURITY", "[LaunchDiag] procCmdline=" + readProcFile("/proc/self/cmdline", true));
            Log.e("ET_SECURITY", "[LaunchDiag] procStatus=" + readProcStatus());

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                if (appTasks != null) {
                    // Logs each of this app's tasks with its base, top and original activity.
                    for (int i = 0; i < appTasks.size(); i++) {
                        ActivityManager.RecentTaskInfo taskInfo = appTasks.get(i).getTaskInfo();
                        Log.e("ET_SECURITY", "[LaunchDiag] task#" + i
                                + " baseIntent=" + (taskInfo.baseIntent != null ? taskInfo.baseIntent.toUri(Intent.URI_INTENT_SCHEME) : "null")
                                + " baseActivity=" + taskInfo.baseActivity
                                + " topActivity=" + taskInfo.topActivity
                                + " origActivity=" + taskInfo.origActivity);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ET_SECURITY", "[LaunchDiag] failed: " + e.getMessage());
        }
    }

    /**
     * Install-source details exist only on API 30+. Below that it returns, for example,
     * "not_available_api_29", and a lookup failure comes back as an "error=..." string.
     */
    private String getInstallSourceSummary(PackageManager packageManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(getPackageName());
                return "installing=" + installSourceInfo.getInstallingPackageName()
                        + ", initiating=" + installSourceInfo.getInitiatingPackageName()
                        + ", originating=" + installSourceInfo.getOriginatingPackageName();
            }
        } catch (Exception e) {
            return "error=" + e.getMessage();
        }
        return "not_available_api_" + Build.VERSION.SDK_INT;
    }

    public final String readProcStatus() {
        String value = readProcFile("/proc/self/status", false);
        StringBuilder summary = new StringBuilder();
        for (String line : value.split("\n")) {
            if (line.startsWith("Name:") || line.startsWith("PPid:") || line.startsWith("TracerPid:")
                    || line.startsWith("Uid:") || line.startsWith("Gid:")) {
                // The separator is added only before the second and later entries, so a single
                // match has no leading " | ".
                if (summary.length() > 0) {
                    summary.append(" | ");
                }
                summary.append(line.trim());
            }
        }
        return summary.toString();
    }

    /**
     * Reads one character at a time, up to 500 characters. With stopAtNul it stops at the first
     * NUL, which in /proc/self/cmdline ends the first argument. Otherwise each NUL becomes a
     * space. Read errors come back as an "error=..." string instead of being thrown.
     */
    public final String readProcFile(String path, boolean stopAtNul) {
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            int ch;
            while ((ch = reader.read()) != -1 && value.length() < 500) {
                if (stopAtNul && ch == 0) {
                    break;
                }
                value.append(ch == 0 ? ' ' : (char) ch);
            }
        } catch (Exception e) {
            return "error=" + e.getMessage();
        }
        // Newlines are turned into spaces and the result is trimmed, so the value fits on one log
        // line.
        return value.toString().replace('\n', ' ').trim();
    }

    /**
     * Keeps at most the first 8 characters plus "...". For example, "abcdef0123456789" gives
     * "abcdef01..." and "abc" gives "abc...". Null or blank input gives "empty".
     */
    public final String maskHash(String hash) {
        if (hash == null || hash.trim().isEmpty()) {
            return "empty";
        }
        String cleanHash = hash.trim();
        return cleanHash.substring(0, Math.min(8, cleanHash.length())) + "...";
    }

    /**
     * Passes every known launch and install source to SecurityDetector.isSuspiciousPackage, and
     * any hit returns true. Values may be null when the platform has none.
     */
    public final boolean isLaunchedFromClone() {
        try {
            Uri referrer = getReferrer();
            if (referrer != null && "android-app".equals(referrer.getScheme())) {
                String referrerHost = referrer.getHost();
                Log.d("ET_SECURITY", "[CloneLaunch] referrerPackage=" + referrerHost);
                if (SecurityDetector.isSuspiciousPackage(referrerHost)) {
                    return true;
                }
            }

            String callingPackage = getCallingPackage();
            Log.d("ET_SECURITY", "[CloneLaunch] callingPackage=" + callingPackage);
            if (SecurityDetector.isSuspiciousPackage(callingPackage)) {
                return true;
            }

            if (getCallingActivity() != null) {
                String callingActivityPackage = getCallingActivity().getPackageName();
                Log.d("ET_SECURITY", "[CloneLaunch] callingActivityPackage=" + callingActivityPackage);
                if (SecurityDetector.isSuspiciousPackage(callingActivityPackage)) {
                    return true;
                }
            }

            PackageManager packageManager = getPackageManager();
            String installerPackage = packageManager.getInstallerPackageName(getPackageName());
            Log.d("ET_SECURITY", "[CloneLaunch] installerPackage=" + installerPackage);
            if (SecurityDetector.isSuspiciousPackage(installerPackage)) {
                return true;
            }

            // The installing, initiating and originating packages can be checked only on API 30+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(getPackageName());
                String installingPackage = installSourceInfo.getInstallingPackageName();
                String initiatingPackage = installSourceInfo.getInitiatingPackageName();
                String originatingPackage = installSourceInfo.getOriginatingPackageName();
                Log.d("ET_SECURITY", "[CloneLaunch] installSource installing=" + installingPackage
                        + " initiating=" + initiatingPackage
                        + " originating=" + originatingPackage);
                if (SecurityDetector.isSuspiciousPackage(installingPackage)
                        || SecurityDetector.isSuspiciousPackage(initiatingPackage)
                        || SecurityDetector.isSuspiciousPackage(originatingPackage)) {
                    return true;
                }
            }

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                if (appTasks != null) {
                    for (ActivityManager.AppTask appTask : appTasks) {
                        ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                        // Checks both the explicit package and the component package of each
                        // task's base intent, since either one may be set.
                        if (taskInfo.baseIntent != null) {
                            String taskBasePackage = taskInfo.baseIntent.getPackage();
                            String taskBaseComponentPackage = taskInfo.baseIntent.getComponent() != null
                                    ? taskInfo.baseIntent.getComponent().getPackageName()
                                    : null;
                            Log.d("ET_SECURITY", "[CloneLaunch] taskBasePackage=" + taskBasePackage
                                    + " taskBaseComponentPackage=" + taskBaseComponentPackage);
                            if (SecurityDetector.isSuspiciousPackage(taskBasePackage)
                                    || SecurityDetector.isSuspiciousPackage(taskBaseComponentPackage)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ET_SECURITY", "[CloneLaunch] launch-source check failed: " + e.getMessage());
        }
        // Also reached after an exception, so a failed lookup does not block the launch.
        return false;
    }

    // ---------------- Ban/Maintenance Check ----------------

    public final void startBanCheck() {
        // Always restarts at attempt 0, so onCreate and each dialog Retry get the full retry
        // budget.
        checkBanDevices(0);
    }

    public final void checkBanDevices(int attempt) {
        // Needed because retries fire after a delay and may arrive after the activity has
        // finished.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Log.d("SplashScreen", "checkBanDevices started");

        // The hardware hash is read again on every attempt, not cached.
        String hardwareHash = DeviceInfo.get(this).getHardwareHash();
        Log.d("SplashScreen", "[checkBanDevices] endpoint=" + ApiEndpoint.CHECK_BAN_V2.getPath()
                + " androidIdPresent=" + (androidId != null && !androidId.trim().isEmpty())
                + " hardwareHashPrefix=" + maskHash(hardwareHash));
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value leaves the key out, so a null androidId means no
            // android_id field is sent.
            jsonObject.put("android_id", androidId);
            jsonObject.put("hardware_hash", hardwareHash);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("SplashScreen", "Error creating JSON for checkBanDevices", e);
            showSecurityCheckFailed();
            return;
        }

        SignedApiClient apiClient = new SignedApiClient();
        apiClient.sendWithApiKey(ApiEndpoint.CHECK_BAN_V2, jsonObject, false, new SignedApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("SplashScreen", "Response from checkBanDevices: " + response.toString());
                // Both flags default to false when missing. A ban takes priority over success, and
                // a response with neither flag set opens the failure dialog.
                boolean isBanned = response.optBoolean("banned", false);
                boolean isSuccess = response.optBoolean("success", false);

                Log.d("SplashScreen", "[checkBanDevices] parsed success=" + isSuccess
                        + " banned=" + isBanned
                        + " source=" + response.optString("source", "none"));

                if (isBanned) {
                    // A server-supplied message is shown if there is one, otherwise the default
                    // text.
                    String banMessage = response.optString("message", "Your device is banned from using this app.");
                    Toast.makeText(SplashScreen.this, banMessage, Toast.LENGTH_LONG).show();
                    SplashScreen.this.finish();
                } else if (isSuccess) {
                    checkForUpdate();
                } else {
                    Log.e("SplashScreen", "Invalid checkBanDevices response: no allow/ban decision");
                    showSecurityCheckFailed();
                }
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable throwable) {
                Log.e("SplashScreen", "Network Error in checkBanDevices attempt " + (attempt + 1)
                        + " statusCode=" + statusCode
                        + " responseBody=" + responseBody
                        + " error=" + (throwable != null ? throwable.toString() : "none"));
                // Trace: attempt 0 fails and 0 < 2, so retry; attempt 1 fails and 1 < 2, so retry;
                // attempt 2 fails and 2 < 2 is false, so the dialog opens.
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    Toast.makeText(SplashScreen.this, "Network error. Retrying security check...", Toast.LENGTH_SHORT).show();
                    // Posting on the main looper keeps the next attempt and its toasts on the UI
                    // thread after the delay.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> retry(attempt), RETRY_DELAY_MS);
                } else {
                    showSecurityCheckFailed();
                }
            }

            // Takes the attempt that failed and passes the next number on.
            public final void retry(int nextAttempt) {
                checkBanDevices(nextAttempt + 1);
            }
        });
    }

    public final void showSecurityCheckFailed() {
        // Skipped once finishing, since a dialog cannot be shown for a finishing or destroyed
        // activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Not cancellable, so the user must choose Retry (a new ban check from attempt 0) or Exit
        // (finishAffinity closes this task's activities).
        new AlertDialog.Builder(this)
                .setTitle("Security Check Failed")
                .setMessage("Unable to verify your device right now. Please check your internet connection and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", (dialog, which) -> startBanCheck())
                .setNegativeButton("Exit", (dialog, which) -> finishAffinity())
                .show();
    }

    // ---------------- Update Check ----------------

    public final void checkForUpdate() {
        // Only maintenance or a version mismatch stops the login flow. A request failure,
        // success=false or a missing update_info all go on to handleAutoLogin, so this check never
        // blocks startup.
        Log.d("SplashScreen", "checkForUpdate started");

        ApiKeyRequester apiKeyRequester = new ApiKeyRequester();
        apiKeyRequester.requestWithoutQuery(ApiEndpoint.GET_APP_UPDATE, true, new ApiKeyRequester.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("SplashScreen", "Response from checkForUpdate: " + response.toString());

                boolean success = response.optBoolean("success", false);
                if (success) {
                    JSONObject updateInfo = response.optJSONObject("update_info");
                    if (updateInfo != null) {
                        String applink = updateInfo.optString("applink");
                        String changes = updateInfo.optString("changes");
                        String appversion = updateInfo.optString("appversion");
                        boolean appmaintenance = updateInfo.optBoolean("appmaintenance", false);
                        String message = updateInfo.optString("message");
                        String timeanddate = updateInfo.optString("timeanddate");

                        // Versions are compared as exact strings, so any difference leads to the
                        // download screen. For example, current "1.2" against server "1.3" or
                        // "1.1" both do, and so does a missing appversion, because optString
                        // returns "".
                        String currentVersion = SplashScreen.this.getString(R.string.currentVersion);
                        // Maintenance is checked before the version, so it wins even when a newer
                        // version exists.
                        if (appmaintenance) {
                            navigateToMaintenance(message);
                        } else if (!currentVersion.equals(appversion)) {
                            navigateToDownload(applink, changes, appversion, message, timeanddate);
                        } else {
                            handleAutoLogin();
                        }
                    } else {
                        handleAutoLogin();
                    }
                } else {
                    Log.d("SplashScreen", "No update information available");
                    handleAutoLogin();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                String errorMessage = throwable != null ? throwable.getMessage() : responseBody;
                Log.e("SplashScreen", "Error fetching update info: " + errorMessage);
                handleAutoLogin();
            }
        });
    }

    public final void navigateToMaintenance(String message) {
        Intent maintenanceIntent = new Intent(this, AppMaintenance.class);
        // The maintenance activity receives the text under the key "Message".
        maintenanceIntent.putExtra("Message", message);
        startActivity(maintenanceIntent);
        finish();
    }

    public final void navigateToDownload(String applink, String changes, String appversion, String message, String timeanddate) {
        Intent intent = new Intent(this, DownloadNewActivity.class);
        // Extras passed on: version, changelogs, link and date.
        intent.putExtra("version", appversion);
        intent.putExtra("changelogs", changes);
        intent.putExtra("link", applink);
        intent.putExtra("date", timeanddate);
        startActivity(intent);
        finish();
    }

    // ---------------- Auto Login Flow ----------------

    public final void handleAutoLogin() {
        // Tries the stored session only when remember_me is true and an access token exists.
        // Otherwise it goes straight to login.
        Log.d("SplashScreen", "handleAutoLogin started");

        boolean rememberMe = prefs.getBoolean("remember_me", false);
        if (rememberMe) {
            String token = prefs.getString("access_token", null);
            Log.d("SplashScreen", "Access token from SharedPreferences: " + (token != null ? "present" : "missing"));
            if (token != null) {
                validateJwtToken(token);
                return;
            }
        }
        navigateToLogin();
    }

    public final void validateJwtToken(String token) {
        // Calls the ME endpoint with the token. On success it marks the session active, syncs the
        // fingerprint and opens home. A 401 tries a refresh, and any other failure goes to login.
        Log.d("SplashScreen", "validateJWTToken started");
        AuthorizedApiClient client = new AuthorizedApiClient();
        client.getWithToken(ApiEndpoint.ME, null, token, new AuthorizedApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("SplashScreen", "JWT validation successful");
                // The session is marked active before navigating, so the next screen sees
                // session_expired false.
                markSessionActive();
                authManager.syncFingerprint(token);
                navigateToHome();
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                String errorMessage = throwable != null ? throwable.getMessage() : responseBody;
                Log.e("SplashScreen", "JWT validation failed: " + errorMessage);
                if (statusCode == 401) {
                    refreshSession();
                } else {
                    navigateToLogin();
                }
            }
        });
    }

    /**
     * apply writes to disk in the background, while the in-memory values are visible at once.
     */
    public final void markSessionActive() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("session_expired", false);
        editor.putLong("last_login_time", System.currentTimeMillis());
        editor.apply();
        Log.d("SplashScreen", "Session marked active");
    }

    public final void refreshSession() {
        // A refresh needs both refresh_token and device_id. If either is missing it goes to login
        // without a request.
        String refreshToken = prefs.getString("refresh_token", null);
        String deviceId = prefs.getString("device_id", null);

        if (refreshToken == null || deviceId == null) {
            navigateToLogin();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("refresh_token", refreshToken);
            jsonObject.put("device_id", deviceId);
            // The current hardware hash is sent with the refresh so the server can tie it to this
            // device.
            jsonObject.put("hardware_hash", DeviceInfo.get(this).getHardwareHash());

            SignedApiClient apiClient = new SignedApiClient();
            apiClient.sendWithApiKey(ApiEndpoint.AUTH_REFRESH_V2, jsonObject, false, new SignedApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // getString throws if either token is missing. Both are read before
                        // anything is written, so a partial response stores nothing and goes to
                        // login.
                        String newAccessToken = response.getString("access_token");
                        String newRefreshToken = response.getString("refresh_token");

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("access_token", newAccessToken);
                        editor.putString("refresh_token", newRefreshToken);
                        editor.putBoolean("session_expired", false);
                        editor.putLong("last_login_time", System.currentTimeMillis());
                        editor.apply();

                        // The new access token is checked again through ME. A further 401 would
                        // run refreshSession again with the new refresh token.
                        validateJwtToken(newAccessToken);
                    } catch (Exception e) {
                        navigateToLogin();
                    }
                }

                @Override
                public void onError(int statusCode, String responseBody, Throwable throwable) {
                    navigateToLogin();
                }
            });
        } catch (Exception e) {
            // Covers errors while building the request body.
            navigateToLogin();
        }
    }

    public final void navigateToLogin() {
        Log.d("SplashScreen", "Navigating to LoginPage");
        // Finishing the splash means Back from the login screen does not return here.
        startActivity(new Intent(this, com.velbeto.extremetour.Activity.LoginPage.class));
        finish();
    }

    private void navigateToHome() {
        Log.d("SplashScreen", "Navigating to MainActivity");
        // Finishing means Back from home does not return to the splash screen.
        startActivity(new Intent(this, com.velbeto.extremetour.Activity.MainActivity.class));
        finish();
    }
}
