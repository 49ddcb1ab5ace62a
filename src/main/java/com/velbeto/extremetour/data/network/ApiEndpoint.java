/*
 * Each constant fixes the same five facts for the code that builds a request, which reads them
 * through the getters and holds no other state here. Every POST entry sends a JSON body and every
 * GET entry sends none. All cached entries are GETs, and every PUBLIC entry is cached.
 */
package com.velbeto.extremetour.data.network;

import app.network.ApiPaths;

/**
 * Every server call the app makes: its path relative to the base URL, method, authentication, body
 * encoding, and whether its answer is cached. PUBLIC endpoints are the only public ones.
 */
public enum ApiEndpoint {
    /**
     * Constants are in alphabetical order. The arguments follow the constructor: path, method,
     * security, body, cached.
     */
    ADD_MONEY_AUTO(ApiPaths.ADD_MONEY_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    /**
     * The HMAC entries are this one, AUTH_REFRESH_V2, CHECK_BAN_V2, DEVICE_FINGERPRINT and
     * PASSWORD_RESET_SECURE; no other entry uses HMAC.
     */
    AUTH_LOGIN_V2(ApiPaths.LOGIN_PATH, ApiHttpMethod.POST, ApiSecurityType.HMAC, ApiBodyType.JSON, false),
    AUTH_REFRESH_V2(ApiPaths.REFRESH_PATH, ApiHttpMethod.POST, ApiSecurityType.HMAC, ApiBodyType.JSON, false),
    CHECK_BAN_V2(ApiPaths.CHECK_BAN_PATH, ApiHttpMethod.POST, ApiSecurityType.HMAC, ApiBodyType.JSON, false),
    DEVELOPERS(ApiPaths.DEVELOPERS_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, false),
    DEVICE_FINGERPRINT(ApiPaths.DEVICE_FINGERPRINT_PATH, ApiHttpMethod.POST, ApiSecurityType.HMAC, ApiBodyType.JSON, false),
    GET_APP_UPDATE(ApiPaths.APP_UPDATE_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, false),
    GET_BANNERS(ApiPaths.BANNERS_PATH, ApiHttpMethod.GET, ApiSecurityType.PUBLIC, ApiBodyType.NONE, true),
    GET_GAME_CARDS(ApiPaths.GAME_CARDS_PATH, ApiHttpMethod.GET, ApiSecurityType.PUBLIC, ApiBodyType.NONE, true),
    GET_MATCHES_NEW(ApiPaths.MATCHES_PATH, ApiHttpMethod.GET, ApiSecurityType.BEARER, ApiBodyType.NONE, false),
    /**
     * A POST despite its GET_ name, because it sends a JSON body; GET_PARTICIPANTS and
     * GET_RULES_NEW follow the same pattern.
     */
    GET_MY_HISTORY(ApiPaths.MY_HISTORY_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    GET_MY_MATCHES(ApiPaths.MY_MATCHES_PATH, ApiHttpMethod.GET, ApiSecurityType.BEARER, ApiBodyType.NONE, false),
    GET_NOTICE(ApiPaths.NOTICE_PATH, ApiHttpMethod.GET, ApiSecurityType.PUBLIC, ApiBodyType.NONE, true),
    /**
     * MIXED is used only here and by SHOW_RESULT, TOP_USERS and WITHDRAW_SETTINGS. What it adds to
     * a request is decided by whatever reads securityType.
     */
    GET_PARTICIPANTS(ApiPaths.PARTICIPANTS_PATH, ApiHttpMethod.POST, ApiSecurityType.MIXED, ApiBodyType.JSON, false),
    GET_RESULTS(ApiPaths.RESULTS_PATH, ApiHttpMethod.GET, ApiSecurityType.BEARER, ApiBodyType.NONE, false),
    GET_RULES_NEW(ApiPaths.RULES_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    GET_SINGLE_MATCH(ApiPaths.SINGLE_MATCH_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, false),
    /**
     * GET_SUPPORT and GET_TOTAL_MATCH_COUNT are the only cached entries that need an API key
     * rather than being PUBLIC.
     */
    GET_SUPPORT(ApiPaths.SUPPORT_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, true),
    GET_TOTAL_MATCH_COUNT(ApiPaths.TOTAL_MATCH_COUNT_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, true),
    GET_WALLET_BALANCE(ApiPaths.WALLET_BALANCE_PATH, ApiHttpMethod.GET, ApiSecurityType.BEARER, ApiBodyType.NONE, false),
    INTEGRITY_CHECK(ApiPaths.INTEGRITY_CHECK_PATH, ApiHttpMethod.POST, ApiSecurityType.API_KEY, ApiBodyType.JSON, false),
    ME(ApiPaths.ME_PATH, ApiHttpMethod.GET, ApiSecurityType.BEARER, ApiBodyType.NONE, false),
    NEW_MATCH_JOIN(ApiPaths.NEW_MATCH_JOIN_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    PASSWORD_RESET_SECURE(ApiPaths.PASSWORD_RESET_PATH, ApiHttpMethod.POST, ApiSecurityType.HMAC, ApiBodyType.JSON, false),
    PAYMENT_INSTRUCTION(ApiPaths.PAYMENT_INSTRUCTION_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, false),
    PROFILE_UPDATE(ApiPaths.FETCH_USER_UPDATE_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    REFER_INFORMATION(ApiPaths.REFER_INFO_PATH, ApiHttpMethod.GET, ApiSecurityType.API_KEY, ApiBodyType.NONE, false),
    REGISTER_DEVICE(ApiPaths.REGISTER_DEVICE_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    REQUEST_WITHDRAW(ApiPaths.REQUEST_WITHDRAW_PATH, ApiHttpMethod.POST, ApiSecurityType.BEARER, ApiBodyType.JSON, false),
    SHOW_RESULT(ApiPaths.SHOW_RESULT_PATH, ApiHttpMethod.GET, ApiSecurityType.MIXED, ApiBodyType.NONE, false),
    TOP_USERS(ApiPaths.TOP_USERS_PATH, ApiHttpMethod.GET, ApiSecurityType.MIXED, ApiBodyType.NONE, false),
    WITHDRAW_SETTINGS(ApiPaths.WITHDRAW_SETTINGS_PATH, ApiHttpMethod.GET, ApiSecurityType.MIXED, ApiBodyType.NONE, false);

    /**
     * Public final fields set once in the constructor; each getter below returns its field
     * unchanged.
     */
    public final String path;
    public final ApiHttpMethod method;
    public final ApiSecurityType securityType;
    public final ApiBodyType bodyType;
    /**
     * True for five GET entries only. How long a cached answer lives is not decided here.
     */
    public final boolean cached;

    ApiEndpoint(String path, ApiHttpMethod method, ApiSecurityType securityType, ApiBodyType bodyType, boolean cached) {
        this.path = path;
        this.method = method;
        this.securityType = securityType;
        this.bodyType = bodyType;
        this.cached = cached;
    }

    public String getPath() {
        return path;
    }

    public ApiHttpMethod getMethod() {
        return method;
    }

    public ApiSecurityType getSecurityType() {
        return securityType;
    }

    public ApiBodyType getBodyType() {
        return bodyType;
    }

    /**
     * Derived from securityType rather than stored, so the two can never disagree. Example: MIXED,
     * API_KEY, HMAC and BEARER all give false.
     */
    public boolean isPublic() {
        return securityType == ApiSecurityType.PUBLIC;
    }

    public boolean isCached() {
        return cached;
    }
}
