/*
 * Value that viewmodel.WalletViewModel publishes after each wallet fetch. As that view model
 * builds it, authRequired and tokenExpired are never both true.
 */
package viewmodel;

/**
 * Immutable outcome of one wallet load as it concerns the session. A state without a message needs
 * no handling.
 */
public final class AuthState {
    public final boolean authRequired;
    public final boolean tokenExpired;
    public final String message;
    /**
     * Wall-clock time from System.currentTimeMillis when the state was made, so two otherwise
     * equal outcomes still differ.
     */
    public final long timestamp;

    public AuthState(boolean authRequired, boolean tokenExpired, String message, long timestamp) {
        this.authRequired = authRequired;
        this.tokenExpired = tokenExpired;
        this.message = message;
        this.timestamp = timestamp;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public boolean isTokenExpired() {
        return tokenExpired;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
