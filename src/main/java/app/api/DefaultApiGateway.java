/*
 * Routes API calls over one of two paths chosen at construction: a Volley JsonObjectRequest added
 * to the application request queue, or the injected ApiClient transport, whose string reply is
 * parsed into a JSONObject. Both paths report to the same ApiCallback, and onFailure gets the
 * status, the body and the cause. forContext picks the Volley path, which needs the stored context
 * to reach the queue; forBaseUrl picks the transport path and has no context. The Volley path
 * sends jsonBody and ignores rawBody, while the transport path sends rawBody and ignores jsonBody,
 * so callers pass both.
 */
package app.api;

import app.network.ApiClient;
import app.network.EndpointRegistry;
import app.network.RetrofitApiClient;
import app.network.VolleyTransport;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.extremetour.KFFApplication;
import com.velbeto.extremetour.data.network.ApiEndpoint;
import com.velbeto.extremetour.data.network.ApiHttpMethod;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public final class DefaultApiGateway implements ApiGateway {
    public final Context context;
    public final ApiClient transport;
    public final boolean useVolleyJsonRequest;

    public DefaultApiGateway(Context context, ApiClient transport, boolean useVolleyJsonRequest) {
        // Only the application context is kept. A null context stays null, as forBaseUrl passes
        // it, and it is then never used because that gateway never enters sendVolley.
        this.context = context == null ? null : context.getApplicationContext();
        this.transport = transport;
        this.useVolleyJsonRequest = useVolleyJsonRequest;
    }

    public static DefaultApiGateway forContext(Context context) {
        return new DefaultApiGateway(context, new VolleyTransport(context), true);
    }

    public static DefaultApiGateway forBaseUrl(String baseUrl) {
        return new DefaultApiGateway(null, new RetrofitApiClient(baseUrl), false);
    }

    @Override
    public void cancel(Object tag) {
        transport.cancel(tag);
    }

    @Override
    public void request(
            ApiEndpoint endpoint,
            String url,
            JSONObject jsonBody,
            String rawBody,
            Map<String, String> headers,
            ApiCallback callback) {
        if (useVolleyJsonRequest) {
            sendVolley(endpoint, url, jsonBody, rawBody, headers, callback);
            return;
        }

        // A reply that is not a JSON object goes to onFailure with the reply's own status, e.g. a
        // 200 with body "OK" arrives as onFailure(200, "OK", the parse exception). The try also
        // covers callback.onSuccess, so an exception thrown there is reported the same way.
        transport.enqueue(endpoint, url, rawBody, headers, new app.network.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                try {
                    callback.onSuccess(new JSONObject(responseBody));
                } catch (Exception parseError) {
                    callback.onFailure(statusCode, responseBody, parseError);
                }
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable error) {
                callback.onFailure(statusCode, responseBody, error);
            }
        });
    }

    public final void sendVolley(
            ApiEndpoint endpoint,
            String url,
            JSONObject jsonBody,
            String rawBody,
            Map<String, String> headers,
            ApiCallback callback) {
        // Success hands Volley's parsed JSONObject straight to callback.onSuccess; errors go
        // through deliverVolleyError.
        JsonObjectRequest request = new JsonObjectRequest(
                toVolleyMethod(endpoint.getMethod()),
                url,
                jsonBody,
                callback::onSuccess,
                error -> deliverVolleyError(callback, error)) {
            @Override
            public Map<String, String> getHeaders() {
                // A null header map becomes an empty one.
                return headers == null ? Collections.emptyMap() : headers;
            }
        };

        // Endpoints not accepted by the registry are sent once, without retries.
        if (!EndpointRegistry.requiresAuth(endpoint)) {
            // A timeout of 2500 ms, zero retries and a backoff multiplier of 1.0.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        }
        // The endpoint path is the tag, the same kind of value callers pass to cancel.
        request.setTag(endpoint.getPath());
        KFFApplication.requestQueueFrom(context).add(request);
    }

    public final int toVolleyMethod(ApiHttpMethod method) {
        // Every method other than GET is sent as POST.
        return method == ApiHttpMethod.GET ? Request.Method.GET : Request.Method.POST;
    }

    public static void deliverVolleyError(ApiCallback callback, VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // With no response, as when no reply arrived, the status is 0 and the body empty. For
        // example, a 403 whose bytes read {"error":"x"} is delivered as 403 with that text decoded
        // as UTF-8.
        int status = response == null ? 0 : response.statusCode;
        String body = "";
        if (response != null && response.data != null) {
            body = new String(response.data, StandardCharsets.UTF_8);
        }
        callback.onFailure(status, body, error);
    }
}
