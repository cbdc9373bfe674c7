/*
 * Removes login accounts from the content provider and reports the outcome by broadcast. When the
 * SignOutData flag says all, one delete clears the whole login account table; otherwise each API
 * key hash becomes a delete operation and the set is applied as a single batch. After a successful
 * batch it records one analytics event per hash and broadcasts the hashes that were removed.
 */
package com.meltetec.android.chimpbot2.controller;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class SignOutIntentService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(SignOutIntentService.class);

    private static final String EXTRA_SIGN_OUT_RESULT =
            "SignOutIntentService.SignOutResult";

    public static Intent newIntent(Context context, SignOutData signOutData) {
        Intent intent = new Intent(context, SignOutIntentService.class);
        intent.putExtra(EXTRA_SIGN_OUT_RESULT, signOutData);
        return intent;
    }

    public SignOutIntentService() {
        super(TAG);
        // Redelivery makes a sign-out interrupted by process death run again once the service
        // restarts.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SignOutData data = (SignOutData) intent.getSerializableExtra(EXTRA_SIGN_OUT_RESULT);
        if (data.isAll()) {
            // Delete everything.
            Uri uri = ChimpBotContract.LoginAccountTable.buildContentUri();
            // A null selection deletes every row the table URI covers.
            getContentResolver().delete(uri, null, null);

            // Broadcast.
            Intent responseIntent = ChimpBotBroadcastHelper.newSignOutAllIntent();
            // This path uses Context.sendBroadcast, while the per-hash path uses
            // LocalBroadcastManager.
            sendBroadcast(responseIntent);
        } else {
            Set<String> hashes = data.getApikeyhashes();

            // Remove login account data via a batch content provider operation.
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            for (String hash : hashes) {
                Uri uri = ChimpBotContract.LoginAccountTable.buildApikeyhashUri(hash);
                // An empty hash set yields an empty batch, no analytics events and a broadcast of
                // the empty set.
                batch.add(ContentProviderOperation.newDelete(uri).build());
            }

            try {
                getContentResolver().applyBatch(ChimpBotContract.CONTENT_AUTHORITY, batch);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Error signing out of accounts", e);

                // On failure the broadcast carries an empty set with the flag true, and both the
                // analytics events and the normal broadcast are skipped.
                Intent errorIntent = ChimpBotBroadcastHelper.newSignOutIntent(
                        Collections.<String>emptySet(), true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                return;
            }

            // Log each disconnected account with Answers.
            for (String hash : hashes) {
                // The hash is not attached; each event only counts one disconnected account.
                Answers.getInstance().logCustom(new CustomEvent("Disconnected Account"));
            }

            // Broadcast the list of hashes signed out of.
            Intent responseIntent = ChimpBotBroadcastHelper.newSignOutIntent(hashes, false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
        }
    }
}
