/*
 * Handles the background half of sign-in: from an authorization code it gets one or more access
 * tokens and builds a login account for each token from the metadata and account-details calls. It
 * then stores all accounts in one content provider batch, logs analytics and reports the count.
 * The work runs in stages, and a failure at any stage calls onError and stops, so nothing is
 * written unless every web call succeeded. Subclasses supply the database operation for each
 * account and decide how success and errors are announced.
 */
package com.meltetec.android.chimpbot2.controller;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.chimpbot2.FiBaAuth;
import com.meltetec.android.chimpbot2.model.AccountDetailsResponse;
import com.meltetec.android.chimpbot2.model.LoginAccount;
import com.meltetec.android.chimpbot2.model.MetadataResponse;
import com.meltetec.android.chimpbot2.model.TokenResponse;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebService;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebServiceHelper;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public abstract class AuthIntentService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag(AuthIntentService.class);

    private static final String EXTRA_MULTIPLE_ACCOUNTS = "AuthIntentService.MultipleAccounts";
    private static final String EXTRA_REDIRECT_URI = "AuthIntentService.RedirectUri";
    private static final String EXTRA_CLIENT_ID = "AuthIntentService.ClientId";
    private static final String EXTRA_CLIENT_SECRET = "AuthIntentService.ClientSecret";
    private static final String EXTRA_CODE = "AuthIntentService.Code";

    private AuthWebService mAuthWebService;

    /**
     * Packs the auth configuration and code into extras that getTokens reads back; subclasses pass
     * their own class.
     */
    protected static Intent newIntent(Context context, Class<?> clazz, String redirectUri, String clientId, String clientSecret, boolean multipleAccounts, String code) {
        Intent i = new Intent(context, clazz);

        i.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        i.putExtra(EXTRA_CLIENT_ID, clientId);
        i.putExtra(EXTRA_CLIENT_SECRET, clientSecret);
        i.putExtra(EXTRA_MULTIPLE_ACCOUNTS, multipleAccounts);
        i.putExtra(EXTRA_CODE, code);

        return i;
    }

    protected abstract ContentProviderOperation createLoginAccountOperation(LoginAccount loginAccount);
    protected abstract void onError(Exception exception);
    protected abstract void onSuccess(int count);

    protected AuthIntentService(String name) {
        super(name);

        // If the process dies while an intent is being handled, the system restarts the service
        // and redelivers that intent, so the code exchange is retried.
        setIntentRedelivery(true);

        mAuthWebService = AuthWebServiceHelper.createAuthWebService();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network the intent ends after onError; no request is made.
        if (!ConnectionUtils.isConnected(this)) {
            onError(new Exception("Not connected to a network"));
        } else {
            List<LoginAccount> loginAccounts = new ArrayList<>();

            try {
                List<TokenResponse> tokens = getTokens(intent);
                String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);

                // Create LoginAccounts from tokens
                for (TokenResponse token : tokens) {
                    // Metadata is fetched with each access token as a Bearer credential and
                    // supplies that token's data center.
                    MetadataResponse metadata =
                            mAuthWebService.getMetadata("Bearer " + token.getAccessToken());
                    String dataCenter = metadata.getDataCenter();
                    // The stored key joins token and data center with a hyphen: token abc and data
                    // center us1 give abc-us1. The account-details step below reads the data
                    // center back from the metadata, not from this key.
                    String apikey = token.getAccessToken() + "-" + dataCenter;

                    LoginAccount loginAccount = new LoginAccount(apikey, clientId, metadata);
                    loginAccounts.add(loginAccount);
                }
            } catch (RetrofitError e) {
                onError(e);
                return;
            }

            // One operation per account, built only after every account's details have loaded.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            try {
                // Add account details for each account and create the operations to add the
                // LoginAccount to the database
                for (LoginAccount loginAccount : loginAccounts) {
                    String dataCenter = loginAccount.getMetadataResponse().getDataCenter();
                    String apikey = loginAccount.getApikey();

                    MailChimpWebService mailChimpWebService =
                            MailChimpWebServiceHelper.createMailChimpWebService(dataCenter, apikey);
                    AccountDetailsResponse accountDetails =
                            mailChimpWebService.getAccountDetails();
                    loginAccount.setAccountDetailsResponse(accountDetails);

                    ops.add(createLoginAccountOperation(loginAccount));
                }
            } catch(RetrofitError e) {
                onError(e);
                return;
            }

            try {
                // Add the LoginAccounts in a batch
                getContentResolver().applyBatch(ChimpBotContract.CONTENT_AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Error inserting login/accounts into db", e);
                onError(e);
                return;
            }

            // Each account sends its own Answers event with its role and the total count, so three
            // accounts log three events, each with Count 3. Firebase gets a single event, named
            // logged_in with parameter number_of_accounts after FiBaAuth sanitizes the names.
            int accountCount = loginAccounts.size();
            for (LoginAccount loginAccount : loginAccounts) {
                CustomEvent signInEvent = new CustomEvent("Connected Account");
                signInEvent.putCustomAttribute("Role", loginAccount.getMetadataResponse().getRole());
                signInEvent.putCustomAttribute("Count", accountCount);
                Answers.getInstance().logCustom(signInEvent);
            }
            FiBaAuth.log(this, "Logged In", "Number of Accounts", loginAccounts.size());
            onSuccess(loginAccounts.size());
        }
    }

    /**
     * Builds the standard authorization_code form. With multipleAccounts the token endpoint's
     * reply is read as a list; otherwise the single token is wrapped in a one-element list, so the
     * caller handles both cases alike. The flag defaults to false here when the extra is missing.
     */
    private List<TokenResponse> getTokens(Intent intent) throws RetrofitError {
        String redirectUri = intent.getStringExtra(EXTRA_REDIRECT_URI);
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        String clientSecret = intent.getStringExtra(EXTRA_CLIENT_SECRET);
        boolean multipleAccounts = intent.getBooleanExtra(EXTRA_MULTIPLE_ACCOUNTS, false);
        String code = intent.getStringExtra(EXTRA_CODE);

        Map<String, String> formFields = new HashMap<>();
        formFields.put("grant_type", "authorization_code");
        formFields.put("client_id", clientId);
        formFields.put("client_secret", clientSecret);
        formFields.put("code", code);
        formFields.put("redirect_uri", redirectUri);

        List<TokenResponse> tokens;
        if (multipleAccounts) {
            tokens = mAuthWebService.getTokens(formFields);
        } else {
            TokenResponse token = mAuthWebService.getToken(formFields);
            tokens = Arrays.asList(token);
        }

        return tokens;
    }
}
