/*
 * Rebuilds the stored list instances for the current key hash on the IntentService worker thread.
 * It deletes existing list instance and list total rows matching that hash, asks DataManager to
 * refresh, then sends a local completion broadcast.
 */
package com.meltetec.android.subscribe.main;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;

public class RefreshListInstancesIntentService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(RefreshListInstancesIntentService.class);

    public static Intent newIntent(Context context) {
        return new Intent(context, RefreshListInstancesIntentService.class);
    }

    public RefreshListInstancesIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DataManager dataManager = new DataManager(this);
        String apikeyhash = dataManager.getApikeyhash();
        String[] selectionArgs = new String[] { apikeyhash };
        String selection = "apikeyhash=?";
        // Deleting first stops earlier rows for this hash from remaining alongside whatever
        // refreshListInstances stores.
        getContentResolver().delete(SubscribeDataContract.ListInstanceTable.CONTENT_URI, selection, selectionArgs);
        getContentResolver().delete(SubscribeDataContract.ListTotalItemsTable.CONTENT_URI, selection, selectionArgs);

        dataManager.refreshListInstances();

        // Sent once refreshListInstances returns.
        Intent i = SubscribeBroadcastHelper.newRefreshListInstancesCompleteIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
