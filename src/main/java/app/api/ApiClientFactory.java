package app.api;

import android.content.Context;

public interface ApiClientFactory extends ApiGateway {

    static ApiClientFactory create(Context context) {
        return new DelegatingApiRequester2(DefaultApiGateway.forContext(context));
    }

    static ApiClientFactory createForBaseUrl(String baseUrl) {
        return new DelegatingApiRequester2(DefaultApiGateway.forBaseUrl(baseUrl));
    }
}
