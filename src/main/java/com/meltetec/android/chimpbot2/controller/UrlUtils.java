package com.meltetec.android.chimpbot2.controller;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility methods for Urls.
 */
public class UrlUtils {
    private static final String AMPERSAND = "&";
    private static final String EQUALS = "=";

    private UrlUtils() {
    }

    /**
     * Returns the value of a url parameter or an empty string.
     *
     * @param url       Url.
     * @param parameter Parameter name.
     * @return Parameter value.
     */
    public static String parameterValue(String url, String parameter) {
        // Returns "" when the url is malformed, has no query, lacks the parameter, or has the
        // parameter with no "=" value. The value is not URL-decoded.
        String queryString;
        try {
            URL urlWrapper = new URL(url);
            queryString = urlWrapper.getQuery();
        } catch (MalformedURLException e) {
            return "";
        }

        if (queryString == null) {
            return "";
        }

        for (String segment : queryString.split(AMPERSAND)) {
            String[] param = segment.split(EQUALS);
            if (param[0].equals(parameter)) {
                return param.length > 1 ? param[1] : "";
            }
        }

        return "";
    }
}
