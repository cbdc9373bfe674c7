/*
 * Gson-mapped, serializable Mailchimp interests response holding the interests list and the
 * server's total item count.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mailchimp interests response.
 */
public class InterestsResponse implements Serializable {
    /**
     * Starts as an empty list so a response without an interests key yields no interests instead
     * of null.
     */
    @SerializedName("interests")
    private List<Interest> mInterests = new ArrayList<>();

    @SerializedName("total_items")
    private int mTotalItems;

    public List<Interest> getInterests() {
        return mInterests;
    }

    public void setInterests(List<Interest> interests) {
        mInterests = interests;
    }

    public int getTotalItems() {
        return mTotalItems;
    }

    public void setTotalItems(int totalItems) {
        mTotalItems = totalItems;
    }
}
