/*
 * analyze runs the root, clone, emulator and hook checks in turn. Each check appends its findings
 * to one shared reasons buffer, and the results are summed into a SecurityDetails. report sends
 * that summary, with the device ids the caller supplies, to INTEGRITY_CHECK and only logs what
 * comes back. Every check reads local state only: build properties, file paths and /proc files. An
 * unreadable file counts as no sign rather than an error.
 */
package app.data;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import app.api.ApiCallback;
import app.api.DefaultApiGateway;
import app.network.ApiRequests;
import app.network.HeaderFactory;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Root, clone, emulator and hook checks from the device's own signs. Root, clone and emulator make
 * the device compromised; a hook tool is only reported.
 */
public final class SecurityDetector {

    public static final String TAG = "SecurityDetector";

    /**
     * Paths where an su binary or a superuser app is commonly placed; isRooted tests each one for
     * existence.
     */
    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    /**
     * Packages of app cloners and virtual spaces that run a second copy of an app.
     */
    public static final String[] CLONE_PACKAGES = {
            "com.lbe.parallel", "com.parallel.space", "com.excelliance.dualaid", "com.ludashi.dualspace",
            "io.va.exposed", "com.lody.virtual", "com.bly.dkplat", "com.applisto.appcloner",
            "com.oasisfeng.island", "com.qihoo.magic", "com.polestar.multiaccount", "com.vmos", "com.x8zs"
    };

    /**
     * The default frida-server port, 27042, as it appears in /proc/net/tcp.
     */
    public static final String FRIDA_PORT_HEX = ":69A2";

    /**
     * The fields are public and mutable, and analyze fills all of them. nativeFlags is always set
     * to 0 in the code shown.
     */
    public static final class SecurityDetails {
        public int nativeFlags;
        public boolean rooted;
        public boolean cloned;
        public boolean frida;
        public boolean emulator;
        public boolean compromised;
        public String details;
    }

    public static SecurityDetails analyze(Context context) {
        SecurityDetails result = new SecurityDetails();
        // Each check appends "tag:value " entries. The trailing space is trimmed at the end, and
        // an empty buffer is reported as "clean".
        StringBuilder reasons = new StringBuilder();
        result.nativeFlags = 0;
        result.rooted = isRooted(reasons);
        result.cloned = isCloned(context, reasons);
        result.emulator = isEmulator(reasons);
        result.frida = isHooked(reasons);
        // frida is recorded but left out of compromised.
        result.compromised = result.rooted || result.cloned || result.emulator;
        result.details = reasons.length() == 0 ? "clean" : reasons.toString().trim();
        return result;
    }

    public static boolean isSuspiciousPackage(String packageName) {
        if (packageName == null) {
            return false;
        }
        // The match is a case-insensitive prefix test. For example, "com.vmos.pro" matches
        // "com.vmos", because every entry in the list is lowercase.
        String name = packageName.toLowerCase(Locale.ROOT);
        for (String clone : CLONE_PACKAGES) {
            if (name.startsWith(clone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs asynchronously. Its outcome reaches only the log, so callers get no signal about
     * whether the report was stored.
     */
    public static void report(Context context, SecurityDetails details, String androidId, String hardwareHash) {
        try {
            JSONObject body = new JSONObject();
            body.put("android_id", androidId);
            body.put("hardware_hash", hardwareHash);
            body.put("native_flags", details.nativeFlags);
            body.put("rooted", details.rooted);
            body.put("cloned", details.cloned);
            body.put("frida", details.frida);
            body.put("emulator", details.emulator);
            body.put("compromised", details.compromised);
            body.put("details", details.details);
            // The same serialized body is sent as both the JSON body and the signature text, so
            // the signed string matches exactly what is sent.
            DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl()).request(
                    ApiEndpoint.INTEGRITY_CHECK,
                    ApiRequests.buildUrl(ApiEndpoint.INTEGRITY_CHECK.getPath()),
                    body,
                    body.toString(),
                    HeaderFactory.apiKeyHeaders(ApiRequests.getApiKey()),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.d(TAG, "integrity report stored: " + response.optBoolean("success"));
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable error) {
                            Log.w(TAG, "integrity report failed: HTTP " + statusCode);
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "integrity report not sent: " + e.getMessage());
        }
    }

    /**
     * The loop does not stop at the first hit, so every su path found is listed in reasons.
     */
    public static boolean isRooted(StringBuilder reasons) {
        boolean rooted = false;
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            reasons.append("test-keys ");
            rooted = true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                reasons.append("su:").append(path).append(' ');
                rooted = true;
            }
        }
        return rooted;
    }

    /**
     * A second user or work profile has a uid of 100000 or more; a cloner keeps the data of its
     * copies under its own directory instead of this package's.
     */
    public static boolean isCloned(Context context, StringBuilder reasons) {
        boolean cloned = false;
        if (Process.myUid() >= 100000) {
            reasons.append("uid:").append(Process.myUid()).append(' ');
            cloned = true;
        }
        // Example: for package com.example.app, "/data/user/0/com.example.app" passes, while
        // "/data/data/other.pkg/x" is flagged. A path that starts with neither prefix is flagged
        // only if it contains "/virtual/".
        String dataDir = context.getApplicationInfo().dataDir;
        if (dataDir != null) {
            String dir = dataDir.toLowerCase(Locale.ROOT);
            String packageName = context.getPackageName().toLowerCase(Locale.ROOT);
            boolean userDir = dir.startsWith("/data/user/") || dir.startsWith("/data/data/");
            if (dir.contains("/virtual/") || (userDir && !dir.endsWith("/" + packageName))) {
                reasons.append("dataDir:").append(dataDir).append(' ');
                cloned = true;
            }
        }
        return cloned;
    }

    public static boolean isEmulator(StringBuilder reasons) {
        // String.valueOf turns a null build field into "null", so none of the tests below can
        // throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        // Any single sign is enough, except brand and device, which must both start with
        // "generic".
        boolean emulator = fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu")
                || hardware.contains("vbox")
                || String.valueOf(Build.MODEL).contains("Android SDK built for")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || product.startsWith("sdk")
                || product.contains("emulator")
                || (String.valueOf(Build.BRAND).startsWith("generic")
                && String.valueOf(Build.DEVICE).startsWith("generic"));
        if (emulator) {
            // Only the fingerprint goes into reasons, whichever sign matched.
            reasons.append("emulator:").append(fingerprint).append(' ');
        }
        return emulator;
    }

    /**
     * Frida's agent shows up among the process's mapped libraries, its server as a listener on its
     * default port.
     */
    public static boolean isHooked(StringBuilder reasons) {
        boolean hooked = false;
        // "gadget" is matched as well, so a mapped library whose name contains that word also
        // counts.
        if (fileContains("/proc/self/maps", "frida") || fileContains("/proc/self/maps", "gadget")) {
            reasons.append("frida:maps ");
            hooked = true;
        }
        // The hex port text can also match a remote-port column in /proc/net/tcp, not only the
        // local listener.
        if (fileContains("/proc/net/tcp", FRIDA_PORT_HEX)) {
            reasons.append("frida:port ");
            hooked = true;
        }
        return hooked;
    }

    /**
     * The search is case-insensitive and line by line, and it returns at the first match. A file
     * that cannot be read yields false.
     */
    public static boolean fileContains(String path, String text) {
        File file = new File(path);
        if (!file.canRead()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // An unreadable file counts as no sign.
        }
        return false;
    }
}
