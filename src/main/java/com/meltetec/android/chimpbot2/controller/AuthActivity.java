/*
 * Base screen for an OAuth sign-in flow: it loads the authorize page in a WebView, catches the
 * navigation to the redirect URI, and hands the authorization code to a background service that
 * each subclass starts. It then waits for broadcasts: a completion broadcast closes it, and an
 * error broadcast shows a retryable error fragment over the page. Page-load state and the
 * service's running state together drive the progress bar. Receivers are registered only between
 * onResume and onPause, so results broadcast while the activity is paused are not seen here.
 */
package com.meltetec.android.chimpbot2.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meltetec.android.chimpbot2.R;

public abstract class AuthActivity extends AppCompatActivity implements WebErrorFragment.OnRetryClickListener {

    private static final String TAG_WEB_ERROR_FRAGMENT = "AuthActivity.WebErrorFragment";

    private static final String EXTRA_REDIRECT_URI = "AuthActivity.RedirectUri";
    private static final String EXTRA_CLIENT_ID = "AuthActivity.ClientId";
    private static final String EXTRA_CLIENT_SECRET = "AuthActivity.ClientSecret";
    private static final String EXTRA_MULTIPLE_ACCOUNTS = "AuthActivity.MultipleAccounts";

    protected String mRedirectUri;
    protected String mClientId;
    protected String mClientSecret;
    /**
     * Chooses between the single- and multiple-account authorize URI and is forwarded to the
     * service; onCreate defaults it to true when the extra is absent.
     */
    protected boolean mMultipleAccounts;

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private AuthWebViewClient mAuthWebViewClient;
    private AuthCompleteReceiver mSignInAuthCompleteReceiver;
    private AuthErrorReceiver mSignInAuthErrorReceiver;
    private AuthCompleteReceiver mConnectAuthCompleteReceiver;
    private AuthErrorReceiver mConnectAuthErrorReceiver;

    private boolean mPageLoading;

    protected static Intent newIntent(Context context, Class<?> clazz, String redirectUri, String clientId, String clientSecret, boolean multipleAccounts) {
        Intent i = new Intent(context, clazz);

        i.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        i.putExtra(EXTRA_CLIENT_ID, clientId);
        i.putExtra(EXTRA_CLIENT_SECRET, clientSecret);
        i.putExtra(EXTRA_MULTIPLE_ACCOUNTS, multipleAccounts);

        return i;
    }

    /**
     * Subclass hooks: one starts the service that exchanges the code, and the other reports
     * whether that service is running, which blocks a second exchange and keeps the progress bar
     * visible.
     */
    protected abstract void startAuthIntentService(String code);
    protected abstract boolean isAuthIntentServiceRunning();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRedirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
        mClientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        mClientSecret = getIntent().getStringExtra(EXTRA_CLIENT_SECRET);
        mMultipleAccounts = getIntent().getBooleanExtra(EXTRA_MULTIPLE_ACCOUNTS, true);

        setContentView(R.layout.activity_auth);

        mWebView = (WebView) findViewById(R.id.activity_auth_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_auth_progressbar);

        mAuthWebViewClient = new AuthWebViewClient();
        mSignInAuthCompleteReceiver = new AuthCompleteReceiver();
        mSignInAuthErrorReceiver = new AuthErrorReceiver();
        mConnectAuthCompleteReceiver = new AuthCompleteReceiver();
        mConnectAuthErrorReceiver = new AuthErrorReceiver();

        mWebView.setWebViewClient(mAuthWebViewClient);
        // The client is set before the first loadUrl so that the redirect back to mRedirectUri is
        // intercepted even on the first load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(getAuthorizeUri());
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen when the WebView has no history or there is no network; otherwise
        // it reloads the authorize page and clears the history, instead of stepping back one page.
        if (!mWebView.canGoBack() || !ConnectionUtils.isConnected(this)) {
            super.onBackPressed();
        } else {
            loadAuthHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerAuthReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterAuthReceivers();
    }

    @Override
    public void onRetryClicked() {
        loadAuthHome();
    }

