/*
 * Decides whether anyone is signed in by counting rows in the login account table through the
 * content resolver, then sends one local broadcast: signed in when at least one row exists, not
 * signed in otherwise. Work runs on the IntentService worker thread, one intent at a time.
 */
package com.meltetec.android.chimpbot2.controller;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;

/**
 * Kicks off sign in by broadcasting whether the user is signed in or not.
 */
public class SignInInitIntentService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(SignInInitIntentService.class);

    private static final String EXTRA_REDIRECT_URI =
            "SignInInitIntentService.RedirectUri";
    private static final String EXTRA_CLIENT_ID =
            "SignInInitIntentService.ClientId";
    private static final String EXTRA_CLIENT_SECRET =
            "SignInInitIntentService.ClientSecret";
    private static final String EXTRA_MULTIPLE_ACCOUNTS =
            "SignInInitIntentService.MultipleAccounts";

    public static Intent newIntent(
            Context context, String redirectUri, String clientId, String clientSecret,
            boolean multipleAccounts) {
        Intent intent = new Intent(context, SignInInitIntentService.class);
        intent.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_CLIENT_SECRET, clientSecret);
        intent.putExtra(EXTRA_MULTIPLE_ACCOUNTS, multipleAccounts);
        return intent;
    }

    public SignInInitIntentService() {
        super(TAG);
        // Requests redelivery so that if the process is killed before onHandleIntent returns, the
        // intent is delivered again and the broadcast still goes out.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (hasLoginAccounts()) {
            Intent broadcastIntent = ChimpBotBroadcastHelper.newSignedInIntent();
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else {
            Intent broadcastIntent = ChimpBotBroadcastHelper.newNotSignedInIntent();
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    public boolean hasLoginAccounts() {
        final Uri contentUri = ChimpBotContract.LoginAccountTable.buildContentUri();
        // Null projection and selection query every column of every row; only the row count is
        // used.
        final Cursor c = getContentResolver().query(contentUri, null, null, null, null);
        // A provider that returns no cursor counts as having no accounts, so a not-signed-in
        // broadcast follows.
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }
}
