/*
 * Stand-in for the app's native signature check. It never vouches for a signature, so the Java check
 * against the release certificate hash decides, as for any build without the native library.
 */
package com.velbeto.extremetour.Model;

public final class SecurityNative {

    public static boolean isSignatureValidNative(byte[] certificateHash) {
        return false;
    }
}
