/*
 * Robolectric tests that drive the launcher through sign-in, form creation, form management, the
 * settings screen and list refreshing, with a MailServiceStub server answering the network calls.
 * Each test gets a server from AppHost in setUp, acts on views through small helpers, and calls
 * mHost.settle() after every click so pending work and screen changes finish before it asserts.
 * Most assertions read the content provider back through rows(), scoped to the current account by
 * the hash stored in shared preferences. signIn() has to come first in every test but the first,
 * because the other flows need a stored, current account.
 */
package com.meltetec.android.subscribe.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.meltetec.android.chimpbot2.controller.ChimpBotBroadcastHelper;
import com.meltetec.android.chimpbot2.controller.ConnectActivity;
import com.meltetec.android.chimpbot2.controller.SignInActivity;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.createform.CreateFormActivity;
import com.meltetec.android.subscribe.init.SplashActivity;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.chimpadeedoo.R;
import com.meltetec.stubserver.MailServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/**
 * The launcher's jobs as a new user meets them, against the stand-in mail service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Provider tables the assertions read back. rows() always orders them by _id, so each joined
     * result lists values in insertion order.
     */
    private static final Uri LISTS = SubscribeDataContract.ListInstanceTable.CONTENT_URI;
    private static final Uri TOTALS = SubscribeDataContract.ListTotalItemsTable.CONTENT_URI;
    private static final Uri FORMS = SubscribeDataContract.FormTable.CONTENT_URI;

    /**
     * JUnit makes a new test instance per test, so each test has its own host to launch
     * activities, settle work and authorize sign-in pages.
     */
    private final AppHost mHost = new AppHost();
    /**
     * Kept in a field so the offline test can stop the server partway through.
     */
    private MailServiceStub mServer;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server before any activity is launched, so sign-in finds it
        // running.
        mServer = mHost.startServer();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the host is always stopped before the next test
        // starts.
        mHost.stop();
    }

    /**
     * New install: the launcher shows the splash, "let's go" opens the sign-in page, and the
     * stand-in's redirect goes to the page's WebViewClient.
     */
    private MainActivity signIn() throws Exception {
        // With no stored account the launch shows the splash. The settle after the click lets the
        // sign-in page reach the top before authorize() acts on it.
        mHost.launch(MainActivity.class);
        mHost.top().findViewById(R.id.activity_splash_connect_button).performClick();
        mHost.settle();
        mHost.authorize(mHost.top());
        // The cast assumes authorization ended on the forms screen. Any other top activity throws
        // ClassCastException.
        return (MainActivity) mHost.top();
    }

    private String hash() {
        // Hash of the current account. Selections on apikeyhash use it, and it changes when the
        // current account is signed out.
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).getApikeyhash();
    }

    /**
     * The values of one column, in row order, joined by commas.
     */
    private String rows(Uri uri, String column, String selection, String... args) {
        // An empty selection still works: the varargs give an empty array and a null selection
        // matches every row.
        Cursor c = mResolver.query(uri, new String[] {column}, selection, args, "_id");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // A comma only goes before values after the first. Rows A and B give "A,B", and no
            // rows give "", which tests use to assert a table is empty.
            sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    /**
     * Types the name into the open form name dialog and confirms it.
     */
    private void chooseName(String name) {
        // Looks up the name dialog by its tag. It must already be showing, or the lookup returns
        // null and the next line throws.
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) mHost.top())
                .getSupportFragmentManager().findFragmentByTag("MainActivity.FormName");
        View view = dialog.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.dialog_fragment_form_name_edittext)).setText(name);
        // The footer's primary button confirms the name. The settle lets the rename land or the
        // create-form screen open.
        view.findViewById(R.id.view_dialog_footer_primary_button).performClick();
        mHost.settle();
    }

    private CreateFormActivity createForm(MainActivity forms, String name) {
        // Settling before chooseName is needed because the name dialog only exists once the
        // click's work has run.
        forms.findViewById(R.id.activity_main_create_form_button).performClick();
        mHost.settle();
        chooseName(name);
        return (CreateFormActivity) mHost.top();
    }

    private static void click(AdapterView<?> list, int position) {
        // getChildAt counts from the first visible row, so the child matches the position only
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private View card(MainActivity forms, String formId) {
        for (Fragment fragment : forms.getSupportFragmentManager().getFragments()) {
            // Finds the preview card by its form id among the attached fragments. It returns null
            // once no fragment has that id, which the delete test asserts.
            if (fragment instanceof PreviewFormFragment && formId.equals(((PreviewFormFragment) fragment).getFormId())) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static int cards(MainActivity forms) {
        // One pager page per form, so the adapter count is the number of forms shown.
        return ((ViewPager) forms.findViewById(R.id.activity_main_viewpager)).getAdapter().getCount();
    }

    private void formAction(MainActivity forms, String formId, int action) {
        // The action index is the spinner row: the tests use 0 to rename, 1 to replicate and 2 to
        // delete. Clicking the row view the adapter builds fires that action without opening the
        // spinner.
        Spinner spinner = (Spinner) card(forms, formId).findViewById(R.id.view_form_actions_spinner_spinner);
        spinner.getAdapter().getDropDownView(action, null, spinner).performClick();
        mHost.settle();
    }

    private Activity openSettings(MainActivity forms) {
        forms.findViewById(R.id.activity_main_settings_drawerperpetualview).performClick();
        mHost.settle();
        return mHost.top();
    }

    private void clickPreference(Activity settings, String key) {
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity with the Preference object and clicks with a null view and id
            // 0.
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, 0);
            }
        }
        mHost.settle();
    }

    private View openSignOutDialog(Activity settings) {
        clickPreference(settings, "SettingsActivity.SignOut");
        // The sign-out dialog is a framework DialogFragment tagged with the preference key. Its
        // decor view gives the test the account list and footer buttons.
        return ((android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsActivity.SignOut")).getDialog().getWindow().getDecorView();
    }

    @Test
    public void newUserSignsInAndALaterLaunchGoesStraightToTheForms() throws Exception {
        mHost.launch(MainActivity.class);
        // A first launch with no stored account goes to the splash, not the forms.
        assertTrue(mHost.top() instanceof SplashActivity);
        mHost.top().findViewById(R.id.activity_splash_connect_button).performClick();
        mHost.settle();
        Activity signInPage = mHost.top();
        assertTrue(signInPage instanceof SignInActivity);
        mHost.authorize(signInPage);

        // Both accounts of the sign-in are stored; the first is current and its lists fetched.
        assertTrue(signInPage.isFinishing());
        assertTrue(mHost.top() instanceof MainActivity);
        // Both accounts from one sign-in are stored, in this order. The next assertion shows that
        // only the first matches the current hash.
        assertEquals("Riverside Books,Hillside Garden Club",
                rows(ChimpBotContract.LoginAccountTable.buildContentUri(), "account_details_account_name", null));
        assertEquals("Riverside Books", rows(ChimpBotContract.LoginAccountTable.buildContentUri(),
                "account_details_account_name", "apikeyhash=?", hash()));
        // The stored total for the current account is 2, matching the two list names below.
        assertEquals("2", rows(TOTALS, "total_items", "apikeyhash=?", hash()));
        assertEquals("Reading Club,Author Evenings", rows(LISTS, "list_instance_name", "apikeyhash=?", hash()));

        mHost.top().finish();
        // The account is now stored, so a relaunch stays on MainActivity with no splash.
        MainActivity again = mHost.launch(MainActivity.class);
        assertEquals(again, mHost.top());
        assertTrue(AppHost.visibleTexts(again).contains(again.getString(R.string.create_form)));
    }

    @Test
    public void createAFormOnAChosenListWithPreselectedInterests() throws Exception {
        MainActivity forms = signIn();
        CreateFormActivity create = createForm(forms, "Shop kiosk");
        ListView lists = (ListView) create.findViewById(R.id.fragment_choose_list_instance_listview);
        // The chooser shows a heading row first and another text last, with the lists between
        // them. Each list row shows its name, creation date and subscriber count.
        assertEquals("[Choose a list, Reading Club, Created Jan 05, 2016, 2, subscribers, Author Evenings,"
                + " Created Sep 12, 2016, 1, subscribers, Chimpadeedoo]", AppHost.visibleTexts(create).toString());
        // Position 0 is the heading, so position 1 is the first list.
        click(lists, 1);
        mHost.settle();

        // The list's merge fields and interest categories are fetched for the new form.
        String formId = rows(SubscribeDataContract.FormFieldTable.CONTENT_URI, "form_field_form_id",
                "form_field_id=?", "EMAIL");
        // Merge fields come first, then the list's four interest categories, all stored under the
        // new form's id.
        assertEquals("EMAIL,FNAME,LNAME,PHONE,AGE,BIRTHDAY,WEBSITE,ZIP,c100,c200,c300,c400",
                rows(SubscribeDataContract.FormFieldTable.CONTENT_URI, "form_field_id", "form_field_form_id=?", formId));
        ((Switch) create.findViewById(R.id.fragment_configure_interests_preference_switch)).setChecked(true);
        for (View fiction : create.getWindow().getDecorView().getTouchables()) {
            if (fiction instanceof CheckBox && "Fiction".contentEquals(((CheckBox) fiction).getText())) {
                fiction.performClick();
            }
        }
        create.findViewById(R.id.fragment_configure_interests_create_button).performClick();
        mHost.settle();

        assertTrue(create.isFinishing());
        // Ticking the Fiction box stores a JSON array of one interest id as the default value of
        // category c100.
        assertEquals("[\"i101\"]", rows(SubscribeDataContract.FormFieldTable.CONTENT_URI, "form_field_default_value",
                "form_field_form_id=? AND form_field_id=?", formId, "c100"));
        assertEquals("Shop kiosk", rows(FORMS, "form_name", "form_id=?", formId));
        assertEquals(forms, mHost.top());
        assertTrue(AppHost.visibleTexts(forms).containsAll(Arrays.asList("Shop kiosk", "Reading Club")));
    }

    @Test
    public void formsScreenShowsTheFormsAndRenamesReplicatesAndDeletesThem() throws Exception {
        MainActivity forms = signIn();
        DataManager dataManager = new DataManager(forms);
        // The call is async, so the settle lets the form row and its card appear before the color
        // is set.
        dataManager.createDefaultFormAsync("b1c2d3e4f5", "Reading Club", "front", "Front desk");
        mHost.settle();
        dataManager.setFormBackgroundColor("front", 0xff336699);
        // A FAILED member row for the form makes its card show the error subscribers icon asserted
        // below.
        ContentValues failed = new ContentValues();
        failed.put("member_form_id", "front");
        failed.put("member_status", "FAILED");
        mResolver.insert(SubscribeDataContract.MemberTable.CONTENT_URI, failed);
        mHost.settle();

        View card = card(forms, "front");
        assertTrue(AppHost.visibleTexts(forms).containsAll(Arrays.asList("Front desk", "Reading Club")));
        ImageView subscribers = (ImageView) card.findViewById(R.id.fragment_preview_form_manage_subscribers_imageview);
        assertEquals(R.drawable.subscribers_error, shadowOf(subscribers.getDrawable()).getCreatedFromResId());

        formAction(forms, "front", 0);
        // The name dialog's separator line spans the dialog's footer.
        View separator = ((DialogFragment) forms.getSupportFragmentManager().findFragmentByTag("MainActivity.FormName"))
                .getDialog().findViewById(R.id.view_dialog_footer_primary_button_separatorview);
        // The separator must span its parent's full width, not a narrower width.
        assertEquals(((View) separator.getParent()).getWidth(), separator.getWidth());
        chooseName("Entrance");
        assertEquals("Entrance", ((TextView) card.findViewById(R.id.fragment_preview_form_name_textview)).getText().toString());
        assertEquals("Entrance", rows(FORMS, "form_name", "form_id=?", "front"));

        // Replicating asks for a new name, then opens create-form. There, position 2 picks the
        // second list, as the list-name assertion below shows.
        formAction(forms, "front", 1);
        chooseName("Garden copy");
        CreateFormActivity create = (CreateFormActivity) mHost.top();
        click((ListView) create.findViewById(R.id.fragment_choose_list_instance_listview), 2);
        mHost.settle();
        create.findViewById(R.id.fragment_configure_interests_create_button).performClick();
        mHost.settle();
        assertEquals("Entrance,Garden copy", rows(FORMS, "form_name", "apikeyhash=?", hash()));
        assertEquals("Reading Club,Author Evenings", rows(FORMS, "form_list_name", "apikeyhash=?", hash()));
        // The copy keeps the original's color. Java prints the int as signed: 0xff336699 is
        // 4281558681 minus 2^32, which gives "-13408615" for each row.
        assertEquals(0xff336699 + "," + 0xff336699, rows(FORMS, "form_background_color", "apikeyhash=?", hash()));
        assertEquals(2, cards(forms));

        // The delete action asks for confirmation, and the positive button carries it out.
        formAction(forms, "front", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        assertEquals("Garden copy", rows(FORMS, "form_name", "apikeyhash=?", hash()));
        // Deleting the form also removed its member row, so the member table reads "".
        assertEquals("", rows(SubscribeDataContract.MemberTable.CONTENT_URI, "member_status", null));
        assertNull(card(forms, "front"));
        assertEquals(1, cards(forms));
    }

    @Test
    public void connectAnotherAccountFromTheSettings() throws Exception {
        MainActivity forms = signIn();
        Uri accounts = ChimpBotContract.LoginAccountTable.buildContentUri();
        // A kiosk signed in to one account.
        mResolver.delete(accounts, "account_details_account_name=?", new String[] {"Hillside Garden Club"});

        Activity settings = openSettings(forms);
        clickPreference(settings, "SettingsActivity.ConnectAccount");
        Activity connectPage = mHost.top();
        assertTrue(connectPage instanceof ConnectActivity);
        mHost.authorize(connectPage);

        assertTrue(connectPage.isFinishing());
        // The toast counts every connected account, which is 2 after the reconnect.
        assertEquals("2 accounts connected", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(accounts, "account_details_account_name", null).contains("Hillside Garden Club"));
        // The completion goes to this app alone.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any ACTION_CONNECT_COMPLETE broadcast must be limited to this package. The loop
            // asserts nothing if no such broadcast was sent.
            if (ChimpBotBroadcastHelper.ACTION_CONNECT_COMPLETE.equals(sent.getAction())) {
                assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getPackage());
            }
        }
    }

    @Test
    public void signOutOfSomeAccountsThenAllFromTheSettings() throws Exception {
        MainActivity forms = signIn();
        Uri accounts = ChimpBotContract.LoginAccountTable.buildContentUri();
        Activity settings = openSettings(forms);

        // The current account goes; the other one becomes current and its lists are fetched.
        View dialog = openSignOutDialog(settings);
        ((ListView) dialog.findViewById(R.id.dialog_fragment_sign_out_list)).getChildAt(0).performClick();
        dialog.findViewById(R.id.view_dialog_footer_primary_button).performClick();
        mHost.settle();
        assertEquals("Hillside Garden Club", rows(accounts, "account_details_account_name", null));
        assertEquals("Hillside Garden Club", rows(accounts, "account_details_account_name", "apikeyhash=?", hash()));
        assertEquals("Club Members", rows(LISTS, "list_instance_name", "apikeyhash=?", hash()));

        dialog = openSignOutDialog(settings);
        // The sign-out-all row selects every account. After it, no account rows remain and the app
        // returns to the splash.
        dialog.findViewById(R.id.dialog_fragment_sign_out_all_container).performClick();
        dialog.findViewById(R.id.view_dialog_footer_primary_button).performClick();
        mHost.settle();
        assertEquals("", rows(accounts, "apikeyhash", null));
        assertTrue(forms.isFinishing());
        assertTrue(mHost.top() instanceof SplashActivity);
    }

    @Test
    public void listScreensRefreshAndPageTheLists() throws Exception {
        MainActivity forms = signIn();
        // No lists stored yet while the launcher's refresh runs.
        mResolver.delete(LISTS, "apikeyhash=?", new String[] {hash()});
        mResolver.delete(TOTALS, "apikeyhash=?", new String[] {hash()});
        ActivityManager.RunningServiceInfo refreshing = new ActivityManager.RunningServiceInfo();
        refreshing.service = new ComponentName(forms, RefreshListInstancesIntentService.class);
        ShadowActivityManager activityManager = shadowOf((ActivityManager) forms.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setServices(Collections.singletonList(refreshing));

        CreateFormActivity create = createForm(forms, "Lobby");
        View progress = create.findViewById(R.id.activity_create_form_progress_container);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(AppHost.visibleTexts(create).contains(create.getString(R.string.no_lists_message)));
        // The empty screen's refresh menu item fetches the lists right away, even while the
        // service still reports as running.
        create.findViewById(R.id.menu_empty_list_instances_refresh_menuitem).performClick();
        mHost.settle();
        ListView lists = (ListView) create.findViewById(R.id.fragment_choose_list_instance_listview);
        assertEquals("Reading Club,Author Evenings", rows(LISTS, "list_instance_name", "apikeyhash=?", hash()));
        // Two lists plus the two non-list rows.
        assertEquals(2 + 2, lists.getCount());

        // The launcher's refresh ends.
        activityManager.setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        create.startService(RefreshListInstancesIntentService.newIntent(create));
        mHost.settle();
        assertEquals(View.GONE, progress.getVisibility());

        // One list of the two is stored: scrolling to the end fetches the next page.
        mResolver.delete(LISTS, "list_instance_name=?", new String[] {"Author Evenings"});
        mHost.settle();
        lists = (ListView) create.findViewById(R.id.fragment_choose_list_instance_listview);
        assertEquals(1 + 2, lists.getCount());
        shadowOf(lists).getOnScrollListener().onScrollStateChanged(lists, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        mHost.settle();
        assertEquals("Reading Club,Author Evenings", rows(LISTS, "list_instance_name", "apikeyhash=?", hash()));
        assertEquals(2 + 2, lists.getCount());
    }

    @Test
    public void offlineTheListRefreshesEnd() throws Exception {
        MainActivity forms = signIn();
        CreateFormActivity create = createForm(forms, "Lobby");
        ConnectivityManager connectivity = (ConnectivityManager) forms.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the network disconnected and stopping the server makes every later fetch fail.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        mServer.stop();

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) create.findViewById(R.id.fragment_choose_list_instance_refresh_container);
        swipe.setRefreshing(true);
        // The refresh listener is a private field, so reflection fires onRefresh as a swipe would.
        // setRefreshing(true) comes first, so the assertion checks that the failed refresh turned
        // it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        mHost.settle();
        assertFalse(swipe.isRefreshing());
        // A failed refresh leaves the stored lists as they were.
        assertEquals("Reading Club,Author Evenings", rows(LISTS, "list_instance_name", "apikeyhash=?", hash()));

        // A launch offline leaves no lists stored; the empty screen's refresh ends too.
        create.finish();
        forms.finish();
        // Launching offline fetches nothing, so this create-form screen starts with no lists.
        create = createForm(mHost.launch(MainActivity.class), "Lobby");
        assertTrue(AppHost.visibleTexts(create).contains(create.getString(R.string.no_lists_message)));
        View refresh = create.findViewById(R.id.menu_empty_list_instances_refresh_menuitem);
        refresh.performClick();
        mHost.settle();
        swipe = (SwipeRefreshLayout) create.findViewById(R.id.fragment_empty_list_instances_refresh_container);
        assertFalse(swipe.isRefreshing());
        // After the failed refresh, the menu item is enabled again, ready for another try.
        assertTrue(refresh.isEnabled());
    }
}
