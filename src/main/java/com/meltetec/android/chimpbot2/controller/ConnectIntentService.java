/*
 * Connect variant of the auth service: success is broadcast app-wide with the account count,
 * errors are logged and broadcast locally, and each account becomes an insert operation.
 */
package com.meltetec.android.chimpbot2.controller;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.meltetec.android.chimpbot2.model.LoginAccount;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotOperationHelper;

public class ConnectIntentService extends AuthIntentService {

    private static final String TAG = LogUtils.makeLogTag(ConnectIntentService.class);

    protected static Intent newIntent(Context context, String redirectUri, String clientId, String clientSecret, boolean multipleAccounts, String code) {
        return AuthIntentService.newIntent(context, ConnectIntentService.class, redirectUri,
                clientId, clientSecret, multipleAccounts, code);
    }

    public ConnectIntentService() {
        // The tag also names the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onSuccess(int count) {
        Intent connectCompleteIntent = ChimpBotBroadcastHelper.newConnectCompleteIntent(count);
        // Limiting the global broadcast to this app's package keeps it inside the app and still
        // reaches AuthActivity's context-registered receiver.
        connectCompleteIntent.setPackage(getPackageName());
        sendBroadcast(connectCompleteIntent);
    }

    @Override
    protected void onError(Exception exception) {
        Log.e(TAG, "Error connecting account", exception);
        Intent connectErrorIntent = ChimpBotBroadcastHelper.newConnectErrorIntent();
        // Sent locally because AuthActivity registers its connect-error receiver with
        // LocalBroadcastManager; a global send would not reach it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(connectErrorIntent);
    }

    @Override
    protected ContentProviderOperation createLoginAccountOperation(LoginAccount loginAccount) {
        // The provider replaces the row of an account already stored, and stores a new one.
        return ChimpBotOperationHelper.newInsertForLoginAccount(loginAccount);
    }
}
