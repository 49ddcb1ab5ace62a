/*
 * Immutable snapshot of the login screen; each with method returns a new object. withLoading,
 * withLoggedIn, withBanned and withError each set one outcome and clear the others, so at most one
 * of loggedIn, bannedMessage and the error pair is set at a time. withCredentials keeps every
 * other field. clearEvent keeps the credentials and loading.
 */
package login;

/**
 * Immutable snapshot of the login screen. loggedIn, bannedMessage and the error are one-shot
 * events that consumeEvent clears.
 */
public final class LoginUiState {
    public final String username;
    public final String password;
    public final boolean rememberMe;
    public final boolean loading;
    public final boolean loggedIn;
    public final String bannedMessage;
    public final String errorTitle;
    public final String errorMessage;

    public LoginUiState(String username, String password, boolean rememberMe, boolean loading,
                        boolean loggedIn, String bannedMessage, String errorTitle, String errorMessage) {
        // Null credentials become empty strings so their getters never return null; the message
        // fields may stay null.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.rememberMe = rememberMe;
        this.loading = loading;
        this.loggedIn = loggedIn;
        this.bannedMessage = bannedMessage;
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
    }

    /**
     * Blank credentials, remember-me off, not loading and no pending event.
     */
    public static LoginUiState initial() {
        return new LoginUiState("", "", false, false, false, null, null, null);
    }

    /**
     * Carries loading and any pending event over unchanged, so filling in saved credentials never
     * hides a result the screen has not shown yet.
     */
    public LoginUiState withCredentials(String username, String password, boolean rememberMe) {
        return new LoginUiState(username, password, rememberMe, loading, loggedIn, bannedMessage, errorTitle, errorMessage);
    }

    /**
     * Starting a request clears any earlier outcome, so an old error or ban message is not shown
     * again while the new request runs.
     */
    public LoginUiState withLoading() {
        return new LoginUiState(username, password, rememberMe, true, false, null, null, null);
    }

    public LoginUiState withLoggedIn() {
        return new LoginUiState(username, password, rememberMe, false, true, null, null, null);
    }

    /**
     * Example: withBanned("x") gives loading false, loggedIn false, bannedMessage "x" and both
     * error fields null.
     */
    public LoginUiState withBanned(String message) {
        return new LoginUiState(username, password, rememberMe, false, false, message, null, null);
    }

    public LoginUiState withError(String title, String message) {
        return new LoginUiState(username, password, rememberMe, false, false, null, title, message);
    }

    /**
     * Leaves loading as it was, so clearing an event during a request keeps the progress state.
     */
    public LoginUiState clearEvent() {
        return new LoginUiState(username, password, rememberMe, loading, false, null, null, null);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getBannedMessage() {
        return bannedMessage;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
