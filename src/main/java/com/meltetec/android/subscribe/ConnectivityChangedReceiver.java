/*
 * Broadcast receiver that ignores the contents of whatever intent it receives and simply calls
 * AutoRetryServiceHelper.start with the given context.
 */
package com.meltetec.android.subscribe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltetec.android.subscribe.controller.AutoRetryServiceHelper;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
  public ConnectivityChangedReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    AutoRetryServiceHelper.start(context);
  }
}
