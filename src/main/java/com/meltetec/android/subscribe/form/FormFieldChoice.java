package com.meltetec.android.subscribe.form;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One choice of a multiple-choice field: an interest (id and name) or a merge field option (the
 * same text as id and value). Stored as JSON in form_field_choices. A placeholder choice has only
 * a value, and its id stays null.
 */
public class FormFieldChoice implements Serializable {
    @SerializedName("id")
    private String mId;

    @SerializedName("value")
    private String mValue;

    @SerializedName("display_order")
    private int mDisplayOrder;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }
}
