/*
 * Holds one interest as Gson reads it: its id, name, sort position, and the ids of its category
 * and list. A string whose key is absent stays empty, and the order stays 0.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one interest (a choice of an interest category).
 */
public class Interest implements Serializable {
    @SerializedName("id")
    private String mId = "";

    @SerializedName("name")
    private String mName = "";

    @SerializedName("display_order")
    private int mDisplayOrder;

    /**
     * Matches the id of the InterestCategory this interest belongs to.
     */
    @SerializedName("category_id")
    private String mCategoryId = "";

    @SerializedName("list_id")
    private String mListId = "";

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getListId() {
        return mListId;
    }
}
