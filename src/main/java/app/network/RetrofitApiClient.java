/*
 * Sends requests through one of two Retrofit services that share a base URL but differ in client
 * settings. Each Retrofit response or failure is turned into a single ApiCallback call, except for
 * cancelled calls.
 */
package app.network;

import com.velbeto.extremetour.data.network.ApiEndpoint;
import com.velbeto.extremetour.data.network.ApiHttpMethod;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RetrofitApiClient implements ApiClient {

    public final HttpClientFactory.ApiService normalService;
    public final HttpClientFactory.ApiService criticalService;

    public RetrofitApiClient(String baseUrl) {
        this.normalService = HttpClientFactory.createService(baseUrl, false);
        this.criticalService = HttpClientFactory.createService(baseUrl, true);
    }

    @Override
    public void enqueue(
            ApiEndpoint endpoint,
            String url,
            String jsonBody,
            Map<String, String> headers,
            ApiCallback callback
    ) {
        // Endpoints that need authentication use the normal service, with short timeouts and
        // retries; public endpoints use the critical service.
        HttpClientFactory.ApiService service =
                EndpointRegistry.requiresAuth(endpoint)
                        ? normalService
                        : criticalService;
        Call<ResponseBody> call;
        Map<String, String> safeHeaders = headers == null
                ? Collections.emptyMap()
                : headers;

        // GET sends only headers; every other method is sent as a POST with a JSON body.
        if (endpoint.getMethod() == ApiHttpMethod.GET) {
            call = service.get(url, safeHeaders);
        } else {
            call = service.postJson(url, safeHeaders, JsonBodies.toRequestBody(jsonBody));
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Both bodies are read before branching, and the absent one comes back as an empty
                // string. With no callback executor set, Retrofit runs these callbacks on the
                // Android main thread.
                String success = readBodySafely(response.body());
                String error = readBodySafely(response.errorBody());

                if (response.isSuccessful()) {
                    callback.onSuccess(response.code(), success);
                } else {
                    callback.onError(response.code(), error, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled call reports nothing; any other transport failure reports status 0,
                // an empty body and the cause.
                if (!call.isCanceled()) {
                    callback.onError(0, "", t);
                }
            }
        });
    }

    @Override
    public void cancel(Object tag) {

    }

    /**
     * string() reads and closes the body, so each body can be read only once; an I/O error yields
     * an empty string.
     */
    public final String readBodySafely(ResponseBody body) {
        if (body == null) {
            return "";
        }
        try {
            return body.string();
        } catch (IOException ignored) {
            return "";
        }
    }
}
