/*
 * Lets any ApiGateway be handed out as an AuthApiGateway. Both calls pass straight through, with
 * the arguments in the same order.
 */
package app.api;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards every request and cancel unchanged to the given gateway and adds no behaviour of its
 * own.
 */
public final class DelegatingAuthApiGateway implements AuthApiGateway {
    public final ApiGateway delegate;

    /**
     * A null delegate is not checked here; it fails only when request or cancel is first called.
     */
    public DelegatingAuthApiGateway(ApiGateway delegate) {
        this.delegate = delegate;
    }

    @Override
    public void request(ApiEndpoint endpoint, String url, JSONObject jsonBody, String signatureBody,
                        Map<String, String> headers, ApiCallback callback) {
        delegate.request(endpoint, url, jsonBody, signatureBody, headers, callback);
    }

    @Override
    public void cancel(Object tag) {
        // The tag is passed on as given, and the delegate decides which requests it stops.
        delegate.cancel(tag);
    }
}
