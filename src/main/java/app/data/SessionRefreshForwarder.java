package app.data;

import app.api.SignedApiClient;
import app.api.ListenerBroker;

import org.json.JSONObject;

/**
 * Adapts SignedApiClient's callback to the broker's listener. Errors go to onFailure with the same
 * code, body and throwable, and responses go to onSuccess as received.
 */
public class SessionRefreshForwarder implements SignedApiClient.ResultCallback {
    public final SessionManager sessionManager;
    public final ListenerBroker.ResponseListener callback;
    public SessionRefreshForwarder(final SessionManager sessionManager, final ListenerBroker.ResponseListener callback) {
        super();
        this.sessionManager = sessionManager;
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
