/*
 * Pairs a body with its headers; the map is stored as the given reference, so changes made to it
 * later are seen here.
 */
package app.network;

import java.util.Map;

/**
 * A request body together with the signed headers built over it.
 */
public final class SignedRequestData {
    public final String body;
    public final Map<String, String> headers;

    public SignedRequestData(String body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }
}
