/*
 * Encodes an API key as URL-safe Base64 on a single line, using the platform default charset for
 * the bytes.
 */
package com.meltetec.android.chimpbot2.model;

import android.util.Base64;

/**
 * Utility methods for hashing.
 */
public class HashUtils {
    public static String hashApikey(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.URL_SAFE + Base64.NO_WRAP);
    }
}
