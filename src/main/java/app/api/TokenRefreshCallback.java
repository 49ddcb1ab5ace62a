/*
 * Relays the gateway result of the token refresh call to a ListenerBroker.ResponseListener,
 * passing success and failure through unchanged. AuthRepository.requestTokenRefresh creates it,
 * passing itself as the owner.
 */
package app.api;

import org.json.JSONObject;

public class TokenRefreshCallback implements ApiCallback {
    public final ListenerBroker.ResponseListener refreshCallback;
    public final AuthRepository owner;

    public TokenRefreshCallback(AuthRepository owner, ListenerBroker.ResponseListener callback) {
        this.owner = owner;
        this.refreshCallback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        refreshCallback.onSuccess(response);
    }

    @Override
    public void onFailure(int statusCode, String body, Throwable error) {
        refreshCallback.onFailure(statusCode, body, error);
    }
}