    /**
     * Completion broadcasts arrive through context-registered receivers and errors through
     * LocalBroadcastManager, matching how ConnectIntentService sends each; a broadcast sent by the
     * other mechanism does not reach these receivers.
     */
    private void registerAuthReceivers() {
        IntentFilter signInCompleteFilter = new IntentFilter(ChimpBotBroadcastHelper.ACTION_SIGN_IN_COMPLETE);

        registerReceiver(mSignInAuthCompleteReceiver, signInCompleteFilter);

        IntentFilter signInErrorFilter = new IntentFilter(ChimpBotBroadcastHelper.ACTION_SIGN_IN_ERROR);

        LocalBroadcastManager.getInstance(this).registerReceiver(mSignInAuthErrorReceiver, signInErrorFilter);

        IntentFilter connectCompleteFilter = new IntentFilter(ChimpBotBroadcastHelper.ACTION_CONNECT_COMPLETE);

        registerReceiver(mConnectAuthCompleteReceiver, connectCompleteFilter);

        IntentFilter connectErrorFilter = new IntentFilter(ChimpBotBroadcastHelper.ACTION_CONNECT_ERROR);

        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectAuthErrorReceiver, connectErrorFilter);
    }

    /**
     * Must mirror registerAuthReceivers: Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterAuthReceivers() {
        unregisterReceiver(mSignInAuthCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSignInAuthErrorReceiver);
        unregisterReceiver(mConnectAuthCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectAuthErrorReceiver);
    }

    private void updateProgressBar() {
        if (mPageLoading || isAuthIntentServiceRunning()) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private String getAuthorizeUri() {
        return mMultipleAccounts ? AuthWebServiceHelper.createMultipleAccountsAuthUri(mClientId, mRedirectUri)
                : AuthWebServiceHelper.createSingleAccountAuthUri(mClientId, mRedirectUri);
    }

    private void loadAuthHome() {
        // Flags the client so the history is wiped once this load finishes; canGoBack is then
        // false, and the next back press leaves the screen.
        mAuthWebViewClient.clearHistoryOnLoad();

        mWebView.loadUrl(getAuthorizeUri());
    }

    private void authSuccess() {
        // Removes the error fragment once a real page has loaded; does nothing when none is shown.
        if (isWebErrorFragmentVisible()) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_WEB_ERROR_FRAGMENT);

            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    private void authError() {
        // The tag check stops repeated errors from stacking several error fragments.
        if (!isWebErrorFragmentVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_auth_content_container, WebErrorFragment.newInstance(),
                            TAG_WEB_ERROR_FRAGMENT)
                    .commit();
        }
    }

    private boolean isWebErrorFragmentVisible() {
        return getSupportFragmentManager().findFragmentByTag(TAG_WEB_ERROR_FRAGMENT) != null;
    }

    private class AuthCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any completion broadcast, sign-in or connect, closes the screen; its extras are
            // ignored.
            finish();
        }
    }

    /**
     * Shows the error fragment over the page. Its retry reloads the authorize page for a new code.
     */
    private class AuthErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            authError();
        }
    }

    private class AuthWebViewClient extends WebViewClient {

        /**
         * Loaded after an error to replace the failed page; onPageFinished skips authSuccess for
         * it, so the error fragment stays.
         */
        private static final String BLANK_PAGE = "about:blank";

        private boolean mError;
        private boolean mClearHistoryOnLoad;

        public AuthWebViewClient() {
            mClearHistoryOnLoad = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation to the redirect URI is never loaded: the code query parameter is taken
            // from it and exchanged by the service, unless an exchange is already running. Every
            // other URL is loaded into the same WebView, and returning true keeps the WebView from
            // handling the navigation itself.
            if (url.startsWith(mRedirectUri)) {
                if (!isAuthIntentServiceRunning()) {
                    String code = UrlUtils.parameterValue(url, "code");
                    startAuthIntentService(code);
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each load starts without an error; the blank page loaded after an error also passes
            // through here, which is why onPageFinished also checks the URL.
            mError = false;
            mPageLoading = true;

            updateProgressBar();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mError && !url.equals(BLANK_PAGE)) {
                authSuccess();
            }

            // Runs after the load that loadAuthHome requested, leaving the authorize page as the
            // only history entry.
            if (mClearHistoryOnLoad) {
                view.clearHistory();
                mClearHistoryOnLoad = false;
            }

            mPageLoading = false;

            updateProgressBar();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the error fragment and swaps the failed page for a blank one; the fragment's
            // retry goes through onRetryClicked to loadAuthHome.
            mError = true;

            authError();

            mWebView.loadUrl(BLANK_PAGE);
        }

        public void clearHistoryOnLoad() {
            mClearHistoryOnLoad = true;
        }
    }
}
