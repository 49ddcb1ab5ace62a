package app.data;

import app.api.SignedApiClient;
import app.api.ListenerBroker;

import org.json.JSONObject;

/**
 * Passes SignedApiClient results unchanged to the broker's listener. Errors go to onFailure with their
 * code, body and throwable, and responses go to onSuccess.
 */
public class TokenRefreshForwarder implements SignedApiClient.ResultCallback {
    public final TokenRefreshManager tokenRefreshManager;
    public final ListenerBroker.ResponseListener callback;

    public TokenRefreshForwarder(final TokenRefreshManager tokenRefreshManager, final ListenerBroker.ResponseListener callback) {
        super();
        this.tokenRefreshManager = tokenRefreshManager;
        this.callback = callback;
    }

    @Override
    public void onError(int code, String body, Throwable error) {
        callback.onFailure(code, body, error);
    }

    @Override
    public void onSuccess(JSONObject response) {
        callback.onSuccess(response);
    }
}
