package com.meltetec.android.subscribe.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A postal address as the form fields store it, as JSON in member maps and default values. Every
 * part is "" when unset, never null; country is the display name from R.array.countries_array.
 */
public class Address {
    @SerializedName("line1")
    private String mLine1 = "";

    @SerializedName("line2")
    private String mLine2 = "";

    @SerializedName("city")
    private String mCity = "";

    @SerializedName("state")
    private String mState = "";

    @SerializedName("zip_code")
    private String mZipCode = "";

    @SerializedName("country")
    private String mCountry = "";

    public Address() {

    }

    public Address(String line1, String line2, String city, String state, String zipCode,
            String country) {
        mLine1 = line1;
        mLine2 = line2;
        mCity = city;
        mState = state;
        mZipCode = zipCode;
        mCountry = country;
    }

    public String getLine1() {
        return mLine1;
    }

    public void setLine1(String line1) {
        mLine1 = line1;
    }

    public String getLine2() {
        return mLine2;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public String getCountry() {
        return mCountry;
    }

    public boolean isEmpty() {
        return toString().isEmpty();
    }

    /**
     * One line of the parts that are set, joined with ", ": "" for an empty address.
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {mLine1, mLine2, mCity, mState, mZipCode, mCountry}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join(", ", parts);
    }
}
