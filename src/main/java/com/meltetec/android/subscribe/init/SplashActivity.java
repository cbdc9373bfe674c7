package com.meltetec.android.subscribe.init;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.meltetec.android.chimpbot2.controller.ChimpBotBroadcastHelper;
import com.meltetec.android.chimpbot2.controller.SignInActivity;
import com.meltetec.android.subscribe.controller.BaseActivity;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.chimpadeedoo.R;

/**
 * First screen of a signed-out install. "Let's go" opens the sign-in page, and a completed sign-in
 * leads on to the forms.
 */
public class SplashActivity extends BaseActivity implements SplashView.OnLetsGoClickedListener {
    /**
     * OAuth values of the app, shared by sign-in, the signed-in check and connect. Placeholders,
     * like the ones the migration uses.
     */
    public static final String REDIRECT_URI = "https://app.example/redirect";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private SplashView mSplashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mSplashView = (SplashView) findViewById(R.id.activity_splash_root_relativelayout);
        mSplashView.init(savedInstanceState);
        mSplashView.setOnLetsGoClickedListener(this);

        // Registered for the whole life of the screen, because the sign-in page lies over it when
        // the sign-in completes. The service sends this one globally.
        registerReceiver(mSignInCompleteReceiver,
                         new IntentFilter(ChimpBotBroadcastHelper.ACTION_SIGN_IN_COMPLETE));
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        mSplashView.onIntroEnterAnimationComplete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSignInCompleteReceiver);
        mSplashView.cancelDeferredRequest();
    }

    @Override
    public void onLetsGoClicked() {
        startActivity(SignInActivity.newIntent(this, REDIRECT_URI, CLIENT_ID, CLIENT_SECRET, true));
    }

    private BroadcastReceiver mSignInCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };
}
