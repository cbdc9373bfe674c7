package com.meltetec.chimpadeedoo.model;

import com.google.gson.annotations.SerializedName;
import com.meltetec.api.MergeField;
import com.meltetec.chimpadeedoo.Database;

import java.util.Date;
import java.util.List;

/**
 * One sign-up kept by the legacy app, stored as JSON in the subscriptions table. Its JSON keys are
 * the Database.Cols.Subscriptions names.
 */
public class Subscription {
    /**
     * Stored by name in the subscription_status column.
     */
    public enum Status {PENDING, SUCCESS, FAILED}

    /**
     * The row's _id, set from the column when read.
     */
    public int id;

    @SerializedName(Database.Cols.Subscriptions.EMAIL)
    public String email;

    @SerializedName(Database.Cols.Subscriptions.MERGE_FIELDS)
    public List<MergeField> mergeFields;

    @SerializedName(Database.Cols.Subscriptions.LIST_ID)
    public String listId;

    @SerializedName(Database.Cols.Subscriptions.ERROR)
    public String error;

    public Status status;

    public Date createdAt;
}
