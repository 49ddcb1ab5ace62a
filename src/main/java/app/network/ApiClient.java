/*
 * Sends a request asynchronously to a full URL and reports its outcome through an ApiCallback.
 */
package app.network;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Map;

public interface ApiClient {

    void enqueue(ApiEndpoint endpoint, String url, String jsonBody, Map<String, String> headers, ApiCallback callback);

    void cancel(Object tag);

}
