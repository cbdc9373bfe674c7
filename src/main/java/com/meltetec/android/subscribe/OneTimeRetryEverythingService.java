/*
 * IntentService that resubmits every member stored with FAILED status each time it handles an
 * intent. It queries the member table for FAILED rows and, for each one, finds the member's form
 * in the form table to get its list instance id. It then parses the stored merge-field and
 * interest JSON into string maps with Gson and passes everything to DataManager.retryAddMember.
 * The intent itself carries no data, and intent redelivery is on, so the system delivers it again
 * if the process dies before handling finishes.
 */
package com.meltetec.android.subscribe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberStatus;

import java.lang.reflect.Type;
import java.util.Map;

public class OneTimeRetryEverythingService extends IntentService {

    private final static String TAG = LogUtils.makeLogTag(OneTimeRetryEverythingService.class);

    /**
     * Explicit intent with no extras, because onHandleIntent never reads the intent.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, OneTimeRetryEverythingService.class);
        return intent;
    }

    public OneTimeRetryEverythingService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One DataManager and one Gson are created per handled intent and reused for every FAILED
        // row.
        DataManager dataManager = new DataManager(this);
        Gson gson = new Gson();

        String[] selectionArgs = {SubscriberStatus.FAILED.toString()};
        Cursor cursor = getContentResolver().query(
                SubscribeDataContract.MemberTable.CONTENT_URI,
                SubscribersQuery.PROJECTION,
                SubscribersQuery.SELECTION,
                selectionArgs,
                null);
        // moveToFirst is false for an empty result, which skips straight to closing. The loop runs
        // getCount times and advances only at the end of a successful iteration.
        if (cursor != null && cursor.moveToFirst()) {
            for(int i = 0; i < cursor.getCount(); i++) {
                String formId = cursor.getString(SubscribersQuery.MEMBER_FORM_ID);
                String[] listInstanceSelectionArgs = {formId};
                Cursor listInstanceCursor = getContentResolver().query(
                        SubscribeDataContract.FormTable.CONTENT_URI,
                        ListInstanceQuery.PROJECTION,
                        ListInstanceQuery.SELECTION,
                        listInstanceSelectionArgs,
                        null);
                // Only the first matching form row is used. If a member's form has no row, the
                // whole run stops, both cursors are closed and any remaining FAILED members are
                // not retried in this pass.
                if (listInstanceCursor != null && listInstanceCursor.moveToFirst()) {
                    final String listInstanceId = listInstanceCursor.getString(ListInstanceQuery.LIST_INSTANCE_ID);
                    listInstanceCursor.close();
                    final String memberId = cursor.getString(SubscribersQuery.ID);
                    String mergeFieldMapStr = cursor.getString(SubscribersQuery.MERGE_FIELDS_MAP);
                    String interestCategoriesStr = cursor.getString(SubscribersQuery.INTEREST_CATEGORIES_MAP);
                    // The anonymous TypeToken subclass keeps the generic type Map<String, String>,
                    // so Gson builds string-to-string maps instead of raw maps. Both columns share
                    // this type.
                    Type type = new TypeToken<Map<String, String>>(){}.getType();
                    final Map<String, String> mergeFieldsValuesMap = gson.fromJson(mergeFieldMapStr, type);
                    final Map<String, String> interestsValuesMap = gson.fromJson(interestCategoriesStr, type);

                    dataManager.retryAddMember(listInstanceId, formId, memberId, mergeFieldsValuesMap, interestsValuesMap);
                    // The only place the outer cursor advances; the failure branch returns
                    // instead.
                    cursor.moveToNext();
                } else {
                    Log.d(TAG, "something terrible happend");
                    if (listInstanceCursor != null) {
                        listInstanceCursor.close();
                    }
                    cursor.close();
                    return;
                }
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The index constants must follow PROJECTION order, so reordering the columns means
     * renumbering them; for example, member_form_id is column 3.
     */
    private interface SubscribersQuery {
        String SELECTION = "member_status=?";
        String[] PROJECTION = {
                "member_id",
                "member_merge_fields_map",
                "member_interest_categories_map",
                "member_form_id"
        };

        int ID = 0;
        int MERGE_FIELDS_MAP = 1;
        int INTEREST_CATEGORIES_MAP = 2;
        int MEMBER_FORM_ID = 3;
    }

    /**
     * Looks up a form by id and reads only its list instance id, at column 0.
     */
    private interface ListInstanceQuery {
        String SELECTION = "form_id=?";
        String[] PROJECTION = {
                "form_list_instance_id"
        };

        int LIST_INSTANCE_ID = 0;
    }
}
