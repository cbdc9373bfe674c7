/*
 * Holds the account details Gson reads from the API root: ids, names, last login and subscriber
 * count at the top level, and the postal contact in the nested Contact. Each field starts with a
 * default: empty strings, zero, and a new Contact. Gson keeps that default when the JSON lacks the
 * key, so the getters return a value rather than null for a missing key.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of the API root (GET /3.0/). ChimpBotOperationHelper copies every field into its own
 * account_details_* column of login_account.
 */
public class AccountDetailsResponse implements Serializable {
    @SerializedName("account_id")
    private String mAccountId = "";

    @SerializedName("account_name")
    private String mAccountName = "";

    @SerializedName("last_login")
    private String mLastLogin = "";

    /**
     * A primitive, so it reads 0 when total_subscribers is absent.
     */
    @SerializedName("total_subscribers")
    private int mTotalSubscribers;

    /**
     * Must stay non-null, as ChimpBotOperationHelper reads getContact() without a check.
     */
    @SerializedName("contact")
    private Contact mContact = new Contact();

    public String getAccountId() {
        return mAccountId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getLastLogin() {
        return mLastLogin;
    }

    public int getTotalSubscribers() {
        return mTotalSubscribers;
    }

    /**
     * Returns the held instance itself, so any change a caller makes to it changes this response
     * too.
     */
    public Contact getContact() {
        return mContact;
    }

    /**
     * The account's contact uses the keys addr1 and addr2, unlike the list contact in
     * ListInstance.
     */
    public static class Contact implements Serializable {
        /**
         * The same defaults apply here: a contact object that lacks, say, addr2 keeps the empty
         * string, and that is what the getter returns.
         */
        @SerializedName("company")
        private String mCompany = "";

        @SerializedName("addr1")
        private String mAddress1 = "";

        @SerializedName("addr2")
        private String mAddress2 = "";

        @SerializedName("city")
        private String mCity = "";

        @SerializedName("state")
        private String mState = "";

        @SerializedName("zip")
        private String mZip = "";

        @SerializedName("country")
        private String mCountry = "";

        public String getCompany() {
            return mCompany;
        }

        public String getAddress1() {
            return mAddress1;
        }

        public String getAddress2() {
            return mAddress2;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getZip() {
            return mZip;
        }

        public String getCountry() {
            return mCountry;
        }
    }
}
