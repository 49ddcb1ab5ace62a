/*
 * Names the gateway type for join requests, and builds it by wrapping a shared DefaultApiGateway
 * in DelegatingJoinApiGateway.
 */
package app.api;

import android.content.Context;

/**
 * Both factories wrap a DefaultApiGateway. ofContext uses Volley, and ofBaseUrl uses the base-URL
 * transport.
 */
public interface JoinApiGateway extends ApiGateway {

    static JoinApiGateway ofContext(Context context) {
        return new DelegatingJoinApiGateway(DefaultApiGateway.forContext(context));
    }

    static JoinApiGateway ofBaseUrl(String baseUrl) {
        return new DelegatingJoinApiGateway(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
