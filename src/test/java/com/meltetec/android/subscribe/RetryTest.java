/*
 * Drives the app's retry of members that failed to reach the mail service, end to end under
 * Robolectric, with a signed-in form and the local server. Each test adds members through
 * SignedInForm and fires a trigger that starts a retry: the first screen, the alarms, a
 * connectivity broadcast or the retry alarm receiver. AppHost.settle then runs the services and
 * activities that the trigger starts. The results are read back as the stored sync status, as the
 * member's status at the server, and from the notification and the screen it opens.
 */
package com.meltetec.android.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.meltetec.android.chimpbot2.model.MemberRequest;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebServiceHelper;
import com.meltetec.android.subscribe.designer.OptInType;
import com.meltetec.android.subscribe.live.LiveActivity;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.subscriber.ManageSubscribersActivity;
import com.meltetec.android.subscribe.utils.CryptoUtils;
import com.meltetec.chimpadeedoo.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RetryTest {
    private final AppHost mHost = new AppHost();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        mHost.startServer();
        SignedInForm.create(mContext, mHost);
    }

    @After
    public void stop() {
        mHost.stop();
    }

    @Test
    public void failedMembersAreRetriedAndTheAlarmsNotificationOpensTheirForm() throws Exception {
        SignedInForm.addMember(mHost, "dee@example.com", "Dee", false);
        // FNAME is made optional on the device only, so the live form accepts a member with no
        // first name while the server still requires one.
        new DataManager(mContext).setFormFieldRequired(SignedInForm.FORM_ID, "FNAME", false);

        // The first screen sets the daily alarm and retries every failed member once.
        LiveActivity live = mHost.launch(LiveActivity.newIntent(mContext, SignedInForm.FORM_ID,
                SignedInForm.LIST_ID, 0, 100, null));
        assertEquals("SUCCESS", SignedInForm.status("dee@example.com"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // The launch scheduled the daily alarm, which repeats every INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // The server refuses a member without the first name it requires.
        AppHost.editText(live.getWindow().getDecorView(), "Email address").setText("bob@example.com");
        live.findViewById(R.id.activity_live_submit_button).performClick();
        // settle runs the send that the click started before the stored status is read.
        mHost.settle();
        assertEquals("FAILED", SignedInForm.status("bob@example.com"));

        // The post-submit alarm (in half an hour) and the daily one.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Sending each alarm's PendingIntent runs the retry as the alarms firing would. The member
        // is refused again, so the retry posts a notification.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        mHost.settle();
        Notification notification = shadowOf((NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Subscribers not sent", shadowOf(notification).getContentTitle());
        // Sending the notification's content intent and settling brings ManageSubscribersActivity
        // to the top, listing the failed member.
        notification.contentIntent.send();
        mHost.settle();
        ManageSubscribersActivity subscribers = (ManageSubscribersActivity) mHost.top();
        assertTrue(AppHost.visibleTexts(subscribers).contains("bob@example.com"));
    }

    @Test
    public void connectivityChangeRetriesNetworkFailuresAtMostHourlyWithTheFormsOptIn() throws Exception {
        // This member has no first name, so the server refuses it and it is stored as failed.
        SignedInForm.addMember(mHost, "bob@example.com", "", true);
        connectivityChanged();
        // A member the server refused starts no run.
        assertEquals(0, new SharedPreferencesHelper(mContext).getLastRetryAllTime());
        // Nor is it sent again by a run, even with the name the server asked for filled in.
        Map<String, String> mergeFields = new HashMap<>();
        mergeFields.put("EMAIL", "bob@example.com");
        mergeFields.put("FNAME", "Bob");
        // memberId finds the row through its stored merge fields, so this edit fills in the first
        // name of that member, which still stays FAILED below.
        new DataManager(mContext).editMember(memberId("bob@example.com"), mergeFields,
                Collections.<String, String>emptyMap());
        mHost.settle();

        SignedInForm.addMember(mHost, "dee@example.com", "Dee", false);
        // This member's failure does start a run, which sends it while the refused member stays
        // FAILED.
        connectivityChanged();
        assertEquals("SUCCESS", SignedInForm.status("dee@example.com"));
        assertEquals("FAILED", SignedInForm.status("bob@example.com"));
        // Retried as the form's double opt-in asks: the member confirms first.
        assertEquals("pending", serverStatus("dee@example.com"));

        SignedInForm.addMember(mHost, "eve@example.com", "Eve", false);
        // A third change within the hour starts no run, because the recorded retry time is recent,
        // so this member stays FAILED.
        connectivityChanged();
        assertEquals("FAILED", SignedInForm.status("eve@example.com"));
        SharedPreferencesHelper preferences = new SharedPreferencesHelper(mContext);
        // Moving the recorded time back 3600000 ms, one hour, lifts the hourly limit, and the
        // single opt-in setting makes the next run send the member as subscribed.
        preferences.setLastRetryAllTime(preferences.getLastRetryAllTime() - 3600000);
        new DataManager(mContext).updateFormSettings(SignedInForm.FORM_ID, OptInType.SINGLE);
        connectivityChanged();
        assertEquals("SUCCESS", SignedInForm.status("eve@example.com"));
        assertEquals("subscribed", serverStatus("eve@example.com"));
    }

    @Test
    public void notificationOpensTheFormsScreenForFailuresInSeveralFormsAndSaysWhenNoneAreLeft()
            throws Exception {
        // With nothing failed, the retry alarm posts no notification.
        mContext.sendBroadcast(new Intent(mContext, RetryAlarmReceiver.class));
        mHost.settle();
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(0));

        DataManager dataManager = new DataManager(mContext);
        // A second form on the same list gets its own unsent member, so the failures span two
        // forms.
        dataManager.createDefaultFormAsync(SignedInForm.LIST_ID, "Reading Club", "form-2", "Book fair");
        SignedInForm.addMember(mHost, "bob@example.com", "", true);
        dataManager.addMember("form-2", SignedInForm.LIST_ID, Collections.singletonMap("EMAIL", "cy@example.com"),
                Collections.<String, String>emptyMap());
        mHost.settle();
        mContext.sendBroadcast(new Intent(mContext, RetryAlarmReceiver.class));
        mHost.settle();
        Notification notification = shadowOf(notifications).getNotification(0);
        notification.contentIntent.send();
        mHost.settle();
        // When the failures span more than one form, the notification opens MainActivity with the
        // ids of the unsynced forms in an extra.
        MainActivity main = (MainActivity) mHost.top();
        List<String> formIds = Arrays.asList(main.getIntent().getStringArrayExtra("MainActivity.UnsyncedFormIds"));
        assertEquals(new HashSet<>(Arrays.asList(SignedInForm.FORM_ID, "form-2")), new HashSet<>(formIds));

        // With both forms cleared, the same notification intent finds nothing unsent and shows the
        // all-sent toast.
        dataManager.clearAll(SignedInForm.FORM_ID);
        dataManager.clearAll("form-2");
        mHost.settle();
        notification.contentIntent.send();
        mHost.settle();
        assertEquals("All subscribers were sent.", ShadowToast.getTextOfLatestToast());
        // CloseGuard records each cursor left open, and the notification service must leave none
        // of them.
        assertEquals(0, cursorsLeftOpenBy(RetryNotificationIntentService.class));
    }

    private static String memberId(String email) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SubscribeDataContract.MemberTable.CONTENT_URI, new String[] {"member_id"},
                "member_merge_fields_map LIKE ?", new String[] {"%\"" + email + "\"%"}, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    /**
     * Cursors still open that were opened by the class's own code.
     */
    private static int cursorsLeftOpenBy(Class<?> opener) {
        int count = 0;
        // Each CloseGuard error carries the stack where its resource was opened, and a resource
        // counts once if any of its frames belongs to the class.
        for (Throwable opened : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : opened.getStackTrace()) {
                if (frame.getClassName().equals(opener.getName())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private void connectivityChanged() {
        // The app's receiver gets this broadcast as it would get a network change, and settle runs
        // any retry that it starts.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.settle();
    }

    /**
     * The member's status at the server, which a PUT of the email alone answers unchanged.
     */
    private String serverStatus(String email) {
        MemberRequest request = new MemberRequest();
        request.setEmailAddress(email);
        // The client is built for us1 with the API key that sign-in stored, and the path hashes
        // the email as given, which is lowercase in these tests.
        return MailChimpWebServiceHelper.createMailChimpWebService("us1",
                new SharedPreferencesHelper(mContext).getApikey())
                .putMember(SignedInForm.LIST_ID, CryptoUtils.generateMD5(email), request)
                .get("status").getAsString();
    }
}
