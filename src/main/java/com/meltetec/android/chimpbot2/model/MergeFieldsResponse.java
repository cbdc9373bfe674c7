/*
 * Wraps one page of merge fields for a list, as returned by getMergeFields, together with the list
 * id and the server's item total.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MergeFieldsResponse implements Serializable {
    @SerializedName("merge_fields")
    private List<MergeField> mMergeFields = new ArrayList<MergeField>();

    @SerializedName("list_id")
    private String mListId = "";

    /**
     * Total across all pages, not the size of mMergeFields; when it is larger, more pages can be
     * fetched by raising the offset passed to getMergeFields.
     */
    @SerializedName("total_items")
    private int mTotalItems;

    public List<MergeField> getMergeFields() {
        return mMergeFields;
    }

    public void setMergeFields(List<MergeField> mergeFields) {
        this.mMergeFields = mergeFields;
    }

    public String getListId() {
        return mListId;
    }

    public void setListId(String listId) {
        this.mListId = listId;
    }

    public int getTotalItems() {
        return mTotalItems;
    }

    public void setTotalItems(int totalItems) {
        this.mTotalItems = totalItems;
    }
}
