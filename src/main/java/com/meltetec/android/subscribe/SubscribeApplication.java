package com.meltetec.android.subscribe;

import android.app.Application;

import com.meltetec.android.chimpbot2.model.provider.InitHelper;

/**
 * Names the login-account provider's authority and database before any of its URIs is built.
 */
public class SubscribeApplication extends Application {
    public static final String CHIMPBOT_AUTHORITY = "com.meltetec.chimpadeedoo.chimpbot";
    private static final String CHIMPBOT_DATABASE_NAME = "chimpbot.db";

    @Override
    public void onCreate() {
        super.onCreate();
        InitHelper.init(CHIMPBOT_AUTHORITY, CHIMPBOT_DATABASE_NAME);
    }
}
