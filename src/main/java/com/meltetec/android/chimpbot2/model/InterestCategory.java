/*
 * Holds one interest category of a list as Gson reads it, with its title, sort position and raw
 * type string. The nested Type enum maps that string to a constant by a linear scan, and
 * getTypeEnum runs that scan on each call without caching.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one interest category. The raw type string is stored as it came and parsed back
 * with Type.fromServerValue.
 */
public class InterestCategory implements Serializable {
    @SerializedName("id")
    private String mId = "";

    @SerializedName("list_id")
    private String mListId = "";

    @SerializedName("title")
    private String mTitle = "";

    @SerializedName("display_order")
    private int mDisplayOrder;

    @SerializedName("type")
    private String mType = "";

    public String getId() {
        return mId;
    }

    public String getListId() {
        return mListId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public String getType() {
        return mType;
    }

    /**
     * Throws IllegalArgumentException for a type not listed in Type, as MergeField does.
     */
    public Type getTypeEnum() {
        return Type.fromServerValue(mType);
    }

    public static enum Type {
        CHECKBOXES("checkboxes"),
        DROPDOWN("dropdown"),
        RADIO("radio"),
        HIDDEN("hidden");

        /**
         * The exact type string as it appears in the JSON.
         */
        private String mServerValue;

        Type(String serverValue) {
            mServerValue = serverValue;
        }

        public static Type fromServerValue(String serverValue) {
            for (Type type : Type.values()) {
                // The constant's value is the receiver, so a null argument never matches and ends
                // in the exception rather than a NullPointerException; matching is case-sensitive,
                // so "Radio" throws too.
                if (type.getServerValue().equals(serverValue)) {
                    return type;
                }
            }
            throw new IllegalArgumentException();
        }

        public String getServerValue() {
            return mServerValue;
        }
    }
}
