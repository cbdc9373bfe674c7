/*
 * Converts between the app's date strings, epoch milliseconds, Calendar values and display text,
 * and joins string lists with a delimiter. Every formatter is a shared static SimpleDateFormat
 * built with the device's default locale. They parse and print in the default time zone, except
 * that the MailChimp pattern reads an explicit offset. The parse helpers log a failure and return
 * null instead of throwing.
 */
package com.meltetec.android.subscribe.utils;

import android.util.Log;

import com.meltetec.android.chimpbot2.controller.LogUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormatUtils {

    private static final String TAG = LogUtils.makeLogTag(FormatUtils.class);

    private static SimpleDateFormat sSdfMailChimp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    /**
     * This pattern has no zone, so parsed times are taken as device-local.
     */
    private static SimpleDateFormat sSdfChimpadeedoo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat sSdfChimpadeedooShort = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat sSdfMedium = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static SimpleDateFormat sSdfLong = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static SimpleDateFormat sSdfWebDefault = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

    public static String commaFormat(int n) {
        // Grouping follows the default locale; in a US English locale, 1234567 prints as
        // 1,234,567.
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(n);
    }

    /**
     * Parses a MailChimp date string and returns it formatted as a medium date,
     * or null if it can't be parsed.
     */
    public static String mediumDateFormat(String date) {
        // date must be non-null, because there is no null check before replaceFirst, unlike the
        // chimpadeedoo parsers below.
        String result = null;
        try {
            // The API writes the zone as "+00:00", which the pattern reads without its colon.
            Date d = sSdfMailChimp.parse(date.replaceFirst(":(\\d\\d)$", "$1"));
            result = sSdfMedium.format(d);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date.", e);
        }

        return result;
    }

    public static String mediumDateFormat(long time) {
        Date date = new Date(time);

        return sSdfMedium.format(date);
    }

    public static Long chimpadeedooDateToEpochTime(String date) {
        Long result = null;
        // Null input skips parsing and returns null, the same result as an unparseable string.
        if (date != null) {
            try {
                Date d = sSdfChimpadeedoo.parse(date);
                result = d.getTime();
            } catch (ParseException e) {
                Log.e(TAG, "Couldn't parse date.", e);
            }
        }

        return result;
    }

    public static Long chimpadeedooShortDateToEpochTime(String date) {
        Long result = null;
        if (date != null) {
            try {
                Date d = sSdfChimpadeedooShort.parse(date);
                result = d.getTime();
            } catch (ParseException e) {
                Log.e(TAG, "Couldn't parse date.", e);
            }
        }

        return result;
    }

    public static Calendar webDefaultToCalendar(String date) {
        Calendar result = null;
        try {
            Date d = sSdfWebDefault.parse(date);
            // The Calendar is created only after a successful parse, so a failure returns null.
            result = Calendar.getInstance();
            result.setTime(d);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date.", e);
        }

        return result;
    }

    public static String yearMonthDayToWebDefault(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // month is Calendar's zero-based month, so 0 prints as 01. The time fields keep the
        // current time but are not printed.
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        return sSdfWebDefault.format(c.getTime());
    }

    public static String commaCombine(List<String> list) {
        return combine(list, ", ");
    }

    public static String spaceCombine(List<String> list) {
        return combine(list, " ");
    }

    /**
     * Puts the delimiter only between items: ["a","b","c"] with ", " gives "a, b, c". A single
     * item is returned as is, and an empty list gives an empty string.
     */
    public static String combine(List<String> list, String delimiter) {
        String result;
        if (list.size() == 0) {
            result = "";
        } else if (list.size() == 1) {
            result = list.get(0);
        } else {
            result = "";
            for (int i = 0; i < list.size(); i++) {
                if (i < list.size() - 1) {
                    result += list.get(i) + delimiter;
                } else {
                    result += list.get(i);
                }
            }
        }

        return result;
    }

}
