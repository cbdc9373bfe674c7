package com.meltetec.android.subscribe.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CryptoUtils {

    /**
     * The subscriber hash MailChimp keys a list member by: the 32-digit lowercase hex MD5 of the
     * lower-cased email, so "Ann@Example.com" and "ann@example.com" name the same member.
     */
    public static String generateMD5(String email) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(
                    email.toLowerCase(Locale.US).getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
