/*
 * Two factories each build a DefaultApiGateway, from a Context or from a base URL, and wrap it in
 * a DelegatingAuthApiGateway.
 */
package app.api;

import android.content.Context;

public interface AuthApiGateway extends ApiGateway {

    static AuthApiGateway create(Context context) {
        return new DelegatingAuthApiGateway(DefaultApiGateway.forContext(context));
    }

    static AuthApiGateway createForBaseUrl(String baseUrl) {
        return new DelegatingAuthApiGateway(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
