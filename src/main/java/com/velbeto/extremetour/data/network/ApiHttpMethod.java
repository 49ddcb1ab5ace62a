/*
 * The two HTTP methods a request can use: GET or POST.
 */
package com.velbeto.extremetour.data.network;

public enum ApiHttpMethod { GET, POST }
