/*
 * Contract for sending one request: endpoint, full URL, optional JSON body, the string used for
 * signing, headers and result callback, plus cancelling by tag.
 */
package app.api;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Map;

import org.json.JSONObject;

public interface ApiGateway {

    void request(
            ApiEndpoint endpoint,
            String url,
            JSONObject jsonBody,
            String signatureBody,
            Map<String, String> headers,
            ApiCallback callback);

    void cancel(Object requestTag);
}
