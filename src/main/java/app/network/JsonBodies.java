/*
 * Wraps a JSON string as an OkHttp request body typed application/json; a null string becomes an
 * empty body.
 */
package app.network;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class JsonBodies {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    public static RequestBody toRequestBody(String jsonBody) {
        return RequestBody.create(
                JSON_MEDIA_TYPE,
                jsonBody == null ? "" : jsonBody
        );
    }
}
