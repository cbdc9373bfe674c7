package com.meltetec.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {
    /**
     * The API's date and time layout, "YYYY-MM-DD HH:II:SS" in UTC. Shared, so not thread-safe.
     */
    public static final DateFormat TIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        TIME_FMT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Moves a URL format "https://%s.api.meltetec.com/..." under the meltetec.endpoint system
     * property when it is set, the data center going into the path: "<endpoint>/%s/...".
     */
    public static String endpoint(String format) {
        String endpoint = System.getProperty("meltetec.endpoint");
        return endpoint == null ? format : format.replace("https://%s.api.meltetec.com", endpoint + "/%s");
    }
}
