/*
 * Stand-in for the app's native library that held the backend's address and API key. Both are settings
 * here: the system properties native.websiteURL (default http://127.0.0.1:8080) and native.apiKey, which
 * tests and the start command set to the stub server they started.
 */
package com.velbeto.extremetour.Model;

public final class NativeUtils {

    public static String getWebsiteURL() {
        return System.getProperty("native.websiteURL", "http://127.0.0.1:8080");
    }

    public static String getApiKey() {
        return System.getProperty("native.apiKey", "");
    }
}
