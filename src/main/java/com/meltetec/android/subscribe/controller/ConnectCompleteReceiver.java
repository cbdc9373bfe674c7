/*
 * Shows a short toast with the pluralized connect message when a broadcast carries a positive
 * count.
 */
package com.meltetec.android.subscribe.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.meltetec.android.chimpbot2.controller.ChimpBotBroadcastHelper;
import com.meltetec.chimpadeedoo.R;

public class ConnectCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1, so a missing, zero or negative count shows nothing.
        int numConnected = intent.getIntExtra(ChimpBotBroadcastHelper.EXTRA_COUNT, -1);

        if(numConnected > 0) {
            // The count is passed twice, once to choose the plural form and once as the format
            // argument, so 3 picks the plural text with 3 filled in.
            String connectMessage = context.getResources().getQuantityString(R.plurals.connect_message, numConnected, numConnected);
            Toast.makeText(context, connectMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
