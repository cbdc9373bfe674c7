/*
 * Starts AutoRetryIntentService only when three conditions hold: the active network is connected,
 * no run is in progress, and at least MIN_RETRY_ALL_INTERVAL milliseconds (one hour) have passed
 * since the saved last retry time.
 */
package com.meltetec.android.subscribe.controller;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meltetec.android.subscribe.model.SharedPreferencesHelper;

public class AutoRetryServiceHelper {
    //minimum interval between retry-all runs in milliseconds
    private static final long MIN_RETRY_ALL_INTERVAL = 3600000;

    public static void start(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        long lastRetryAllTime = sharedPreferencesHelper.getLastRetryAllTime();
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastRetryAllTime;
        // Example: a saved time of 1,000,000 and a current time of 2,000,000 give a diff of
        // 1,000,000, which is below 3,600,000, so the start is skipped; a clock set backwards
        // gives a negative diff, which also counts as recent.
        boolean isRecentRetry = diff < MIN_RETRY_ALL_INTERVAL;


        if(activeNetwork != null && activeNetwork.isConnected() && !AutoRetryIntentService.isRunning() && !isRecentRetry) {
            Intent i = AutoRetryIntentService.newIntent(context);
            context.startService(i);
        }
    }
}
