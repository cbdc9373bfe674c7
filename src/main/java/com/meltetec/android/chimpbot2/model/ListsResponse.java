/*
 * Wraps a response holding several list records: Gson fills mListInstances from the lists array
 * and mTotalItems from total_items. The list starts empty, so iteration is safe when the key is
 * missing, and total_items is kept as given, never checked against the list's size.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListsResponse implements Serializable {

    @SerializedName("lists")
    private List<ListInstance> mListInstances = new ArrayList<>();

    @SerializedName("total_items")
    private int mTotalItems;

    public List<ListInstance> getListInstances() {
        return mListInstances;
    }

    public void setListInstances(List<ListInstance> listInstances) {
        mListInstances = listInstances;
    }

    public int getTotalItems() {
        return mTotalItems;
    }

    public void setTotalItems(int totalItems) {
        mTotalItems = totalItems;
    }
}
