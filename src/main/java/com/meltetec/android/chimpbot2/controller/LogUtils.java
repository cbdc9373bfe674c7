package com.meltetec.android.chimpbot2.controller;

/**
 * Log utility methods.
 */
public class LogUtils {
    /**
     * Tags are built as this prefix plus the class's simple name, capped at MAX_LOG_TAG_LENGTH
     * characters.
     */
    private static final String LOG_PREFIX = "mcauth_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * Generate a log tag based off of the object's simple name.
     *
     * @param clazz Log class.
     * @return Log tag based off of the object's simple name.
     */
    public static String makeLogTag(Class clazz) {
        return makeLogTag(clazz.getSimpleName());
    }

    /**
     * Names up to 16 characters are kept whole. Longer names keep only their first 15 characters,
     * so the tag is 22 characters long.
     */
    private static String makeLogTag(String string) {
        if (string.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX +
                    string.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + string;
    }
}
