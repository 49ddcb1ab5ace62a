/*
 * Gathers device identifiers once per process: ANDROID_ID from Settings.Secure, several Build
 * fields, and a SHA-256 hex digest of the joined hardware fields. get creates the single instance
 * lazily under LOCK using the first caller's context, and toJson exposes the values under
 * snake_case keys.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class DeviceInfo {

    public static final Object LOCK = new Object();

    /**
     * Set once by get; the context passed on later calls is ignored.
     */
    public static DeviceInfo instance;

    public final String androidId;

    public final String hardwareHash;
    public final String buildFingerprint;
    public final String brand;
    public final String model;
    public final String manufacturer;
    public final String hardware;
    public final String board;

    @SuppressLint("HardwareIds")
    public DeviceInfo(Context context) {

        // May be null on some devices; toJson then omits the key, because JSONObject.put with a
        // null value removes the mapping.
        this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.manufacturer = Build.MANUFACTURER;
        this.hardware = Build.HARDWARE;
        this.board = Build.BOARD;
        this.buildFingerprint = Build.FINGERPRINT;

        // Joins the fields with "|", for example "b|m|mf|h|bd", so that fields which would
        // concatenate to the same text stay distinct.
        String hwRaw = brand + "|" + model + "|"
                + manufacturer + "|"
                + hardware + "|"
                + board;

        this.hardwareHash = sha256(hwRaw);
    }
    /**
     * Each byte is masked to 0 to 255 and single-digit values get a leading zero, for example 0x0a
     * becomes "0a", so a digest is always 64 hex characters.
     */
    public static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String h = Integer.toHexString(0xff & b);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
    /**
     * The second null check inside the lock ensures that two threads racing on the first call
     * build only one instance.
     */
    public static DeviceInfo get(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DeviceInfo(context);
                }
            }
        }
        return instance;
    }

    // ---------------------------------------------------
    // JSON Conversion
    // ---------------------------------------------------
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();

        // JSONObject.put only throws on invalid numbers, so with string values the catch is not
        // expected to run.
        try {

            obj.put("android_id", androidId);
            obj.put("hardware_hash", hardwareHash);
            obj.put("build_fingerprint", buildFingerprint);
            obj.put("brand", brand);
            obj.put("model", model);
            obj.put("manufacturer", manufacturer);
            obj.put("hardware", hardware);
            obj.put("board", board);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    // ---------------------------------------------------
    // Getters
    // ---------------------------------------------------
    public String getAndroidId() {
        return androidId;
    }

    public String getHardwareHash() {
        return hardwareHash;
    }

    public String getBuildFingerprint() {
        return buildFingerprint;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getHardware() {
        return hardware;
    }

    public String getBoard() {
        return board;
    }
}
