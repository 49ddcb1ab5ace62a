/*
 * Lets any ApiGateway be used as a ParticipantApiGateway by forwarding request and cancel
 * unchanged, so the factories on ParticipantApiGateway can wrap a shared transport.
 */
package app.api;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Map;

import org.json.JSONObject;

public final class DelegatingParticipantApiGateway implements ParticipantApiGateway {

    public final ApiGateway delegate;

    public DelegatingParticipantApiGateway(ApiGateway delegate) {
        this.delegate = delegate;
    }

    @Override
    public void request(
            ApiEndpoint endpoint,
            String url,
            JSONObject jsonBody,
            String signatureBody,
            Map<String, String> headers,
            ApiCallback callback) {
        delegate.request(endpoint, url, jsonBody, signatureBody, headers, callback);
    }

    @Override
    public void cancel(Object requestTag) {
        // The tag is passed on as given, and the delegate decides which requests it stops.
        delegate.cancel(requestTag);
    }
}
