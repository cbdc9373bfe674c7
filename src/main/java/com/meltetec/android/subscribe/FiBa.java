/*
 * Logs Firebase Analytics events that carry at most one parameter, which can be an int, a String
 * or a boolean. Every overload sends its name through sanitize, packs the value into a
 * single-entry Bundle and passes both to FirebaseAnalytics.getInstance(context).logEvent.
 */
package com.meltetec.android.subscribe;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FiBa {
    /**
     * Each overload logs one event with a single parameter. The event name and the parameter name
     * are sanitized.
     */
    public static void log(Context context, String event, String paramName,
                           int paramValue) {

        String eventName = sanitize(event);

        Bundle bundle = new Bundle();
        bundle.putInt(sanitize(paramName), paramValue);

        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    public static void log(Context context, String event, String paramName,
                           String paramValue) {

        String eventName = sanitize(event);

        Bundle bundle = new Bundle();
        bundle.putString(sanitize(paramName), paramValue);

        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    public static void log(Context context, String event, String paramName,
                           boolean paramValue) {

        String eventName = sanitize(event);

        Bundle bundle = new Bundle();
        bundle.putBoolean(sanitize(paramName), paramValue);

        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    /**
     * With no parameter, logEvent receives a null Bundle rather than an empty one.
     */
    public static void log(Context context, String event) {
        String eventName = sanitize(event);

        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }

    /**
     * Lowercases with the default locale, turns spaces and hyphens into underscores and drops
     * colons, leaving other characters unchanged; for example "Retry All: Done-Now" becomes
     * "retry_all_done_now". A null event throws NullPointerException at toLowerCase.
     */
    private static String sanitize(String event) {
        String sanitized = event.toLowerCase().replaceAll(" ", "_").replaceAll("-", "_").replaceAll(":", "");
        return sanitized;
    }
}
