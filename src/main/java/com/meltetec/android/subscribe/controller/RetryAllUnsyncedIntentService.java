/*
 * Looks up the members of one form whose status is FAILED and hands each one to
 * DataManager.retryAddMember. Each member's stored merge-field JSON and interest JSON are first
 * decoded into string maps, and the list instance id from the start intent is passed along.
 * Callers build the start intent with newIntent, and onHandleIntent reads both extras back on the
 * service's worker thread. sIsRunning is set in onCreate and cleared in onDestroy, so isRunning
 * reports whether a service instance currently exists.
 */
package com.meltetec.android.subscribe.controller;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberStatus;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Resubmits every FAILED member of one form, whatever its error, when the user asks for it from
 * the subscribers screen. Progress goes out after each member and completion once at the end,
 * which closes that screen's progress dialog.
 */
public class RetryAllUnsyncedIntentService extends IntentService {
    /**
     * Log tag, also given to IntentService as the name of its worker thread.
     */
    private static final String TAG = LogUtils.makeLogTag(RetryAllUnsyncedIntentService.class);

    /**
     * Keys of the two extras that newIntent writes and onHandleIntent reads back.
     */
    private static final String EXTRA_FORM_ID = "RetryAllUnsyncedIntentService.FormId";
    private static final String EXTRA_LIST_INSTANCE_ID =
            "RetryAllUnsyncedIntentService.ListInstanceId";

    /**
     * True from onCreate until onDestroy. An IntentService stops itself once its queued intents
     * are handled, so the flag drops after the last run.
     */
    private static boolean sIsRunning;

    /**
     * Index constants below must match the order of PROJECTION; each getString call in the loop
     * reads by these indexes.
     */
    private interface SubscribersQuery {
        String[] PROJECTION = {
                "member_id",
                "member_merge_fields_map",
                "member_interest_categories_map"
        };

        int ID = 0;
        int MERGE_FIELDS_MAP = 1;
        int INTEREST_CATEGORIES_MAP = 2;

        /**
         * Selection arguments go in this order: form id, then status.
         */
        String SELECTION = "member_form_id=? AND member_status=?";
    }

    /**
     * formId selects which members are retried, and listInstanceId is passed through unchanged to
     * every retry.
     */
    public static Intent newIntent(Context context, String formId, String listInstanceId) {
        Intent intent = new Intent(context, RetryAllUnsyncedIntentService.class);
        intent.putExtra(EXTRA_FORM_ID, formId);
        intent.putExtra(EXTRA_LIST_INSTANCE_ID, listInstanceId);
        return intent;
    }

    public RetryAllUnsyncedIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Static, so a recreated subscribers screen can tell that a run is still going.
        sIsRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sIsRunning = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String formId = intent.getStringExtra(EXTRA_FORM_ID);
        String listInstanceId = intent.getStringExtra(EXTRA_LIST_INSTANCE_ID);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        DataManager dataManager = new DataManager(this);
        Gson gson = new Gson();
        Type valuesMapType = new TypeToken<Map<String, String>>(){}.getType();

        // The status is matched by the enum's toString text, so only rows whose member_status
        // holds exactly that text are selected.
        String[] selectionArgs = {formId, SubscriberStatus.FAILED.toString()};
        // No sort order is given, so members are retried in whatever order the provider returns
        // them.
        Cursor c = getContentResolver().query(SubscribeDataContract.MemberTable.CONTENT_URI,
                SubscribersQuery.PROJECTION, SubscribersQuery.SELECTION, selectionArgs, null);
        // A null cursor skips the loop entirely, but the completion broadcast below still goes
        // out.
        if (c != null) {
            try {
                // moveToPosition returns false past the last row, which ends the loop; with 2
                // rows, progress goes out as 1 and 2, and i = 2 stops it.
                for (int i = 0; c.moveToPosition(i); i++) {
                    // Sent before the retry, so the number counts the member now being handled,
                    // starting at 1.
                    broadcastManager.sendBroadcast(
                            SubscribeBroadcastHelper.newRetryAllUnsyncedProgressIntent(i + 1));

                    // Both columns are expected to hold JSON objects of string to string; Gson
                    // returns null for a null string, so a missing column gives a null map.
                    Map<String, String> mergeFieldsValuesMap =
                            gson.fromJson(c.getString(SubscribersQuery.MERGE_FIELDS_MAP), valuesMapType);
                    Map<String, String> interestsValuesMap = gson.fromJson(
                            c.getString(SubscribersQuery.INTEREST_CATEGORIES_MAP), valuesMapType);

                    // Retries run one after another on the worker thread, each finishing its call
                    // before the next row is read.
                    dataManager.retryAddMember(listInstanceId, formId,
                            c.getString(SubscribersQuery.ID), mergeFieldsValuesMap, interestsValuesMap);
                }
            } finally {
                // Closed in finally so the cursor is released even if decoding or a retry throws.
                c.close();
            }
        }

        // Always sent, even with no member to retry, since the dialog waits for it.
        broadcastManager.sendBroadcast(SubscribeBroadcastHelper.newRetryAllUnsyncedCompleteIntent());
    }

    /**
     * Reads the flag written by onCreate and onDestroy, with no other synchronisation.
     */
    public static boolean isRunning() {
        return sIsRunning;
    }
}
