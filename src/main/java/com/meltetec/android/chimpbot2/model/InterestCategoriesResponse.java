/*
 * Gson-mapped, serializable page of Mailchimp interest categories for one list, carrying the list
 * id, the categories and the total item count.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mailchimp interest categories response.
 */
public class InterestCategoriesResponse implements Serializable {
    /**
     * Because Gson runs the default constructor, a response without list_id or categories keeps an
     * empty id and an empty list instead of null.
     */
    @SerializedName("list_id")
    private String mListId="";

    @SerializedName("categories")
    private List<InterestCategory> mInterestCategories = new ArrayList<>();

    /**
     * The count reported by the server, kept apart from the size of the categories list.
     */
    @SerializedName("total_items")
    private int mTotalItems;

    public String getListId() {
        return mListId;
    }

    public void setListId(String listId) {
        mListId = listId;
    }

    public List<InterestCategory> getInterestCategories() {
        return mInterestCategories;
    }

    public void setInterestCategories(List<InterestCategory> interestCategories) {
        mInterestCategories = interestCategories;
    }

    public int getTotalItems() {
        return mTotalItems;
    }

    public void setTotalItems(int totalItems) {
        mTotalItems = totalItems;
    }
}
