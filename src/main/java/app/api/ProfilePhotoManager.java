/*
 * Loads, caches and uploads the signed-in user's profile photo URL. loadProfilePhoto posts a
 * fetch_user action through the ApiGateway and caches the returned URL in shared preferences.
 * uploadProfilePhoto reads the chosen image from the ContentResolver, checks its type and the 2 MB
 * cap, and sends it as multipart form data directly over OkHttp. Upload results are posted to the
 * main thread through mainHandler, and a successful upload also replaces the cached URL.
 * cancelPendingRequests stops both the gateway request and the latest upload, and failures arrive
 * as ProfileFailure values that tell the UI whether to ask for a new login.
 */
package app.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import app.data.SessionManager;
import app.network.ApiRequests;
import app.network.HttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class ProfilePhotoManager {

    /**
     * ProfileRepository opens a preferences file with the same name, so both classes read and
     * write the same stored values.
     */
    public static final String PREFS_NAME = "MyAppPrefs";
    public static final String KEY_CACHED_PHOTO_URL = "cached_profile_photo_url";
    /**
     * 2 x 1024 x 1024 = 2,097,152 bytes; a file of exactly this size is accepted.
     */
    public static final long MAX_PHOTO_BYTES = 2L * 1024L * 1024L;

    public interface ProfilePhotoCallback {
        void onSuccess(String profilePhotoUrl);
        void onError(ProfileFailure failure);

    }

    /**
     * authRequired means the user must sign in; sessionExpired is set only together with
     * authRequired, by the sessionExpired factory.
     */
    public static final class ProfileFailure {
        public final String message;
        public final boolean authRequired;
        public final boolean sessionExpired;

        public ProfileFailure(String message, boolean authRequired, boolean sessionExpired) {
            this.message = message;
            this.authRequired = authRequired;
            this.sessionExpired = sessionExpired;
        }

        public static ProfileFailure authRequired(String message) {
            return new ProfileFailure(message, true, false);
        }

        public static ProfileFailure sessionExpired(String message) {
            return new ProfileFailure(message, true, true);
        }

        public static ProfileFailure general(String message) {
            return new ProfileFailure(message, false, false);
        }

        public String getMessage() { return message; }
        public boolean isAuthRequired() { return authRequired; }
        public boolean isSessionExpired() { return sessionExpired; }
    }

    /**
     * bytes holds the whole image in memory, at most MAX_PHOTO_BYTES long when built by
     * readPhotoData.
     */
    public static final class PhotoData {
        public final byte[] bytes;
        public final String mimeType;

        public PhotoData(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }

        public static String getMimeType(PhotoData data) {
            return data.mimeType;
        }

        public static byte[] getBytes(PhotoData data) {
            return data.bytes;
        }
    }

    public final Context appContext;
    public final ContentResolver resolver;
    public final SharedPreferences prefs;
    public final SessionManager sessionManager;
    public final ApiGateway gateway;
    public final OkHttpClient httpClient;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recent upload call; each new upload replaces it, and
     * cancelPendingRequests cancels that one.
     */
    public Call activeCall;

    public ProfilePhotoManager(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.resolver = applicationContext.getContentResolver();
        this.prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.sessionManager = SessionManager.getInstance(applicationContext);
        this.gateway = DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl());
        this.httpClient = HttpClientFactory.getCriticalClient();
    }

    public String getCachedPhotoUrl() {
        // Returns an empty string when nothing has been cached yet.
        return prefs.getString(KEY_CACHED_PHOTO_URL, "");
    }

    public void cancelPendingRequests() {
        // The gateway request is cancelled by its PROFILE_UPDATE path tag, the upload through its
        // OkHttp call; a cancelled upload produces no callback because onFailure checks
        // isCanceled.
        gateway.cancel(ApiEndpoint.PROFILE_UPDATE.getPath());
        if (activeCall != null) {
            activeCall.cancel();
        }
    }

    public void loadProfilePhoto(final ProfilePhotoCallback callback) {
        // The token check runs before any network work, so a signed-out user gets authRequired at
        // once on the calling thread.
        if (!sessionManager.hasAccessToken()) {
            callback.onError(ProfileFailure.authRequired("Authentication required"));
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("action", "fetch_user");

            gateway.request(
                    ApiEndpoint.PROFILE_UPDATE,
                    ApiRequests.buildUrl("/fetch_user_update.php"),
                    body,
                    body.toString(),
                    sessionManager.getAuthHeaders(),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                        if (!response.optBoolean("success", false)) {
                            callback.onError(ProfileFailure.general(
                                    messageOrDefault(response, "Failed to load profile photo")));
                            return;
                        }

                        JSONObject user = response.optJSONObject("user");
                        // A missing user object gives an empty URL, which is still cached and
                        // reported as success, replacing any URL cached before.
                        String photoUrl = user == null ? "" : user.optString("profile_photo_url", "");
                        cachePhotoUrlFrom(ProfilePhotoManager.this, photoUrl);
                        callback.onSuccess(photoUrl);
                        }

                        
                @Override
                public void onFailure(int statusCode, String responseBody, Throwable exception) {
                    // Only HTTP 401 becomes sessionExpired; every other status gets a general
                    // failure with fixed text.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.onError(ProfileFailure.sessionExpired("Session expired. Please login again."));
                    } else
                        callback.onError(ProfileFailure.general("Failed to load profile photo"));
                    
                }
                    }
            );
        } catch (Exception e) {
            // Only exceptions thrown while building the body or calling the gateway end up here.
            callback.onError(ProfileFailure.general("Error loading profile photo"));
        }
    }

    public void uploadProfilePhoto(Uri photoUri, final ProfilePhotoCallback callback) {
        if (!sessionManager.hasAccessToken()) {
            callback.onError(ProfileFailure.authRequired("Authentication required"));
            return;
        }

        // Checks run in order: token, then null URI, then type and size in readPhotoData, each
        // reported at once on the calling thread.
        if (photoUri == null) {
            callback.onError(ProfileFailure.general("Please select a photo"));
            return;
        }

            final PhotoData photoData;
        try {
            photoData = readPhotoData(photoUri);
        } catch (Exception e) {
            // readPhotoData's IllegalArgumentException messages are written for the user, so they
            // are passed on as the error text.
            callback.onError(ProfileFailure.general(
                 e.getMessage() != null ? e.getMessage() : "Unable to read selected photo"));
            return;
        }

        Map<String, String> headers = sessionManager.getAuthHeaders();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                        "photo",
                        "profile_photo." + extensionFor(PhotoData.getMimeType(photoData)),
                        RequestBody.create(
                                PhotoData.getBytes(photoData),
                                MediaType.parse(PhotoData.getMimeType(photoData))
                        )
                )
                .build();

        Request.Builder request = new Request.Builder()
                .url(ApiRequests.buildUrl("/upload_profile_photo.php"))
                .post(requestBody)
                .addHeader("API-Key", ApiRequests.getApiKey());

        String authorization = headers.get("Authorization");
        // Authorization is sent only when the session supplies a non-blank value.
        if (authorization != null && !authorization.trim().isEmpty()) {
            request.addHeader("Authorization", authorization);
        }

        activeCall = httpClient.newCall(request.build());
        activeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled through cancelPendingRequests also arrives here; returning
                // early keeps the callback silent after cancellation.
                if (call.isCanceled()) return;
                notifyFailure(ProfilePhotoManager.this, callback, ProfileFailure.general("Network error. Please try again."));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An absent or unreadable body becomes an empty string, which then fails JSON
                // parsing unless the status is 401.
                String responseBody = readBody(response.body());
                // 401 is checked before parsing, so a 401 reply whose body is not JSON still
                // reports session expiry.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    notifyFailure(ProfilePhotoManager.this, callback, ProfileFailure.sessionExpired("Session expired. Please login again."));
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseBody);
                    // A non-2xx reply with a JSON body reports the server's message; a body that
                    // is not JSON falls through to the parsing error below.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        notifyFailure(ProfilePhotoManager.this, callback, ProfileFailure.general(
                                messageOrDefault(json, "Profile photo upload failed")));
                        return;
                    }

                    String photoUrl = json.optString("profile_photo_url", "");
                    // The cache is written before success is posted, so the main-thread callback
                    // can already read the new URL through getCachedPhotoUrl.
                    cachePhotoUrlFrom(ProfilePhotoManager.this, photoUrl);
                    notifySuccess(ProfilePhotoManager.this, callback, photoUrl);
                } catch (Exception e) {
                    notifyFailure(ProfilePhotoManager.this, callback, ProfileFailure.general("Error parsing profile photo response"));
                }
            }
        });
    }

    public final PhotoData readPhotoData(Uri photoUri) throws Exception {
        // The type comes from the ContentResolver, not from the file's bytes; null or any other
        // type is rejected before the stream is opened.
        String mimeType = resolver.getType(photoUri);
        if (!isSupportedImageType(mimeType)) {
            throw new IllegalArgumentException("Please select a JPG, PNG, or WEBP image");
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream inputStream = resolver.openInputStream(photoUri)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("Unable to read selected photo");
            }

            byte[] buffer = new byte[8192];
            long totalBytes = 0L;
            int read;

            // Enforces the 2MB limit while streaming.
            while ((read = inputStream.read(buffer)) != -1) {
                // The total is checked after each read of up to 8 KB, so reading stops as soon as
                // the cap is passed; a 2,097,153-byte file fails on its last chunk and nothing is
                // returned.
                totalBytes += read;
                if (totalBytes > MAX_PHOTO_BYTES) {
                    throw new IllegalArgumentException("Photo must be 2MB or smaller");
                }
                output.write(buffer, 0, read);
            }
        }

        return new PhotoData(output.toByteArray(), mimeType);
    }

    public static boolean isSupportedImageType(String mimeType) {
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType) || "image/webp".equals(mimeType);
    }

    /**
     * Any type other than PNG or WEBP, including null, maps to jpg.
     */
    public static String extensionFor(String mimeType) {
        if ("image/png".equals(mimeType)) return "png";
        if ("image/webp".equals(mimeType)) return "webp";
        return "jpg";
    }

    /**
     * Blank values count as absent: {"message":" ","error":"Bad"} gives "Bad", and with both blank
     * the default is returned.
     */
    public static String messageOrDefault(JSONObject json, String defaultMessage) {
        String message = json.optString("message", "");
        if (message.trim().isEmpty()) {
            message = json.optString("error", "");
        }
        return message.trim().isEmpty() ? defaultMessage : message;
    }

    /**
     * These static helpers forward to instance methods, and the anonymous callbacks above reach
     * them through ProfilePhotoManager.this.
     */
    public static void cachePhotoUrlFrom(ProfilePhotoManager manager, String profilePhotoUrl) {
        manager.saveCachedPhotoUrl(profilePhotoUrl);
    }

    public static void notifyFailure(ProfilePhotoManager manager, ProfilePhotoCallback callback, ProfileFailure failure) {
        manager.postFailure(callback, failure);
    }

    public static String readBody(ResponseBody body) {
        return readBodyString(body);
    }

    public static void notifySuccess(ProfilePhotoManager manager, ProfilePhotoCallback callback, String profilePhotoUrl) {
        manager.postSuccess(callback, profilePhotoUrl);
    }

    public static String extractMessage(JSONObject json, String fallback) {
        return messageOrDefault(json, fallback);
    }

    /**
     * body.string() reads the whole body; any read failure is caught and returned as an empty
     * string.
     */
    public static String readBodyString(ResponseBody body) {
        if (body == null) return "";
        try {
            return body.string();
        } catch (Exception e) {
            return "";
        }
    }

    public static void deliverFailure(ProfilePhotoCallback callback, ProfileFailure failure) {
        callback.onError(failure);
    }

    public static void deliverSuccess(ProfilePhotoCallback callback, String profilePhotoUrl) {
        callback.onSuccess(profilePhotoUrl);
    }

    public final void postFailure(ProfilePhotoCallback callback, ProfileFailure failure) {
        // Posting to the main looper delivers upload results on the UI thread, although OkHttp
        // runs enqueue callbacks on its own background threads.
        mainHandler.post(() -> deliverFailure(callback, failure));
    }

    public final void postSuccess(ProfilePhotoCallback callback, String profilePhotoUrl) {
        mainHandler.post(() -> deliverSuccess(callback, profilePhotoUrl));
    }

    public final void saveCachedPhotoUrl(String profilePhotoUrl) {
        // A null URL is stored as an empty string; apply updates the in-memory value at once and
        // writes to disk in the background.
        prefs.edit().putString(KEY_CACHED_PHOTO_URL, profilePhotoUrl == null ? "" : profilePhotoUrl).apply();
    }
}
