/*
 * Writes an old install with writeLegacyInstall: settings, texts, pictures and database rows. It
 * then launches screens through AppHost against its server. The launch test checks that a key the
 * server accepts is migrated into one form and its member rows, with statuses and errors carried
 * over. The second test checks that a refused key, or no network, leaves MainActivity finishing.
 * The export test drives the settings dialog to write the chosen old list as CSV. Local receivers
 * are forgotten before and after each test so none carries over.
 */
package com.meltetec.chimpadeedoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.init.SplashActivity;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.settings.SettingsActivity;
import com.meltetec.api.MergeField;
import com.meltetec.api.MergeVar;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.chimpadeedoo.model.Subscription;
import com.meltetec.chimpadeedoo.model.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * An install of the predecessor app, its settings and database written as that app kept them,
 * met by the launcher and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyInstallTest {
    /**
     * The server accepts this key, unlike the one in the refusal test.
     */
    private static final String OLD_KEY = "5d1c0a9e7b3f4e2d8c6a0b1f9e7d5c3a-us1";
    private static final String LIST_ID = "b1c2d3e4f5";

    private final AppHost mHost = new AppHost();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears local receivers left from an earlier test before the server starts.
        AppHost.forgetLocalReceivers();
        mHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        mHost.stop();
        AppHost.forgetLocalReceivers();
    }

    @Test
    public void launchMigratesLegacyInstallAndShowsItsForm() throws Exception {
        writeLegacyInstall(OLD_KEY);

        // The launch runs the migration; seeing "My form" shows MainActivity opened on the
        // migrated form.
        mHost.launch(MainActivity.class);

        Activity top = mHost.top();
        assertTrue(top instanceof MainActivity);
        assertTrue(AppHost.visibleTexts(top).contains("My form"));
        SharedPreferencesHelper helper = new SharedPreferencesHelper(mContext);
        assertTrue(helper.isMigrated());
        assertTrue(helper.getApikey().endsWith("-us1"));

        // Forms are keyed by the hash of the migrated key, and exactly one is made.
        Cursor form = mContext.getContentResolver().query(SubscribeDataContract.FormTable.CONTENT_URI,
                new String[]{"form_name", "form_list_instance_id", "form_opt_in_type", "form_title_text_color",
                        "form_button_background_color", "form_original_background_file_path"},
                "apikeyhash=?", new String[]{helper.getApikeyhash()}, null);
        assertEquals(1, form.getCount());
        form.moveToFirst();
        assertEquals(mContext.getString(R.string.my_migrated_form), form.getString(0));
        assertEquals(LIST_ID, form.getString(1));
        // The opt-in label "Don't send Opt-In or Welcome Email" becomes SINGLE.
        assertEquals("SINGLE", form.getString(2));
        // The title's color becomes the title text color, and the button text's color becomes the
        // button background color.
        assertEquals(0xFF112233, form.getInt(3));
        assertEquals(0xFFFFCC00, form.getInt(4));
        // The form keeps the path of the old background picture.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "club.png").getPath(), form.getString(5));

        Cursor members = mContext.getContentResolver().query(SubscribeDataContract.MemberTable.CONTENT_URI,
                new String[]{"member_merge_fields_map", "member_status", "member_error",
                        "member_interest_categories_map"}, null, null, null);
        // Each member row gives one string: first name, status, error detail, birthday and the
        // c100 interests. The strings are sorted so row order does not matter.
        List<String> states = new ArrayList<>();
        while (members.moveToNext()) {
            JSONObject fields = new JSONObject(members.getString(0));
            states.add(fields.getString("FNAME") + " " + members.getString(1) + " "
                    + new JSONObject(members.getString(2)).optString("detail") + " " + fields.optString("BIRTHDAY")
                    + new JSONObject(members.getString(3)).optString("c100"));
        }
        Collections.sort(states);
        // Only the three Reading Club rows appear; Tom's row on the other list does not. Ann's
        // PENDING becomes FAILED with the network error message, her birthday loses its year and
        // her two groups become i101 and i103. Bo keeps his error text, and Cy stays SUCCESS.
        assertEquals(Arrays.asList(
                "Ann FAILED " + mContext.getString(R.string.network_error_message) + " {\"month\":11,\"day\":28}[\"i101\",\"i103\"]",
                "Bo FAILED Invalid email ", "Cy SUCCESS  "), states);
    }

    @Test
    public void launchGoesOnToSignInWhenTheOldKeyIsRefusedOrOffline() throws Exception {
        writeLegacyInstall("0123456789abcdef0123456789abcdef-us1");
        // The server refuses this key, so MainActivity finishes and SplashActivity is on top.
        assertTrue(mHost.launch(MainActivity.class).isFinishing());
        assertTrue(mHost.top() instanceof SplashActivity);

        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even OLD_KEY is not migrated, and MainActivity again finishes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(ChimpadeedooKeys.APIKEY, OLD_KEY).commit();
        assertTrue(mHost.launch(MainActivity.class).isFinishing());
        assertFalse(new SharedPreferencesHelper(mContext).isMigrated());
    }

    @Test
    public void settingsExportsTheChosenLegacyListAsCsv() throws Exception {
        writeLegacyInstall(OLD_KEY);
        // Di's first name holds quotes and a comma and LNAME holds a newline, so the CSV must
        // quote those fields and double the inner quotes.
        Subscription di = subscription("di@example.com", "Di \"Dee\", Jr", LIST_ID, Subscription.Status.SUCCESS, null);
        di.mergeFields = Arrays.asList(di.mergeFields.get(0), di.mergeFields.get(1), new MergeField("LNAME", "Ng\nLee"));
        new Database(mContext).insertSubscription(di);
        Activity settings = mHost.launch(SettingsActivity.class);

        ListView preferences = (ListView) settings.findViewById(android.R.id.list);
        // The tap opens the dialog; settle lets it appear before it is looked up by tag.
        clickRow(preferences, android.R.id.title, mContext.getString(R.string.export_subscribers));
        mHost.settle();
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsActivity.ExportChimpadeedoo");
        ListView lists = (ListView) dialog.getDialog().findViewById(R.id.dialog_fragment_chimpadeedoo_export_list);
        View export = dialog.getDialog().findViewById(R.id.view_dialog_footer_primary_button);
        clickRow(lists, android.R.id.text1, "Old list");
        // After Old list is tapped, the export button is still disabled.
        assertFalse(export.isEnabled());
        clickRow(lists, android.R.id.text1, "Reading Club");
        export.performClick();

        // Export starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the CSV file as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File csv = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // An empty LNAME gives a trailing comma, "Di "Dee", Jr" becomes "Di ""Dee"", Jr" inside
        // quotes, and the newline stays within its quoted field.
        assertEquals("EMAIL,FNAME,LNAME\nann@example.com,Ann,\nbo@example,Bo,\ncy@example.com,Cy,\n"
                + "di@example.com,\"Di \"\"Dee\"\", Jr\",\"Ng\nLee\"\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Taps the row of the list view whose text is the given one. As with a finger, the list hears
     * no tap on a disabled row.
     */
    private static void clickRow(ListView listView, int textId, String text) {
        for (int position = 0; position < listView.getAdapter().getCount(); position++) {
            // Each row is built from the adapter rather than taken from visible children, so rows
            // off screen can match too.
            View row = listView.getAdapter().getView(position, null, listView);
            TextView textView = (TextView) row.findViewById(textId);
            if (textView != null && text.equals(textView.getText().toString())) {
                // On a disabled row the method returns without clicking.
                if (listView.getAdapter().isEnabled(position)) {
                    listView.performItemClick(row, position, listView.getAdapter().getItemId(position));
                }
                return;
            }
        }
        // No row matches, so the test fails naming the text.
        throw new AssertionError(text + " not listed");
    }

    private void writeLegacyInstall(String apikey) throws Exception {
        // The old preferences: the key, the chosen list by name, the opt-in choice as its label,
        // the layout and the picture paths.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(ChimpadeedooKeys.APIKEY, apikey)
                .putString(ChimpadeedooKeys.LISTS, "Reading Club")
                .putString(ChimpadeedooKeys.OPT_IN, "Don't send Opt-In or Welcome Email")
                .putInt(ChimpadeedooKeys.LAYOUT, 1)
                .putString(ChimpadeedooKeys.BACKGROUND, image("club.png", 0xFF2E7D32))
                .putString(ChimpadeedooKeys.LOGO, image("logo.png", 0xFFFFFFFF))
                .commit();
        // Each text carries a color and a font; the title and button colors reappear in the
        // migrated form.
        Chimpadeedoo.setTitle(mContext, new Text("title", "Join the club", 0xFF112233, "monospace"));
        Chimpadeedoo.setDescription(mContext, new Text("content", "Books every month", 0xFF445566, "monospace"));
        Chimpadeedoo.setButton(mContext, new Text("button", "Sign me up", 0xFFFFCC00, "monospace"));

        Database database = new Database(mContext);
        // Three lists. Every subscription written here goes to Reading Club except Tom's on Author
        // Evenings, and Old list gets none.
        database.insertLists(list(LIST_ID, "Reading Club"), list("a9b8c7d6e5", "Author Evenings"),
                list("f0e1d2c3b4", "Old list"));
        // The int and boolean arrays pair with the three merge vars index by index.
        database.insertMergeVars(LIST_ID, new MergeVar[]{mergeVar("FNAME"), mergeVar("LNAME"), mergeVar("EMAIL")},
                new int[]{1, 2, 0}, new boolean[]{true, false, true});
        Subscription ann = subscription("ann@example.com", "Ann", LIST_ID, Subscription.Status.PENDING, null);
        // Ann's birthday keeps a full date, and GROUPINGS holds JSON in which nameValuePairs wraps
        // each group's name and comma-separated groups.
        ann.mergeFields = Arrays.asList(ann.mergeFields.get(0), ann.mergeFields.get(1),
                new MergeField("BIRTHDAY", "1990-11-28"), new MergeField("GROUPINGS",
                        "{\"values\":[{\"nameValuePairs\":{\"groups\":\"Fiction, Poetry\",\"name\":\"Favourite genres\"}}]}"));
        database.insertSubscription(ann);
        database.insertSubscription(subscription("bo@example", "Bo", LIST_ID, Subscription.Status.FAILED, "Invalid email"));
        database.insertSubscription(subscription("cy@example.com", "Cy", LIST_ID, Subscription.Status.SUCCESS, null));
        database.insertSubscription(subscription("tom@example.com", "Tom", "a9b8c7d6e5", Subscription.Status.SUCCESS, null));
    }

    /**
     * A picture file on the device's storage, where the old app kept chosen pictures.
     */
    private static String image(String name, int color) throws Exception {
        // Writes a 64 by 40 PNG filled with one color to external storage and returns its path for
        // the preferences.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static MergeVar mergeVar(String tag) throws Exception {
        MergeVar mergeVar = new MergeVar();
        mergeVar.loadFromJson(new JSONObject().put("tag", tag).put("name", tag).put("field_type", "text"));
        return mergeVar;
    }

    private static MailingList list(String id, String name) throws Exception {
        MailingList list = new MailingList();
        list.loadFromJson(new JSONObject().put("id", id).put("name", name).put("stats", new JSONObject()));
        return list;
    }

    private static Subscription subscription(String email, String firstName, String listId,
            Subscription.Status status, String error) {
        Subscription subscription = new Subscription();
        subscription.email = email;
        subscription.listId = listId;
        subscription.status = status;
        subscription.error = error;
        // Every subscription starts with EMAIL and FNAME, which callers reuse at index 0 and 1
        // when they extend the list.
        subscription.mergeFields = Arrays.asList(new MergeField("EMAIL", email), new MergeField("FNAME", firstName));
        return subscription;
    }
}
