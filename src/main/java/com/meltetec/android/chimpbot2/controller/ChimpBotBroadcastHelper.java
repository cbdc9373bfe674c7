/*
 * Builds the Intents for the app's auth broadcasts: each factory sets an action, and only the
 * connect-count and sign-out Intents carry extras. Whether an Intent is delivered locally or
 * app-wide is left to the sender.
 */
package com.meltetec.android.chimpbot2.controller;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Set;

public class ChimpBotBroadcastHelper {

    // Sign in broadcasts
    public static final String ACTION_SIGN_IN_COMPLETE =
            "com.meltetec.android.chimpbot2.sign_in_complete";
    /**
     * AuthActivity receives both error actions through LocalBroadcastManager and both complete
     * actions through context-registered receivers, so senders must use the matching mechanism.
     */
    public static final String ACTION_SIGN_IN_ERROR =
            "com.meltetec.android.chimpbot2.sign_in_error";

    // Signed in / not signed in broadcasts
    public static final String ACTION_SIGNED_IN = "com.meltetec.android.chimpbot2.signed_in";
    public static final String ACTION_NOT_SIGNED_IN =
            "com.meltetec.android.chimpbot2.not_signed_in";

    // Connect broadcasts
    public static final String ACTION_CONNECT_COMPLETE =
            "com.meltetec.android.chimpbot2.connect_complete";
    public static final String ACTION_CONNECT_ERROR =
            "com.meltetec.android.chimpbot2.connect_error";
    /**
     * Int extra with the number of accounts stored, set by newConnectCompleteIntent.
     */
    public static final String EXTRA_COUNT = "ChimpBotBroadcastHelper.Count";

    // Sign out broadcasts
    public static final String ACTION_SIGN_OUT = "com.meltetec.android.chimpbot2.sign_out";
    public static final String ACTION_SIGN_OUT_ALL = "com.meltetec.android.chimpbot2.sign_out_all";
    public static final String EXTRA_APIKEYHASHES = "ChimpBotBroadcastHelper.Apikeyhashes";
    public static final String EXTRA_ERROR = "ChimpBotBroadcastHelper.Error";

    public static Intent newSignInCompleteIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_SIGN_IN_COMPLETE);

        return i;
    }

    public static Intent newSignInErrorIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_SIGN_IN_ERROR);

        return i;
    }

    public static Intent newSignedInIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_SIGNED_IN);

        return i;
    }

    public static Intent newNotSignedInIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_NOT_SIGNED_IN);

        return i;
    }

    /**
     * The count is not checked, so zero or negative values pass through.
     */
    public static Intent newConnectCompleteIntent(int count) {
        Intent i = new Intent();
        i.setAction(ACTION_CONNECT_COMPLETE);
        i.putExtra(EXTRA_COUNT, count);

        return i;
    }

    public static Intent newConnectErrorIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_CONNECT_ERROR);

        return i;
    }

    /**
     * The set is copied into an ArrayList because Intent extras hold lists, not sets, so the list
     * follows the set's iteration order; a null set throws NullPointerException.
     */
    public static Intent newSignOutIntent(Set<String> apikeyhashes, boolean error) {
        Intent i = new Intent();
        i.setAction(ACTION_SIGN_OUT);
        i.putStringArrayListExtra(EXTRA_APIKEYHASHES, new ArrayList<>(apikeyhashes));
        i.putExtra(EXTRA_ERROR, error);

        return i;
    }

    public static Intent newSignOutAllIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_SIGN_OUT_ALL);

        return i;
    }
}
