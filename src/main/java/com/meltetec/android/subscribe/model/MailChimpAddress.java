package com.meltetec.android.subscribe.model;

import com.google.gson.annotations.SerializedName;

/**
 * The address object MailChimp takes as the value of an address merge field. Gson writes it into
 * a member request's merge_fields.
 */
public class MailChimpAddress {
    @SerializedName("addr1")
    private String mAddr1;

    @SerializedName("addr2")
    private String mAddr2;

    @SerializedName("city")
    private String mCity;

    @SerializedName("state")
    private String mState;

    @SerializedName("zip")
    private String mZip;

    @SerializedName("country")
    private String mCountry;

    public MailChimpAddress(Address address) {
        mAddr1 = address.getLine1();
        mAddr2 = address.getLine2();
        mCity = address.getCity();
        mState = address.getState();
        mZip = address.getZipCode();
        mCountry = address.getCountry();
    }
}
