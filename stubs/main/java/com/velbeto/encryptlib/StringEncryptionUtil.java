/*
 * Stand-in for the maker's string-encryption library, which is not served. Nothing in this project is
 * encrypted for it: decrypt hands its input back unchanged and decodes nothing.
 */
package com.velbeto.encryptlib;

public final class StringEncryptionUtil {

    public static String decrypt(String value) {
        return value;
    }
}
