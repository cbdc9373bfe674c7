/*
 * Abstract activity base that sets blur parameters and loads fonts on each create. On a create
 * where the preferences flag is still unset, it also schedules a daily retry alarm and starts a
 * one-time retry of everything. onStart asks AutoRetryServiceHelper to start a retry run each time
 * an activity becomes visible, and that helper applies its own network, running and interval
 * checks.
 */
package com.meltetec.android.subscribe.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import com.meltetec.android.subscribe.OneTimeRetryEverythingService;
import com.meltetec.android.subscribe.RetryAlarmReceiver;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.utils.BlurUtils;
import com.meltetec.android.subscribe.utils.FontUtils;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BlurUtils.setParams();

        FontUtils.loadFonts(this);


        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this);
        // The flag is set right after scheduling, so later activities and later launches skip both
        // the alarm setup and the one-time retry.
        if(!sharedPreferencesHelper.isDailyRetryAlarmFlagSet()) {
            //start alarm to do daily retry
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent i = new Intent(this, RetryAlarmReceiver.class);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, RetryAlarmReceiver.DAILY_RETRY_NOTIFICATION_REQUEST_CODE, i, 0);
            // ELAPSED_REALTIME does not wake the device; the first broadcast comes
            // START_DELAY_FROM_BOOT after now, then roughly once a day, inexactly.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RetryAlarmReceiver.START_DELAY_FROM_BOOT,
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent);

            sharedPreferencesHelper.setDailyRetryAlarmFlag();

            //now manually retry everything first time...
            oneTimeAutoRetryAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AutoRetryServiceHelper.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void oneTimeAutoRetryAll() {
        Intent i = OneTimeRetryEverythingService.newIntent(this);
        startService(i);
    }
}
