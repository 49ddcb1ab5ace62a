/*
 * Receives either a parsed JSON response or a failure with its status code, body and cause.
 */
package app.api;

import org.json.JSONObject;

public interface ApiCallback {

    void onSuccess(JSONObject response);

    void onFailure(int statusCode, String responseBody, Throwable error);
}
