package app.api;

import android.content.Context;

/**
 * Both factories wrap a DefaultApiGateway. ofContext uses Volley, and ofBaseUrl uses the base-URL
 * transport.
 */
public interface VolleyApiGateway extends ApiGateway {

    static VolleyApiGateway ofContext(Context context) {
        return new DelegatingApiClient(DefaultApiGateway.forContext(context));
    }

    static VolleyApiGateway ofBaseUrl(String baseUrl) {
        return new DelegatingApiClient(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
