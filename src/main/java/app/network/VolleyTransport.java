/*
 * Implements ApiClient on Volley: enqueue builds a StringRequest whose method, headers, content
 * type and body come from its arguments, routes Volley's result to the ApiCallback and adds it to
 * the application queue; cancel removes every request carrying the given tag.
 */
package app.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.velbeto.extremetour.KFFApplication;
import com.velbeto.extremetour.data.network.ApiEndpoint;
import com.velbeto.extremetour.data.network.ApiHttpMethod;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Sends the raw body through the application's Volley queue, tagged with the endpoint path so that
 * cancel(path) drops it.
 */
public final class VolleyTransport implements ApiClient {
    public final Context context;

    public VolleyTransport(Context context) {
        // The application context is kept so this object never holds an Activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void enqueue(ApiEndpoint endpoint, String url, String jsonBody, Map<String, String> headers, ApiCallback callback) {
        // Any method other than GET is sent as POST.
        boolean get = endpoint.getMethod() == ApiHttpMethod.GET;
        StringRequest request = new StringRequest(
                get ? Request.Method.GET : Request.Method.POST,
                url,
                response -> callback.onSuccess(HttpURLConnection.HTTP_OK, response),
                error -> {
                    NetworkResponse response = error.networkResponse;
                    // Without a network response, as on a timeout or no connection, the status is
                    // 0, the body "" and the Volley error is passed on; with one, its status and
                    // UTF-8 body go on and the error is null.
                    int status = response == null ? 0 : response.statusCode;
                    String body = response == null || response.data == null
                            ? "" : new String(response.data, StandardCharsets.UTF_8);
                    callback.onError(status, body, response == null ? error : null);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers == null ? Collections.emptyMap() : headers;
            }

            @Override
            public String getBodyContentType() {
                return HeaderFactory.CONTENT_TYPE_JSON;
            }

            @Override
            public byte[] getBody() {
                // A GET never sends a body, even when jsonBody is set.
                return get || jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
            }
        };
        // cancel must be given this same path, and it then drops every pending request to that
        // endpoint at once.
        request.setTag(endpoint.getPath());
        KFFApplication.requestQueueFrom(context).add(request);
    }

    @Override
    public void cancel(Object tag) {
        KFFApplication.requestQueueFrom(context).cancelAll(tag);
    }
}
