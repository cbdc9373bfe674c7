package com.meltetec.android.subscribe.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A birthday with no year, stored as JSON in member maps and default values.
 */
public class Birthday {
    /**
     * 1 for January to 12 for December.
     */
    @SerializedName("month")
    private int mMonth;

    @SerializedName("day")
    private int mDay;

    public Birthday(int month, int day) {
        mMonth = month;
        mDay = day;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    /**
     * The merge value MailChimp takes for a birthday field, "MM/DD": March 5 gives "03/05".
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%02d/%02d", mMonth, mDay);
    }
}
