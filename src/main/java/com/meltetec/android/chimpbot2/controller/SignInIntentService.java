/*
 * Sign-in variant of the shared auth service: it turns each LoginAccount into an insert operation,
 * reports failures by logging and sending a local sign-in error broadcast, and announces
 * completion with a sign-in complete broadcast.
 */
package com.meltetec.android.chimpbot2.controller;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.meltetec.android.chimpbot2.model.LoginAccount;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotOperationHelper;

public class SignInIntentService extends AuthIntentService {
    private static final String TAG = LogUtils.makeLogTag(SignInIntentService.class);

    /**
     * Protected, so callers are this package or subclasses; SignInActivity uses it to start the
     * service with the authorization code.
     */
    protected static Intent newIntent(
            Context context, String redirectUri, String clientId, String clientSecret,
            boolean multipleAccounts, String code) {
        return AuthIntentService.newIntent(context, SignInIntentService.class, redirectUri,
                clientId, clientSecret, multipleAccounts, code);
    }

    public SignInIntentService() {
        super(TAG);
    }

    @Override
    protected void onError(Exception e) {
        Log.e(TAG, "Error signing in", e);

        Intent intent = ChimpBotBroadcastHelper.newSignInErrorIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected ContentProviderOperation createLoginAccountOperation(LoginAccount loginAccount) {
        return ChimpBotOperationHelper.newInsertForLoginAccount(loginAccount);
    }

    @Override
    protected void onSuccess(int operationsCount) {
        Intent intent = ChimpBotBroadcastHelper.newSignInCompleteIntent();
        // Sent through Context.sendBroadcast, so receivers registered only with
        // LocalBroadcastManager, as on the error path, do not get it.
        sendBroadcast(intent);
    }
}
