/*
 * Sends Firebase Analytics events, each with at most one typed parameter, after passing the event
 * name and parameter key through the same sanitize step; each call gets the FirebaseAnalytics
 * instance from the given context.
 */
package com.meltetec.android.chimpbot2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static helpers for logging Firebase Analytics events. The event name and parameter key are
 * sanitized; values are passed through as given.
 */
public class FiBaAuth {

    public static void log(Context context, String event, String param, int val) {
        event = FiBaAuth.sanitize(event);
        Bundle bundle = new Bundle();
        bundle.putInt(FiBaAuth.sanitize(param), val);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void log(Context context, String event, String param, String val) {
        event = FiBaAuth.sanitize(event);
        Bundle bundle = new Bundle();
        bundle.putString(FiBaAuth.sanitize(param), val);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void log(Context context, String event, String param, boolean val) {
        event = FiBaAuth.sanitize(event);
        Bundle bundle = new Bundle();
        bundle.putBoolean(FiBaAuth.sanitize(param), val);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * Passes a null bundle, so the event carries no parameters.
     */
    public static void log(Context context, String event) {
        event = FiBaAuth.sanitize(event);
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    /**
     * Lowercases in the default locale, turns spaces and hyphens into underscores and deletes
     * colons, so "Sign-In: OK" becomes "sign_in_ok"; a null name throws NullPointerException.
     */
    private static String sanitize(String name) {
        return name.toLowerCase().replaceAll(" ", "_").replaceAll("-", "_").replaceAll(":", "");
    }
}
