/*
 * Kinds of request body an endpoint can carry: none, JSON or form.
 */
package com.velbeto.extremetour.data.network;

public enum ApiBodyType { NONE, JSON, FORM }
