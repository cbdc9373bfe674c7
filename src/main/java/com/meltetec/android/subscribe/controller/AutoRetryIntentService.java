/*
 * Retries, in the background, every stored member whose status is FAILED and whose error column
 * equals a network-error JSON value, working form by form. onHandleIntent first checks that any
 * such member exists. It then queries each form's failed members, turns their JSON merge-field and
 * interest columns back into string maps, and hands them to DataManager.retryAddMemberAuto. A
 * local progress broadcast goes out for each member, a completion broadcast for each form that had
 * any, and the run time is saved to shared preferences at the end. The static running flag lets
 * AutoRetryServiceHelper skip starting a second run.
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
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.chimpadeedoo.R;

import java.lang.reflect.Type;
import java.util.Map;

public class AutoRetryIntentService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(AutoRetryIntentService.class);
    /**
     * True from onCreate until onDestroy; callers read it through isRunning() to avoid starting
     * the service while a run is alive.
     */
    private static boolean sIsRunning;

    /**
     * Set in onCreate; getNetworkErrorValue uses it, so that method must not be called before
     * onCreate.
     */
    private Gson mGson;

    /**
     * Each index constant must equal its column's position in PROJECTION, since values are read by
     * index.
     */
    private interface FormsQuery {
        String[] PROJECTION = {
                "form_id",
                "form_list_instance_id"
        };

        int FORM_ID = 0;
        int LIST_INSTANCE_ID = 1;
    }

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
         * Selection arguments go in this order: form id, status, then error.
         */
        String SELECTION = "member_form_id=? AND member_status=? AND member_error=?";
    }

    public AutoRetryIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sIsRunning = true;

        mGson = new Gson();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sIsRunning = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //only perform retry if there are actually members that need retrying...
        String membersSelection = "member_status=? AND member_error=?";
        String[] membersSelectionArgs = new String[] {  SubscriberStatus.FAILED.toString(),
                getNetworkErrorValue()};

        // Existence check only: every column is fetched but the cursor is closed right away; a
        // null cursor or no rows ends the run without touching the saved retry time.
        Cursor membersCursor = getContentResolver().query(SubscribeDataContract.MemberTable.CONTENT_URI,
                null,
                membersSelection,
                membersSelectionArgs,
                null);

        //bail if there are no members...
        if(membersCursor == null || !membersCursor.moveToFirst()) {
            //nothing to do...
            if(membersCursor != null) {
                membersCursor.close();
            }
            return;
        } else {
            membersCursor.close();
        }

        // No selection, so every form row is visited, including forms with no failed members.
        Cursor forms = getContentResolver().query(SubscribeDataContract.FormTable.CONTENT_URI, FormsQuery.PROJECTION, null, null, null);

        if(forms != null && forms.moveToFirst()) {
            while(!forms.isAfterLast()) {
                String formId = forms.getString(FormsQuery.FORM_ID);
                String listInstanceId = forms.getString(FormsQuery.LIST_INSTANCE_ID);

                DataManager dataManager = new DataManager(this);
                Gson gson = new Gson();
                String selection = SubscribersQuery.SELECTION;
                String[] selectionArgs = new String[]{formId, SubscriberStatus.FAILED.toString(), getNetworkErrorValue()};

                Cursor c = getContentResolver().query(SubscribeDataContract.MemberTable.CONTENT_URI, SubscribersQuery.PROJECTION, selection, selectionArgs, null);
                if(c != null && c.moveToFirst()) {
                    for(int i = 0; i < c.getCount(); i++) {

                        // The progress number counts members within the current form and restarts
                        // at 1 for each form; a form with 3 failed members sends 1, 2, 3 and then
                        // a completion broadcast.
                        Intent progressIntent = SubscribeBroadcastHelper.newRetryAllUnsyncedProgressIntent(i+1);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);


                        String subscriberId = c.getString(SubscribersQuery.ID);
                        String mergeFieldsMapValue = c.getString(SubscribersQuery.MERGE_FIELDS_MAP);
                        String interestCategoriesMapValue = c.getString(SubscribersQuery.INTEREST_CATEGORIES_MAP);

                        // The anonymous TypeToken subclass keeps the generic Map<String, String>
                        // type so Gson builds string maps.
                        Type valuesMapType = new TypeToken<Map<String, String>>(){}.getType();

                        Map<String, String> mergeFieldsValuesMap = gson.fromJson(mergeFieldsMapValue, valuesMapType);
                        Map<String, String> interestsValuesMap = gson.fromJson(interestCategoriesMapValue, valuesMapType);

                        dataManager.retryAddMemberAuto(listInstanceId, formId, subscriberId, mergeFieldsValuesMap, interestsValuesMap);

                        // The loop runs getCount times and advances here, so each row is read
                        // once.
                        c.moveToNext();
                    }

                    Intent completeIntent = SubscribeBroadcastHelper.newRetryAllUnsyncedCompleteIntent();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent);

                    c.close();
                } else if(c != null) {
                    c.close();
                }
                forms.moveToNext();
            }
            forms.close();

            // Reached only when the forms cursor had at least one row; with no forms the last
            // retry time is left as it was.
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this);
            sharedPreferencesHelper.setLastRetryAllTime(System.currentTimeMillis());
        } else if(forms != null) {
            forms.close();
        }
    }

    /**
     * Serializes an ErrorResponse whose only set field is the network error message. Both member
     * queries compare this text with the error column for exact equality, so any change to
     * ErrorResponse's Gson output or to the string resource stops matching rows stored with the
     * old text.
     */
    private String getNetworkErrorValue() {
        ErrorResponse errorResponse = new ErrorResponse();
        String networkErrorMessage = getString(R.string.network_error_message);
        errorResponse.setDetail(networkErrorMessage);
        return mGson.toJson(errorResponse);
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, AutoRetryIntentService.class);
        return intent;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }
}
