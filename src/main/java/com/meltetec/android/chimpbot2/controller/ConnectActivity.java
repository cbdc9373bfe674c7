/*
 * Concrete auth screen that exchanges the code through ConnectIntentService and finishes when up
 * is pressed.
 */
package com.meltetec.android.chimpbot2.controller;

import android.content.Context;
import android.content.Intent;

public class ConnectActivity extends AuthActivity {

    public static Intent newIntent(Context context, String redirectUri, String clientId,
                                   String clientSecret, boolean multipleAccounts) {
        return AuthActivity.newIntent(context, ConnectActivity.class, redirectUri, clientId,
                clientSecret, multipleAccounts);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the screen instead of going to a parent activity.
        finish();
        return true;
    }

    @Override
    protected boolean isAuthIntentServiceRunning() {
        // The running state is checked by the service's class name.
        return ServiceUtils.isRunning(this, ConnectIntentService.class.getName());
    }

    @Override
    protected void startAuthIntentService(String code) {
        // Forwards the configuration read in onCreate together with the code just caught.
        Intent i = ConnectIntentService.newIntent(this, mRedirectUri, mClientId, mClientSecret,
                mMultipleAccounts, code);
        startService(i);
    }
}
