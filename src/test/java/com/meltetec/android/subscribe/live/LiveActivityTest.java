/*
 * Robolectric tests of live mode, where a form's fields are shown on a tablet, checked, and each
 * sign-up sent to the mail service served by the host's server, with its outcome kept locally.
 * Before each test the server starts and an account is signed in; a form is created through
 * LiveForm and opened either from the main forms screen or directly by intent. Field views are the
 * live form's direct FieldView children, driven by finding their inputs by class. Sent members are
 * read back from the server through StoreProbe, while LiveForm.members lists the locally kept
 * results with their status. Leaving with and without a PIN, rotation, every field type and failed
 * sends are covered as well.
 */
package com.meltetec.android.subscribe.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.designer.OptInType;
import com.meltetec.android.subscribe.form.view.FieldView;
import com.meltetec.android.subscribe.form.view.FormFieldChoicesText;
import com.meltetec.android.subscribe.form.view.TextFormFieldView;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.chimpadeedoo.R;
import com.meltetec.stubserver.MailServiceStub;
import com.meltetec.stubserver.StoreProbe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Live mode on a tablet: sign-ups collected from a form and sent to the stand-in mail service,
 * and leaving live mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveActivityTest {
    /**
     * Message shown under each required field left empty; tests count or look for it among the
     * visible texts.
     */
    private static final String REQUIRED = "This field is required.";

    /**
     * One host per test; it starts the server and is stopped after each test.
     */
    private final AppHost mHost = new AppHost();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test; one test stops it midway so that a send fails.
     */
    private MailServiceStub mServer;

    @Before
    public void signIn() throws Exception {
        mServer = mHost.startServer();
        LiveForm.signIn(mContext, LiveForm.RIVERSIDE_KEY);
    }

    @After
    public void stop() {
        mHost.stop();
    }

    @Test
    public void goLiveFromTheFormsScreenAndCollectSignUps() throws Exception {
        // The interest id given at creation, i401, is sent as a set interest with every member, as
        // the checks on both sign-ups show.
        LiveForm.create(mContext, LiveForm.READING_CLUB, "c400", "[\"i401\"]");
        Activity live = goLive(mHost.launch(MainActivity.class));

        List<String> texts = AppHost.visibleTexts(live);
        // The header texts come first and the submit button's label last; describe lists the field
        // views in form order.
        assertEquals(Arrays.asList("Stay in touch", "Sign up for our newsletter."), texts.subList(0, 2));
        assertEquals("Sign up", texts.get(texts.size() - 1));
        assertEquals(Arrays.asList("TextFormFieldView Email address", "TextFormFieldView First Name",
                "TextFormFieldView Last Name", "TextFormFieldView Phone", "TextFormFieldView Age",
                "BirthdayFormFieldView Birthday", "TextFormFieldView Zip Code", "MultiChoiceDialogView Favourite genres",
                "MultiChoiceLabeledSpinnerView Nearest shop", "MultiChoiceDialogView Preferred format"), describe(live));

        signUp(live, "kim@example.com", "Kim");
        mHost.settle();
        // The success animation's end clears the form for the next person.
        assertEquals("", text(fieldViews(live).get(0)));
        JsonObject kim = StoreProbe.member(mServer, LiveForm.READING_CLUB, "kim@example.com");
        // Without a single opt-in setting the member is sent as pending; the later list set to
        // single opt-in gives subscribed.
        assertEquals("pending", kim.get("status").getAsString());
        assertEquals("{\"EMAIL\":\"kim@example.com\",\"FNAME\":\"Kim\"}", kim.get("merge_fields").toString());
        assertEquals("{\"i401\":true}", kim.get("interests").toString());

        signUp(live, "lee@example.com", "Lee");
        mHost.settle();
        JsonObject lee = StoreProbe.member(mServer, LiveForm.READING_CLUB, "lee@example.com");
        assertEquals("{\"i401\":true}", lee.get("interests").toString());
        // Both sends are kept locally, in the order made, each starting with SUCCESS.
        List<String> members = LiveForm.members(mContext);
        assertEquals(2, members.size());
        assertTrue(members.get(0).startsWith("SUCCESS") && members.get(1).startsWith("SUCCESS"));
    }

    @Test
    public void leaveLiveModeWithoutAndWithPin() throws Exception {
        LiveForm.create(mContext, LiveForm.READING_CLUB);
        Activity main = mHost.launch(MainActivity.class);
        Activity live = goLive(main);
        // With no PIN stored, back leaves live mode straight away.
        live.onBackPressed();
        mHost.settle();
        assertSame(main, mHost.top());

        new SharedPreferencesHelper(mContext).setPinCode("1234");
        live = goLive(main);
        live.onBackPressed();
        mHost.settle();
        // Once a PIN is set, back opens the PIN dialog; its secondary button dismisses it and live
        // mode stays on top.
        pinDialog(live).getDialog().findViewById(R.id.view_dialog_footer_secondary_button).performClick();
        mHost.settle();
        assertNull(live.getFragmentManager().findFragmentByTag("LiveActivity.PinCode"));
        assertSame(live, mHost.top());

        // The exit button opens the same PIN dialog as back.
        live.findViewById(R.id.activity_live_exit_imagebutton).performClick();
        mHost.settle();
        LiveForm.enterPin(pinDialog(live), "4321");
        mHost.settle();
        // A wrong PIN shows a toast and keeps the dialog showing, with live mode still on top.
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
        assertTrue(pinDialog(live).getDialog().isShowing());
        assertSame(live, mHost.top());
        // The right PIN closes live mode and returns to the main screen.
        LiveForm.enterPin(pinDialog(live), "1234");
        mHost.settle();
        assertSame(main, mHost.top());
    }

    @Test
    public void requiredFieldsAndEmailAreCheckedBeforeSending() throws Exception {
        Activity live = launch(LiveForm.create(mContext, LiveForm.READING_CLUB), LiveForm.READING_CLUB);
        live.findViewById(R.id.activity_live_submit_button).performClick();
        mHost.settle();
        // An empty submit marks two fields as required and sends nothing.
        assertEquals(2, Collections.frequency(AppHost.visibleTexts(live), REQUIRED));
        assertEquals("Some fields need your attention.", ShadowToast.getTextOfLatestToast());

        // A malformed email is reported instead of the required messages, and nothing is kept.
        signUp(live, "kim@", "Kim");
        mHost.settle();
        assertTrue(AppHost.visibleTexts(live).contains("Enter a valid email address."));
        assertFalse(AppHost.visibleTexts(live).contains(REQUIRED));
        assertEquals(0, LiveForm.members(mContext).size());
    }

    @Test
    public void rotationKeepsBackgroundAndEntryAndSendsOnlyOnSubmit() throws Exception {
        String formId = LiveForm.create(mContext, LiveForm.READING_CLUB);
        // A 64 by 40 PNG written to the cache directory becomes the form's original background
        // image.
        File file = new File(mContext.getCacheDir(), "background.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new DataManager(mContext).setFormOriginalBackgroundImage(formId, file.getPath());
        Activity live = launch(formId, LiveForm.READING_CLUB);
        // An empty submit first raises required errors, which the later rotation must not bring
        // back once the entry is sent.
        live.findViewById(R.id.activity_live_submit_button).performClick();
        mHost.settle();
        type(fieldViews(live).get(0), "kim@example.com");
        type(fieldViews(live).get(1), "Kim");

        // Background tasks are held in a paused executor, so the rotated screen's own background
        // load has not run when the image is checked.
        PausedExecutorService backgroundLoads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(backgroundLoads);
        live = mHost.rotate("+port");
        // Before the new screen's own background load has run, the kept background shows.
        assertNotNull(((BitmapDrawable) ((ImageView) live.findViewById(R.id.activity_live_background_image_container))
                .getDrawable()).getBitmap());
        // The default executor is restored and the held loads are run, so later tasks run as
        // usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        backgroundLoads.runAll();
        mHost.settle();
        // The typed email survives rotation, and nothing is sent before submit.
        assertEquals("kim@example.com", text(fieldViews(live).get(0)));
        assertEquals(0, LiveForm.members(mContext).size());

        live.findViewById(R.id.activity_live_submit_button).performClick();
        mHost.settle();
        assertNotNull(StoreProbe.member(mServer, LiveForm.READING_CLUB, "kim@example.com"));
        live = mHost.rotate("+land");
        mHost.settle();
        // After a successful send and another rotation, no required messages reappear.
        assertFalse(AppHost.visibleTexts(live).contains(REQUIRED));
    }

    @Test
    public void everyFieldTypeSendsItsValue() throws Exception {
        String formId = LiveForm.create(mContext, LiveForm.READING_CLUB);
        // The WEBSITE field is made visible so it appears among the fields, at index 6.
        new DataManager(mContext).setFormFieldVisibility(formId, "WEBSITE", true);
        Activity live = launch(formId, LiveForm.READING_CLUB);
        List<FieldView> fields = fieldViews(live);
        // Plain text, number and web address fields get their keyboards.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, inputType(fields.get(1)));
        // Index 4 is Age, a decimal number field, which is why its value reaches the server as
        // 42.0.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, inputType(fields.get(4)));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, inputType(fields.get(6)));
        type(fields.get(3), "217-555-0101");
        type(fields.get(4), "42");
        // Months are zero-based, so (2000, 2, 5) is sent as the birthday "03/05".
        pickDate(fields.get(5), 2000, 2, 5);
        type(fields.get(6), "http://kim.example");
        type(fields.get(7), "02134");
        // Two genres, one shop and one format make up the four interests checked below.
        pick(fields.get(8), 0, 2);
        Spinner shops = (Spinner) find(fields.get(9), Spinner.class);
        // The spinner's popup is opened before the selection is set, as a user would do.
        shops.performClick();
        shops.setSelection(2);
        pick(fields.get(10), 1);
        signUp(live, "kim@example.com", "Kim");
        mHost.settle();
        JsonObject kim = StoreProbe.member(mServer, LiveForm.READING_CLUB, "kim@example.com");
        // sorted copies the named keys in a fixed order, so the string does not depend on the
        // server's key order.
        assertEquals("{\"EMAIL\":\"kim@example.com\",\"FNAME\":\"Kim\",\"PHONE\":\"217-555-0101\",\"AGE\":42.0,"
                + "\"BIRTHDAY\":\"03/05\",\"WEBSITE\":\"http://kim.example\",\"ZIP\":\"02134\"}",
                sorted(kim.getAsJsonObject("merge_fields"), "EMAIL", "FNAME", "PHONE", "AGE", "BIRTHDAY", "WEBSITE", "ZIP"));
        assertEquals(4, kim.getAsJsonObject("interests").size());
        assertTrue(kim.getAsJsonObject("interests").has("i103") && kim.getAsJsonObject("interests").has("i202"));

        formId = LiveForm.create(mContext, "a9b8c7d6e5");
        // With single opt-in the member is sent as subscribed, and this list's date field is sent
        // with its year: (2017, 4, 6) gives "05/06/2017".
        new DataManager(mContext).updateFormSettings(formId, OptInType.SINGLE);
        live = launch(formId, "a9b8c7d6e5");
        fields = fieldViews(live);
        pickDate(fields.get(2), 2017, 4, 6);
        Spinner dropdown = (Spinner) find(fields.get(3), Spinner.class);
        dropdown.performClick();
        dropdown.setSelection(3);
        pick(fields.get(4), 1);
        signUp(live, "kim@example.com", "Kim");
        mHost.settle();
        kim = StoreProbe.member(mServer, "a9b8c7d6e5", "kim@example.com");
        assertEquals("subscribed", kim.get("status").getAsString());
        assertEquals("{\"VISIT\":\"05/06/2017\",\"SEATS\":\"3 or more\",\"CONTACT\":\"Phone\"}",
                sorted(kim.getAsJsonObject("merge_fields"), "VISIT", "SEATS", "CONTACT"));

        // A different account signs in, and its list has an address field opened as a dialog.
        LiveForm.signIn(mContext, LiveForm.HILLSIDE_KEY);
        live = launch(LiveForm.create(mContext, "f0e1d2c3b4"), "f0e1d2c3b4");
        fields = fieldViews(live);
        find(fields.get(2), EditText.class).performClick();
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.view_address_line1_edittext)).setText("1 Elm St");
        ((EditText) address.findViewById(R.id.view_address_city_edittext)).setText("Portland");
        Spinner countries = (Spinner) address.findViewById(R.id.view_address_countries_spinner);
        countries.performClick();
        countries.setSelection(1);
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        // An edit in a dialog left without OK is not applied by the next dialog's OK, pressed here
        // before that dialog's first layout.
        find(fields.get(2), EditText.class).performClick();
        address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.view_address_line1_edittext)).setText("2 Oak Ave");
        // Canceling drops the "2 Oak Ave" edit, so the next dialog's OK keeps "1 Elm St".
        address.cancel();
        find(fields.get(2), EditText.class).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        signUp(live, "kim@example.com", "Kim");
        mHost.settle();
        kim = StoreProbe.member(mServer, "f0e1d2c3b4", "kim@example.com");
        assertEquals("1 Elm St", kim.getAsJsonObject("merge_fields").getAsJsonObject("ADDRESS").get("addr1").getAsString());
        assertEquals("Portland", kim.getAsJsonObject("merge_fields").getAsJsonObject("ADDRESS").get("city").getAsString());
        // The country is compared with the spinner's own item, so the test does not depend on the
        // country list's contents.
        assertEquals(countries.getItemAtPosition(1).toString(),
                kim.getAsJsonObject("merge_fields").getAsJsonObject("ADDRESS").get("country").getAsString());
    }

    @Test
    public void refusedAndOfflineSignUpsAreKeptAsFailedWithTheirError() throws Exception {
        Activity live = launch(LiveForm.create(mContext, LiveForm.READING_CLUB), LiveForm.READING_CLUB);
        // The server refuses this address, and stopping it makes the next send fail with the app's
        // network error message.
        signUp(live, "kim@localhost", "Kim");
        mHost.settle();
        mServer.stop();
        signUp(live, "lee@example.com", "Lee");
        mHost.settle();
        // Both failures are kept in send order as FAILED with a JSON detail and an empty errors
        // list.
        assertEquals(Arrays.asList("FAILED {\"detail\":\"Please provide a valid email address.\",\"errors\":[]}",
                "FAILED {\"detail\":\"" + mContext.getString(R.string.network_error_message) + "\",\"errors\":[]}"),
                LiveForm.members(mContext));
    }

    /**
     * Taps the form card's full-screen button on the forms screen.
     */
    private Activity goLive(Activity main) {
        // The form card on the forms screen opens live mode, which becomes the top activity.
        main.findViewById(R.id.fragment_preview_form_full_screen_buttoncontainer).performClick();
        mHost.settle();
        return mHost.top();
    }

    private Activity launch(String formId, String listId) {
        // Opens live mode directly by intent for a form and list, without the forms screen.
        return mHost.launch(LiveActivity.newIntent(mContext, formId, listId, 0, 100, null));
    }

    /**
     * Fills the first two fields, taken to be email and first name, and submits; callers settle
     * afterwards.
     */
    private static void signUp(Activity live, String email, String firstName) {
        type(fieldViews(live).get(0), email);
        type(fieldViews(live).get(1), firstName);
        live.findViewById(R.id.activity_live_submit_button).performClick();
    }

    private static DialogFragment pinDialog(Activity live) {
        // The PIN dialog lives in the framework fragment manager, not the support one, under the
        // tag "LiveActivity.PinCode".
        return (DialogFragment) live.getFragmentManager().findFragmentByTag("LiveActivity.PinCode");
    }

    /**
     * Only direct children that are FieldViews are kept, in layout order; the tests' field indexes
     * depend on that order.
     */
    private static List<FieldView> fieldViews(Activity live) {
        ViewGroup fieldsView = (ViewGroup) live.findViewById(R.id.activity_live_formfieldsview);
        List<FieldView> fieldViews = new ArrayList<>();
        for (int i = 0; i < fieldsView.getChildCount(); i++) {
            if (fieldsView.getChildAt(i) instanceof FieldView) {
                fieldViews.add((FieldView) fieldsView.getChildAt(i));
            }
        }
        return fieldViews;
    }

    /**
     * Each field view's class and label: a text field's hint, else its first text.
     */
    private static List<String> describe(Activity live) {
        List<String> descriptions = new ArrayList<>();
        for (FieldView fieldView : fieldViews(live)) {
            // A text field shows its label as its input's hint, so the hint is used there instead
            // of a text.
            CharSequence label = fieldView instanceof TextFormFieldView
                    ? ((EditText) find(fieldView, EditText.class)).getHint()
                    : ((TextView) find(fieldView, TextView.class)).getText();
            descriptions.add(fieldView.getClass().getSimpleName() + " " + label);
        }
        return descriptions;
    }

    private static void type(FieldView fieldView, String text) {
        ((EditText) find(fieldView, EditText.class)).setText(text);
    }

    private static String text(FieldView fieldView) {
        return ((EditText) find(fieldView, EditText.class)).getText().toString();
    }

    private static int inputType(FieldView fieldView) {
        // Returns the flags of the field's first EditText, compared with InputType constants.
        return ((EditText) find(fieldView, EditText.class)).getInputType();
    }

    private void pickDate(FieldView fieldView, int year, int month, int day) {
        // Tapping the field's input opens a date picker, taken as the latest dialog.
        find(fieldView, EditText.class).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the chosen date reach the field before the next step.
        mHost.settle();
    }

    /**
     * Opens a choice field's dialog, taps the rows at the positions and presses OK.
     */
    private void pick(FieldView fieldView, int... positions) {
        find(fieldView, FormFieldChoicesText.class).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int position : positions) {
            // Row views come from the adapter with no view to reuse, so positions not yet laid out
            // in the dialog can still be tapped.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
    }

    /**
     * Depth-first search that checks the view itself first and returns null when nothing in the
     * tree matches; callers cast the result.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String sorted(JsonObject object, String... keys) {
        JsonObject sorted = new JsonObject();
        for (String key : keys) {
            // Keys are added in the order given, so the string compares the same whatever order
            // the server used.
            sorted.add(key, object.get(key));
        }
        return sorted.toString();
    }
}
