/*
 * Receives one request's outcome: a success, or an error with an optional cause.
 */
package app.network;

public interface ApiCallback {

    void onSuccess(int statusCode, String body);

    void onError(int statusCode, String body, Throwable throwable);

}
