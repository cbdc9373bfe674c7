/*
 * Tests the subscriber management screen, opened for a signed-in form, with failed and collected
 * members in separate tabs. Members are added through SignedInForm.addMember against the local
 * server run by AppHost; one helper adds a member while a second loopback server refuses requests.
 * The tab pages are fragments told apart by the SubscriberState in their arguments. rows() renders
 * every adapter row as "email firstWord", row() finds a visible failed row by email, and redDot()
 * reads the first tab's indicator. The tests cover listing, editing, retrying and deleting
 * members, retrying all from the menu, exporting to CSV and clearing.
 */
package com.meltetec.android.subscribe.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.meltetec.android.subscribe.model.SubscriberState.SYNCED;
import static com.meltetec.android.subscribe.model.SubscriberState.UNSYNCED;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.SignedInForm;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.SubscriberState;
import com.meltetec.chimpadeedoo.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ManageSubscribersTest {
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
    public void tabsListTheFormsMembersFromTheFormsScreen() throws Exception {
        SignedInForm.addMember(mHost, "ann@example.com", "Ann", true);
        SignedInForm.addMember(mHost, "bob@example.com", "", true);

        MainActivity main = mHost.launch(MainActivity.class);
        main.findViewById(R.id.fragment_preview_form_manage_subscribers_buttoncontainer).performClick();
        mHost.settle();

        ManageSubscribersActivity activity = (ManageSubscribersActivity) mHost.top();
        // The member added with an empty first name ends up in the unsynced tab and the named one
        // in the synced tab. Only the first word of the date message is kept.
        assertEquals(Collections.singletonList("bob@example.com Submitted"), rows(activity, UNSYNCED));
        assertEquals(Collections.singletonList("ann@example.com Subscribed"), rows(activity, SYNCED));
        // The red dot shows while the unsynced tab has rows.
        assertEquals(View.VISIBLE, redDot(activity).getVisibility());
    }

    @Test
    public void failedMemberIsEditedWithTheServersErrorsRetriedAndAnotherCleared() throws Exception {
        SignedInForm.addMember(mHost, "bob@example.com", "", true);
        ManageSubscribersActivity activity = mHost.launch(ManageSubscribersActivity.newIntent(mContext,
                SignedInForm.FORM_ID, SignedInForm.LIST_ID));
        // The member is added after the screen opens, while every request is answered with 503 and
        // no body.
        addMemberRefusedWithoutBody("cy@example.com");

        // A refusal with an empty body is shown as one the service gave no reason for.
        DialogFragment edit = openEdit(activity, "cy@example.com");
        List<String> texts = AppHost.visibleTexts(edit.getDialog().getWindow().getDecorView());
        // With no body there are no error details, so the dialog shows the generic failure
        // message.
        assertTrue(texts.toString(), texts.contains("The subscriber could not be sent."));
        edit.dismiss();
        mHost.settle();

        edit = openEdit(activity, "bob@example.com");
        View dialog = edit.getDialog().getWindow().getDecorView();
        texts = AppHost.visibleTexts(dialog);
        // This member's dialog shows the service's merge-field errors, both overall and for the
        // empty first name.
        assertTrue(texts.toString(), texts.contains("Your merge fields were invalid."));
        assertTrue(texts.toString(), texts.contains("Please enter a value"));
        // Filling in the missing first name and saving allows the retry below to succeed.
        AppHost.editText(dialog, "First Name").setText("Bob");
        dialog.findViewById(R.id.view_dialog_footer_primary_button).performClick();
        mHost.settle();

        row(activity, "bob@example.com").findViewById(R.id.view_subscriber_retry_imagebutton).performClick();
        mHost.settle();
        assertEquals(Collections.singletonList("bob@example.com Subscribed"), rows(activity, SYNCED));

        // A retry that ends, refused again, while the user is away leaves the row ready once more.
        row(activity, "cy@example.com").findViewById(R.id.view_subscriber_retry_imagebutton).performClick();
        // The host leaves and returns while the retry is refused again. The retry button must be
        // usable once more on return.
        mHost.leaveAndReturn();
        assertTrue(row(activity, "cy@example.com").findViewById(R.id.view_subscriber_retry_imagebutton).isEnabled());

        row(activity, "cy@example.com").findViewById(R.id.view_subscriber_delete_imagebutton).performClick();
        mHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        assertEquals(Collections.emptyList(), rows(activity, UNSYNCED));
        // After the last failed row is deleted the dot becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, redDot(activity).getVisibility());
    }

    @Test
    public void menuRetriesAllUnsyncedThenExportsAndClears() throws Exception {
        SignedInForm.addMember(mHost, "ann@example.com", "Ann", true);
        SignedInForm.addMember(mHost, "bob@example.com", "", true);
        ManageSubscribersActivity activity = mHost.launch(ManageSubscribersActivity.newIntent(mContext,
                SignedInForm.FORM_ID, SignedInForm.LIST_ID));
        // Added after the screen opened. The comma and quotes in the name test CSV quoting.
        SignedInForm.addMember(mHost, "dee@example.com", "Dee, \"DJ\"", false);

        shadowOf(activity).clickMenuItem(R.id.menu_manage_subscribers_retry_all_unsynced_menuitem);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The maximum is the number of members retried, two here, and the progress reaches that
        // count before the dialog closes.
        assertEquals(2, progress.getMax());
        mHost.settle();
        assertEquals(2, progress.getProgress());
        assertFalse(progress.isShowing());
        // The member with no first name is refused again and stays in the unsynced tab; the other
        // two end up synced.
        assertEquals(Collections.singletonList("bob@example.com Submitted"), rows(activity, UNSYNCED));
        assertEquals(2, rows(activity, SYNCED).size());

        // Row 0 of the export dialog is chosen, and the CSV below holds members from both tabs.
        choose(activity, R.id.menu_manage_subscribers_export_menuitem, 0);
        // The started intent carries the ACTION_SEND intent as its EXTRA_INTENT, the way a chooser
        // does.
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String csv = new String(Files.readAllBytes(
                Paths.get(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())), "UTF-8");
        assertTrue(csv, csv.startsWith("Email address,First Name,"));
        // This row fixes the column order: the first name comes second, then five empty columns,
        // then "02134".
        assertTrue(csv, csv.contains("\nann@example.com,Ann,,,,,,02134,"));
        assertTrue(csv, csv.contains("\nbob@example.com,,"));
        // A field containing a comma or quotes is wrapped in quotes with each inner quote doubled:
        // Dee, "DJ" becomes "Dee, ""DJ""".
        assertTrue(csv, csv.contains("\ndee@example.com,\"Dee, \"\"DJ\"\"\","));

        // Row 1 of the clear dialog removes the single unsynced member. The synced members stay,
        // and a toast reports the count.
        choose(activity, R.id.menu_manage_subscribers_clear_menuitem, 1);
        mHost.settle();
        assertEquals("1 subscriber cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), rows(activity, UNSYNCED));
        assertEquals(2, rows(activity, SYNCED).size());
    }

    /**
     * Adds a member as the live form's submit does while the service answers with an error status
     * and an empty body.
     */
    private void addMemberRefusedWithoutBody(String email) throws Exception {
        // Port 0 lets the system pick a free loopback port. The length -1 passed to
        // sendResponseHeaders means the response has no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        // The old endpoint is saved here and put back in finally, so later requests go to the
        // test's own server whether or not the add succeeds.
        String endpoint = System.getProperty("meltetec.endpoint");
        System.setProperty("meltetec.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            SignedInForm.addMember(mHost, email, "", true);
        } finally {
            System.setProperty("meltetec.endpoint", endpoint);
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Opens the edit dialog of a failed member's row.
     */
    private DialogFragment openEdit(ManageSubscribersActivity activity, String email) {
        row(activity, email).findViewById(R.id.view_subscriber_edit_imagebutton).performClick();
        mHost.settle();
        // The edit dialog belongs to the unsynced page's child fragment manager, not to the
        // activity's.
        return (DialogFragment) page(activity, UNSYNCED).getChildFragmentManager()
                .findFragmentByTag("ManageSubscribersFragment.EditSubscriber");
    }

    /**
     * Picks a row of the all / failed / collected dialog of a menu item and confirms it.
     */
    private void choose(ManageSubscribersActivity activity, int menuItemId, int row) {
        shadowOf(activity).clickMenuItem(menuItemId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row is selected with a null view, then the choice is confirmed.
        dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits for the activity the app starts from a background thread's result, such as the share
     * chooser, which settle() would take and drop.
     */
    private Intent nextStartedActivity() throws InterruptedException {
        // 200 rounds of 25 ms give the background work about five seconds. Each round runs the
        // main looper's queued work before it checks for a started activity.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no activity started");
    }

    private static Fragment page(ManageSubscribersActivity activity, SubscriberState state) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Enum constants are single instances, so comparing with == on the stored argument is
            // enough. The method returns null if no page has that state.
            if (fragment.getArguments().getSerializable("ManageSubscribersFragment.SubscriberState") == state) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The rows of a tab's list: email and the date message without the date.
     */
    private static List<String> rows(ManageSubscribersActivity activity, SubscriberState state) {
        ListView listView = page(activity, state).getView().findViewById(R.id.fragment_manage_subscribers_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row for every position, including rows that are
            // off screen.
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.view_subscriber_email_textview)).getText() + " "
                    + ((TextView) row.findViewById(R.id.view_subscriber_date_message_textview)).getText()
                    .toString().split(" ")[0]);
        }
        return rows;
    }

    /**
     * The failed tab's row of a member as the list shows it.
     */
    private static View row(ManageSubscribersActivity activity, String email) {
        ListView listView = page(activity, UNSYNCED).getView().findViewById(R.id.fragment_manage_subscribers_listview);
        // Only rows currently attached to the list are searched, so a member scrolled off screen
        // fails with "is not shown".
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            if (email.equals(((TextView) row.findViewById(R.id.view_subscriber_email_textview)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(email + " is not shown");
    }

    private static View redDot(ManageSubscribersActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.activity_manage_subscribers_tablayout);
        // The dot lives in the custom view of the tab at index 0.
        return tabs.getTabAt(0).getCustomView().findViewById(R.id.view_subscriber_tab_red_dot_imageview);
    }
}
