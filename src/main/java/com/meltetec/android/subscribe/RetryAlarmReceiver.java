/*
 * Posts one auto-cancelling notification when at least one FAILED row exists.
 * generateNotificationParams fills the inner NotificationParams holder with the title and text
 * from string resources, the icon, and a PendingIntent that starts RetryNotificationIntentService
 * when the notification is tapped. Notifications are always posted with id 0, so a later broadcast
 * replaces the earlier notification instead of adding another.
 */
package com.meltetec.android.subscribe;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.chimpadeedoo.R;

/**
 * Checks if there are members stuck in {@link SubscriberStatus#FAILED} status.
 * If not, does nothing. If so, posts a notification to re sync them.
 */
public class RetryAlarmReceiver extends BroadcastReceiver {

    public final static int START_DELAY_FROM_BOOT = 10 * 1000; // 10 seconds
    public final static int DAILY_RETRY_NOTIFICATION_REQUEST_CODE = 1;
    public final static int POST_SUBSCRIBE_RETRY_NOTIFICATION_REQUEST_CODE = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] selectionArgs = {SubscriberStatus.FAILED.toString()};
        Cursor cursor = context.getContentResolver().query(
                SubscribeDataContract.MemberTable.CONTENT_URI,
                SubscribersQuery.PROJECTION,
                SubscribersQuery.SELECTION,
                selectionArgs,
                null);
        // Only the existence of a row matters, so the cursor is closed at once without reading any
        // column.
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();

            NotificationParams params = generateNotificationParams(context);
            // setAutoCancel removes the notification when the user taps it, which also fires the
            // content intent.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(params.getSmallIconResId())
                            .setContentTitle(params.getTitle())
                            .setContentText(params.getSubText())
                            .setAutoCancel(true)
                            .setContentIntent(params.getPendingIntent());
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // id used to identify (e.g. cancel) this notification
            int mNotificationId = 0;
            // Because the id is fixed, each repeat replaces the visible notification.
            mNotificationManager.notify(mNotificationId, mBuilder.build());

        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The title and subtext come from string resources, resolved with the receiver's context, so
     * they follow the device locale.
     */
    private NotificationParams generateNotificationParams(Context context) {

        String title = context.getResources().getString(R.string.unsynced_subscribers_notification_title);
        String subText = context.getResources().getString(R.string.unsynced_subscribers_notification_subtext);

        // Set the image
        int smallIconResId;
        PendingIntent pendingIntent;
        smallIconResId = R.drawable.notification_icon;
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeat calls reuse the matching existing
        // PendingIntent and update its extras, rather than create a new one each time.
        pendingIntent = PendingIntent.getService(
                context,
                0,
                RetryNotificationIntentService.newIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);


        return new NotificationParams(pendingIntent, title, subText, smallIconResId);
    }

    /**
     * The query only tests for existence; FORM_ID is declared, but onReceive never reads the
     * column.
     */
    private interface SubscribersQuery {
        String SELECTION = "member_status=?";
        String[] PROJECTION = {
                "member_form_id"
        };

        int FORM_ID = 0;
    }

    /**
     * Holds the four values the notification builder needs. It is a non-static inner class, so
     * each instance keeps a reference to the receiver that created it.
     */
    private class NotificationParams {
        private PendingIntent mPendingIntent;
        private String mTitle;
        private String mSubText;
        private int mSmallIconResId;


        private NotificationParams(PendingIntent pendingIntent, String title, String subText, int smallIconResId) {
            mPendingIntent = pendingIntent;
            mTitle = title;
            mSubText = subText;
            mSmallIconResId = smallIconResId;
        }

        public PendingIntent getPendingIntent() {
            return mPendingIntent;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSubText() {
            return mSubText;
        }

        public int getSmallIconResId() {
            return mSmallIconResId;
        }
    }
}
