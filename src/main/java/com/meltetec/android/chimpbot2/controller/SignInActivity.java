/*
 * Sign-in variant of the shared auth activity: it supplies its own launch intent, up navigation
 * that rebuilds the parent task stack, and the hooks that check for and start SignInIntentService
 * with the authorization code.
 */
package com.meltetec.android.chimpbot2.controller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

/**
 * Activity for signing in.
 */
public class SignInActivity extends AuthActivity {

    public static Intent newIntent(
            Context context, String redirectUri, String clientId, String clientSecret,
            boolean multipleAccounts) {
        // Passes SignInActivity.class so the shared builder targets this subclass rather than the
        // base activity.
        return AuthActivity.newIntent(context, SignInActivity.class, redirectUri, clientId,
                clientSecret, multipleAccounts);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(upIntent)
                .startActivities();

        return false;
    }

    @Override
    protected boolean isAuthIntentServiceRunning() {
        // Compares the fully qualified class name against each running service the activity
        // manager reports.
        return ServiceUtils.isRunning(this, SignInIntentService.class.getName());
    }

    @Override
    protected void startAuthIntentService(String code) {
        Intent intent = SignInIntentService.newIntent(this, mRedirectUri, mClientId, mClientSecret,
                mMultipleAccounts, code);
        startService(intent);
    }
}
