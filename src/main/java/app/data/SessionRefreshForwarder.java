package app.data;

import app.api.ApiClient2;
import app.api.ListenerBroker;

import org.json.JSONObject;

/**
 * Adapts ApiClient2's callback to the broker's listener. Errors go to onFailure with the same
 * code, body and throwable, and responses go to onSuccess as received.
 */
public class SessionRefreshForwarder implements ApiClient2.ApiCallback {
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
