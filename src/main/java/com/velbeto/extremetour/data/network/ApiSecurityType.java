/*
 * Labels for how an endpoint is secured, such as public, API key, bearer token or HMAC.
 */
package com.velbeto.extremetour.data.network;

public enum ApiSecurityType { PUBLIC, API_KEY, BEARER, HMAC, MIXED, FORM }
