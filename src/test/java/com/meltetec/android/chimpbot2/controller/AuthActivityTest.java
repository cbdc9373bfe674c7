/*
 * Robolectric test of the sign-in web flow against a local test host. A refused authorization code
 * must show an error fragment, store no account and keep the screen open. Retry must reload the
 * page and clear the error, and a later authorization must store one account and finish the
 * activity. The test calls the WebViewClient callbacks by hand through the shadow WebView, with
 * finishLoad completing each load the app asks for.
 */
package com.meltetec.android.chimpbot2.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltetec.android.chimpbot2.R;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.subscribe.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private static final String REDIRECT_URI = "https://app.example/redirect";

    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        // Stops the host after every test so its server does not outlive the test.
        mHost.stop();
    }

    @Test
    public void aRefusedCodeShowsTheErrorUntilRetryAndRetrySignsIn() throws Exception {
        mHost.startServer();
        SignInActivity page = mHost.launch(SignInActivity.newIntent(RuntimeEnvironment.getApplication(),
                REDIRECT_URI, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false));
        WebView webView = (WebView) page.findViewById(R.id.activity_auth_webview);
        // The shadow exposes the client the activity installed, so the test can call its callbacks
        // directly.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The user is on the service's login page when the refused code comes back.
        String loginPage = shadowOf(webView).getLastLoadedUrl() + "&login";
        // Loading loginPage first makes it the last loaded URL, so finishLoad can tell whether the
        // app then asked for another page.
        webView.loadUrl(loginPage);
        // Acts as the web view being redirected back with a code the server refuses.
        client.shouldOverrideUrlLoading(webView, REDIRECT_URI + "?code=unknown");
        mHost.settle();
        finishLoad(webView, loginPage);
        Fragment error = page.getSupportFragmentManager().findFragmentByTag("AuthActivity.WebErrorFragment");
        assertTrue(error.isVisible());
        // No account row was written for the refused code, and the screen stays open.
        assertEquals(0, accounts());
        assertFalse(page.isFinishing());

        // Retry asks for a page again; finishLoad then completes that load.
        error.getView().findViewById(R.id.fragment_web_error_retry_button).performClick();
        finishLoad(webView, loginPage);
        assertNull(page.getSupportFragmentManager().findFragmentByTag("AuthActivity.WebErrorFragment"));
        // The host completes a sign-in with a code it accepts.
        mHost.authorize(page);
        assertEquals(1, accounts());
        assertTrue(page.isFinishing());
    }

    /**
     * Plays the browser: a page that the app asked for after the given one loads to its end.
     */
    private void finishLoad(WebView webView, String shownPage) {
        String asked = shadowOf(webView).getLastLoadedUrl();
        // If the last asked URL is the one already shown, no callbacks are fired for it.
        if (!asked.equals(shownPage)) {
            shadowOf(webView).getWebViewClient().onPageStarted(webView, asked, null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, asked);
        }
        mHost.settle();
    }

    private int accounts() {
        // Counts the stored login account rows through the content resolver.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChimpBotContract.LoginAccountTable.buildContentUri(),
                null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
