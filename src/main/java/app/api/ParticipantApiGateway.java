/*
 * Names the gateway type for participant requests, and builds it by wrapping a shared
 * DefaultApiGateway in DelegatingParticipantApiGateway.
 */
package app.api;

import android.content.Context;

/**
 * Both factories wrap a DefaultApiGateway. ofContext uses Volley, and ofBaseUrl uses the base-URL
 * transport.
 */
public interface ParticipantApiGateway extends ApiGateway {

    static ParticipantApiGateway ofContext(Context context) {
        return new DelegatingParticipantApiGateway(DefaultApiGateway.forContext(context));
    }

    static ParticipantApiGateway ofBaseUrl(String baseUrl) {
        return new DelegatingParticipantApiGateway(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
