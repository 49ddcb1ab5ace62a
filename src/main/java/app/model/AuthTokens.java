/*
 * Holds four strings fixed in the constructor and read straight from public final fields; none is
 * checked, so any of them may be null or empty.
 */
package app.model;

/**
 * The tokens of a session and the device and user they were issued for.
 */
public final class AuthTokens {
    public final String accessToken;
    public final String refreshToken;
    public final String deviceId;
    public final String username;

    public AuthTokens(String accessToken, String refreshToken, String deviceId, String username) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.deviceId = deviceId;
        this.username = username;
    }
}
