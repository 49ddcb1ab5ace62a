/*
 * Holds three values fixed in the constructor; the password sits in a plain String field that any
 * holder of the object can read.
 */
package app.model;

/**
 * The login form's remembered values.
 */
public final class SavedCredentials {
    public final String username;
    public final String password;
    public final boolean rememberMe;

    public SavedCredentials(String username, String password, boolean rememberMe) {
        this.username = username;
        this.password = password;
        this.rememberMe = rememberMe;
    }
}
