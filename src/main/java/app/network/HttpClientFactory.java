/*
 * Creates Retrofit services over two shared OkHttp clients, each built lazily once and then
 * reused. The normal client has 2.5 second timeouts and retries on connection failure. The
 * critical client keeps the 2.5 second connect timeout, allows 15 seconds to read and write, and
 * does not retry. createService picks one client and wraps it in a fresh Retrofit instance for the
 * given base URL.
 */
package app.network;

import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public final class HttpClientFactory {

    public static final String TAG = "RetrofitClient";
    public static final long NORMAL_TIMEOUT = 2500L;
    public static final long CRITICAL_TIMEOUT = 15000L;

    /**
     * Volatile so that the double-checked locking in the getters publishes a fully built client to
     * other threads.
     */
    public static volatile OkHttpClient normalClient;
    public static volatile OkHttpClient criticalClient;

    /**
     * Each call builds a new Retrofit instance, but the clients underneath are shared, and so are
     * their connection pools.
     */
    public static ApiService createService(String baseUrl, boolean criticalWrite) {
        OkHttpClient client = criticalWrite ? getCriticalClient() : getNormalClient();
        return buildRetrofit(baseUrl, client).create(ApiService.class);
    }

    public static Retrofit buildRetrofit(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(withTrailingSlash(baseUrl))
                .client(client)
                .build();
    }

    public static String withTrailingSlash(String baseUrl) {
        // Retrofit requires a base URL ending in a slash: "base/api" becomes "base/api/", while
        // "base/api/" is unchanged.
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static OkHttpClient getNormalClient() {
        if (normalClient == null) {
            synchronized (HttpClientFactory.class) {
                if (normalClient == null) {
                    normalClient = newClientBuilder(true)
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
        return normalClient;
    }

    public static OkHttpClient getCriticalClient() {
        if (criticalClient == null) {
            synchronized (HttpClientFactory.class) {
                if (criticalClient == null) {
                    // Starts from the normal timeouts and overrides only read and write, so the
                    // connect timeout stays at NORMAL_TIMEOUT.
                    criticalClient = newClientBuilder(true)
                            .readTimeout(CRITICAL_TIMEOUT, TimeUnit.MILLISECONDS)
                            .writeTimeout(CRITICAL_TIMEOUT, TimeUnit.MILLISECONDS)
                            .retryOnConnectionFailure(false)
                            .build();
                }
            }
        }
        return criticalClient;
    }

    public static OkHttpClient.Builder newClientBuilder(boolean includeDebugLogging) {
        return new OkHttpClient.Builder()
                .connectTimeout(NORMAL_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(NORMAL_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(NORMAL_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public interface ApiService {
        @POST
        Call<ResponseBody> postJson(
                @Url String url,
                @HeaderMap Map<String, String> headers,
                @Body RequestBody body
        );

        @GET
        Call<ResponseBody> get(
                @Url String url,
                @HeaderMap Map<String, String> headers
        );
    }

    /** Logs each request with secrets redacted. */
    public static final class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The URL and headers are redacted before logging; header values are lists, so each
            // element is redacted separately.
            Log.d(TAG, LogRedactor.redactText(request.method() + " " + request.url()));
            Log.d(TAG, "headers=" + LogRedactor.redactMap(request.headers().toMultimap()));

            String body = readBody(request.body());
            // Only a non-empty body is logged, and only after redaction.
            if (!body.isEmpty()) {
                Log.d(TAG, "body=" + body);
            }

            return chain.proceed(request);
        }

        /**
         * Any error while copying the body returns an empty string, so logging never stops the
         * request.
         */
        public final String readBody(RequestBody body) {
            if (body == null) return "";
            try {
                okio.Buffer buffer = new okio.Buffer();
                body.writeTo(buffer);
                return LogRedactor.redactText(buffer.readUtf8());
            } catch (Exception ignored) {
                return "";
            }
        }
    }
}
