package app.api;

import android.content.Context;

/**
 * Both factories wrap a DefaultApiGateway. ofContext uses Volley, and ofBaseUrl uses the base-URL
 * transport.
 */
public interface FormApiGateway extends ApiGateway {

    static FormApiGateway ofContext(Context context) {
        return new DelegatingApiService(DefaultApiGateway.forContext(context));
    }

    static FormApiGateway ofBaseUrl(String baseUrl) {
        return new DelegatingApiService(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
