package com.meltetec.android.chimpbot2.controller;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Utility methods around services.
 */
public class ServiceUtils {
    /**
     * Determine if a service is running.
     *
     * @param context     Context.
     * @param serviceName Name of the java IntentService class.
     * @return True if the service is running, else false.
     */
    public static boolean isRunning(Context context, String serviceName) {
        // Matches on the fully qualified class name. Passing Integer.MAX_VALUE means no running
        // service is left out of the scan.
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            // Returns true at the first match and false if nothing matches, including when no
            // services are running.
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
