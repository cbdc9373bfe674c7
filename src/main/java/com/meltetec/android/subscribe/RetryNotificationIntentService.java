/*
 * IntentService, started from the retry notification, that opens the screen where members with
 * FAILED status can be dealt with. It collects the distinct form ids of FAILED members. With one
 * form, getActivityIntent builds a ManageSubscribersActivity intent for that form and its list
 * instance id. With several, it builds a MainActivity intent carrying all the ids. Either intent
 * is launched through a TaskStackBuilder whose parent stack belongs to the chosen activity. When
 * nothing is FAILED, a toast is posted through the Handler created in onCreate.
 */
package com.meltetec.android.subscribe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.android.subscribe.subscriber.ManageSubscribersActivity;
import com.meltetec.chimpadeedoo.R;

import java.util.HashMap;
import java.util.Map;

public class RetryNotificationIntentService extends IntentService {

    private final static String TAG = LogUtils.makeLogTag(RetryNotificationIntentService.class);

    /**
     * Created in onCreate, which runs on the main thread, so Runnables posted from
     * onHandleIntent's worker thread run on the main thread, where the Toast is shown.
     */
    private Handler mHandler;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, RetryNotificationIntentService.class);
        return intent;
    }

    public RetryNotificationIntentService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] selectionArgs = {SubscriberStatus.FAILED.toString()};
        Cursor cursor = getContentResolver().query(
                SubscribeDataContract.MemberTable.CONTENT_URI,
                SubscribersQuery.PROJECTION,
                SubscribersQuery.SELECTION,
                selectionArgs,
                null);
        // moveToFirst is false on an empty result, which leads to the "all synced" toast. A true
        // result guarantees that getUnsyncedForms returns at least one id.
        if (cursor != null && cursor.moveToFirst()) {
            String[] unsyncedForms = getUnsyncedForms(cursor);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Given at least one id, "<= 1" here means exactly one form. The test must match the
            // one in getActivityIntent so the parent stack fits the activity intent that is built.
            if (unsyncedForms.length <= 1) {
                // when there is only 1 form that needs syncing, we open ManageSubscribersActivity
                stackBuilder.addParentStack(ManageSubscribersActivity.class);
            } else {
                // when there is more than 1 form that needs syncing, we open MainActivity
                stackBuilder.addParentStack(MainActivity.class);
            }

            // Null only when the single form has no row in the form table; in that case nothing is
            // launched.
            Intent activityIntent = getActivityIntent(unsyncedForms);
            if (activityIntent == null) {
                Log.d(TAG, "something horrible happend, getActivityIntent should never be null");
            } else {
                stackBuilder.addNextIntent(activityIntent);

                // Launches the parent activities and the target together, so Back walks through
                // the parents instead of leaving the app.
                stackBuilder.startActivities();
            }
        } else {
            // tell user that all subscribers are synced using a toast
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RetryNotificationIntentService.this, R.string.all_subscribers_synced, Toast.LENGTH_LONG).show();
                }
            });
        }
        // Reached after both branches, so the cursor is closed whether it was empty or not. In the
        // non-empty branch, getUnsyncedForms has already moved it past the last row.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Expects the cursor on its first row and reads getCount rows, advancing after each one. The
     * HashMap removes duplicates, so form ids A, B, A give two entries, in unspecified order.
     */
    private String[] getUnsyncedForms(Cursor cursor) {
        Map<String, Boolean> formIdsMap = new HashMap<String, Boolean>();
        for(int i = 0; i < cursor.getCount(); i++) {
            String formId = cursor.getString(SubscribersQuery.FORM_ID);
            formIdsMap.put(formId, true);
            cursor.moveToNext();
        }

        // The array is sized to the map, so toArray fills it in place.
        String[] unsyncedForms = formIdsMap.keySet().toArray(new String[formIdsMap.size()]);
        return unsyncedForms;
    }

    private Intent getActivityIntent(String[] unsyncedForms) {
        Intent activityIntent = null;
        // Precondition: unsyncedForms holds at least one id, because element 0 is read without a
        // check. The caller guarantees this.
        if (unsyncedForms.length <= 1) {
            // open ManageSubscribersActivity
            String formId = unsyncedForms[0];
            String[] selectionArgs = {formId};
            Cursor cursor = getContentResolver().query(
                    SubscribeDataContract.FormTable.CONTENT_URI,
                    ListInstanceQuery.PROJECTION,
                    ListInstanceQuery.SELECTION,
                    selectionArgs,
                    null);
            // The first form row supplies the list instance id that ManageSubscribersActivity
            // needs along with the form id.
            if (cursor != null && cursor.moveToFirst()) {
                final String listInstanceId = cursor.getString(ListInstanceQuery.LIST_INSTANCE_ID);
                cursor.close();
                activityIntent = ManageSubscribersActivity.newIntent(this, formId, listInstanceId);
            } else {
                // No form row leaves activityIntent null, which the caller only logs.
                Log.d(TAG, "something terrible happend, there should be a list instance id matching the unsynced form");
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // open MainActivity
            activityIntent = MainActivity.newIntent(this, unsyncedForms);
        }
        return activityIntent;
    }

    /**
     * FORM_ID must match the column's position in PROJECTION.
     */
    private interface SubscribersQuery {
        String SELECTION = "member_status=?";
        String[] PROJECTION = {
                "member_form_id"
        };

        int FORM_ID = 0;
    }

    /**
     * Looks up one form by id; LIST_INSTANCE_ID indexes the only projected column.
     */
    private interface ListInstanceQuery {
        String SELECTION = "form_id=?";
        String[] PROJECTION = {
                "form_list_instance_id"
        };

        int LIST_INSTANCE_ID = 0;
    }
}
