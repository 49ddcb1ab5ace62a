/*
 * Builds an ApiClient by wrapping a DefaultApiGateway, created either from a context or from a
 * base URL, in a DelegatingApiRequester.
 */
package app.api;

import android.content.Context;

public interface ApiClient extends ApiGateway {

    static ApiClient create(Context context) {
        return new DelegatingApiRequester(DefaultApiGateway.forContext(context));
    }

    static ApiClient createForBaseUrl(String baseUrl) {
        return new DelegatingApiRequester(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
