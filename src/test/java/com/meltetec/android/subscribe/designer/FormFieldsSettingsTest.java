/*
 * Robolectric tests for the form-field settings screen reached from the designer, covering the
 * required and hidden switches, default values set through dialogs, and reordering rows by drag.
 * Each test seeds a form with createForm, opens the designer through an AppHost and drives the
 * settings activity with clicks. Results are read straight from the form-field table through the
 * content resolver, in display order, rather than from the screen. Helpers find rows by their name
 * text, reach the default-value dialog fragment by tag, and search view trees by class because
 * field inputs carry ids of their own. The first test then returns to the designer and checks that
 * its visible texts follow the new order and defaults.
 */
package com.meltetec.android.subscribe.designer;

import static com.meltetec.android.subscribe.designer.DesignerTest.FORM_ID;
import static com.meltetec.android.subscribe.designer.DesignerTest.click;
import static com.meltetec.android.subscribe.designer.DesignerTest.createForm;
import static com.meltetec.android.subscribe.designer.DesignerTest.openDesigner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.designer.formfieldsettings.FormFieldsSettingsActivity;
import com.meltetec.android.subscribe.form.view.FormFieldChoicesText;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.chimpadeedoo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFieldsSettingsTest {

    /**
     * Field ids to their column values, in display order.
     */
    private static List<String> fields(String column) {
        // Rows are limited to the form that createForm seeds under the shared FORM_ID and sorted
        // by display order, so the list order in assertions is the on-screen order after a drag.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SubscribeDataContract.FormFieldTable.CONTENT_URI, new String[] { "form_field_id", column },
                "form_field_form_id=?", new String[] { FORM_ID }, "form_field_display_order");
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            // Each entry reads "id=value", for example "SEATS=0"; a NULL column comes out as the
            // text null, so an entry like "FNAME=" means an empty string is stored.
            values.add(c.getString(0) + "=" + c.getString(1));
        }
        // The cursor is closed before returning, so every call holds no open query afterwards.
        c.close();
        return values;
    }

    /**
     * Only rows currently attached as children of the RecyclerView are searched, so a row scrolled
     * out of view is not found.
     */
    private static View row(FormFieldsSettingsActivity settings, String name) {
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.activity_form_fields_settings_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.view_form_field_setting_name_textview)).getText().toString().equals(name)) {
                return row;
            }
        }
        // A missing row fails the test with the row's name as the message.
        throw new AssertionError(name);
    }

    /**
     * Taps the row's name and fills the default value dialog with the editor's view, then keeps.
     */
    private static View defaultValueDialog(AppHost host, FormFieldsSettingsActivity settings, String name) {
        // Tapping the name-and-description area opens the default-value dialog fragment; its decor
        // view is returned so callers can search the editor's views inside it.
        click(host, row(settings, name).findViewById(R.id.view_form_field_setting_name_description_container));
        return ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("FormFieldsSettingsActivity.DefaultValue")).getDialog().getWindow().getDecorView();
    }

    /**
     * The first view of the class in the view's tree: field views give their inputs ids of
     * their own.
     */
    private static <T extends View> T find(View view, Class<T> viewClass) {
        // Depth-first search in child order that checks the view itself first and returns null
        // when nothing in the tree matches.
        if (viewClass.isInstance(view)) {
            return viewClass.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), viewClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The footer's primary button keeps the dialog's value.
     */
    private static void keep(AppHost host, View dialog) {
        click(host, dialog.findViewById(R.id.view_dialog_footer_primary_button));
    }

    /**
     * Picks the choice in the alert dialog of a checkbox or radio row, then continues.
     */
    private static void choose(AppHost host, FormFieldsSettingsActivity settings, String name, int choice) {
        // The tap on the name area of a checkbox or radio row opens a plain AlertDialog, which is
        // then taken as the latest dialog shown.
        click(host, row(settings, name).findViewById(R.id.view_form_field_setting_name_description_container));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice index serves as position and id alike, and the list child at that index must
        // already be laid out.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(choice), choice, choice);
        click(host, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Drags the handle down by dy pixels, a few pixels a frame, and lets go.
     */
    private static void drag(AppHost host, RecyclerView list, View handle, int dy) {
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationOnScreen(at);
        list.getLocationOnScreen(listAt);
        // Coordinates are made relative to the list because the events are dispatched to it; x is
        // the handle's centre and y sits 2 pixels below the handle's top, so a handle at screen y
        // 300 in a list at y 100 gives y 202.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + 2;
        long time = SystemClock.uptimeMillis();
        // Frames come only as time passes, as on a device, while the drag scrolls on every frame.
        ShadowChoreographer.setPaused(true);
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are dy/4 move events, 4 pixels and 20 ms apart; with dy 120 that is 30 moves over
        // 600 ms, and any remainder of dy over 4 is covered only by the final up event at y + dy.
        for (int step = 1; step <= dy / 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y + step * 4, 0));
            // Advancing the main looper's clock by 20 ms lets the paused choreographer deliver one
            // frame, so the list can scroll and move the dragged row between moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The up time dy * 5 + 20 falls 20 ms after the last move when dy divides by 4: with dy
        // 120 the last move is at 600 ms and the release at 620 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + dy * 5 + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The host settles so the drop is processed before the table is read.
        host.settle();
    }

    @Test
    public void formFieldSettings() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        // The settings screen is reached by opening the form-fields submenu and then its settings
        // button; it is then the top activity.
        click(host, designer.findViewById(R.id.activity_designer_form_fields_container));
        click(host, designer.findViewById(R.id.submenu_designer_form_fields_settings_imagebutton));
        FormFieldsSettingsActivity settings = (FormFieldsSettingsActivity) host.top();

        // EMAIL has no required or hidden switch
        assertEquals(View.INVISIBLE, row(settings, "Email Address")
                .findViewById(R.id.view_form_field_setting_visibility_compoundimagebutton).getVisibility());
        // Switching on First Name's required setting shows later as FNAME=1, and hiding Seats
        // shows as SEATS=0 in the visible column.
        click(host, row(settings, "First Name").findViewById(R.id.view_form_field_setting_required_compoundimagebutton));
        click(host, row(settings, "Seats").findViewById(R.id.view_form_field_setting_visibility_compoundimagebutton));

        View dialog = defaultValueDialog(host, settings, "First Name");
        find(dialog, EditText.class).setText("Ann");
        keep(host, dialog);
        dialog = defaultValueDialog(host, settings, "Address");
        ((EditText) dialog.findViewById(R.id.view_address_line1_edittext)).setText("12 Mill Lane");
        ((EditText) dialog.findViewById(R.id.view_address_city_edittext)).setText("Springfield");
        keep(host, dialog);
        dialog = defaultValueDialog(host, settings, "Birthday");
        click(host, find(dialog, FormFieldChoicesText.class));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker's month is zero-based, so (2000, 2, 5) is stored as month 3, day 5 with
        // no year, and the designer shows it as 03/05.
        datePicker.updateDate(2000, 2, 5);
        click(host, datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        keep(host, dialog);
        dialog = defaultValueDialog(host, settings, "Seats");
        find(dialog, Spinner.class).setSelection(2);
        // Settling lets the spinner report its new selection before the dialog is kept; selection
        // 2 is stored as ["2"].
        host.settle();
        keep(host, dialog);
        // Choice 1 of the checkbox field and choice 0 of the radio field are stored as
        // ["checkboxes2"] and ["radio1"].
        choose(host, settings, "G checkboxes", 1);
        choose(host, settings, "G radio", 0);

        // drag First Name below Address
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.activity_form_fields_settings_recyclerview);
        View firstName = row(settings, "First Name");
        // A drag of one and a half row heights carries First Name past the next row, Address; with
        // 80-pixel rows that is 120 pixels, or 30 move steps.
        drag(host, list, firstName.findViewById(R.id.view_form_field_setting_drag_handle_imageview),
                firstName.getHeight() * 3 / 2);
        // Stored defaults are compared in the new display order, with ADDR now ahead of FNAME.
        assertEquals("[EMAIL=, ADDR={\"line1\":\"12 Mill Lane\",\"line2\":\"\",\"city\":\"Springfield\",\"state\":\"\","
                + "\"zip_code\":\"\",\"country\":\"\"}, FNAME=Ann, BDAY={\"month\":3,\"day\":5}, SEATS=[\"2\"], "
                + "checkboxes=[\"checkboxes2\"], radio=[\"radio1\"]]", fields("form_field_default_value").toString());
        // Only EMAIL and the switched FNAME are required, and SEATS is the only hidden field.
        assertEquals("[EMAIL=1, ADDR=0, FNAME=1, BDAY=0, SEATS=0, checkboxes=0, radio=0]", fields("form_field_required").toString());
        assertEquals("[EMAIL=1, ADDR=1, FNAME=1, BDAY=1, SEATS=0, checkboxes=1, radio=1]", fields("form_field_visible").toString());

        // back in the designer: the new order, the defaults, no hidden field
        settings.onBackPressed();
        // The canceled result is delivered by hand to the designer, which still shows every change
        // made on the settings screen.
        shadowOf(designer).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        host.settle();
        List<String> texts = AppHost.visibleTexts(designer);
        // The texts after the header line follow the dragged order and show the address, name,
        // date and choice defaults, while the hidden Seats field is absent.
        assertEquals(Arrays.asList("12 Mill Lane, Springfield", "Ann", "Birthday", "03/05",
                "G checkboxes", "Two", "G radio", "One", "Sign up"),
                texts.subList(texts.indexOf("Sign up for our newsletter.") + 1, texts.size()));
    }

    @Test
    public void fieldSettingRules() throws Exception {
        createForm();
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        // A long press on the form-fields container opens the settings screen directly, without
        // the submenu.
        assertTrue(designer.findViewById(R.id.activity_designer_form_fields_container).performLongClick());
        host.settle();
        FormFieldsSettingsActivity settings = (FormFieldsSettingsActivity) host.top();

        // required and hidden exclude each other
        View seats = row(settings, "Seats");
        // Hiding Seats and then making it required leaves it required and visible again; hiding it
        // once more clears required, so at most one of the two holds.
        click(host, seats.findViewById(R.id.view_form_field_setting_visibility_compoundimagebutton));
        click(host, seats.findViewById(R.id.view_form_field_setting_required_compoundimagebutton));
        assertTrue(fields("form_field_required").contains("SEATS=1"));
        assertTrue(fields("form_field_visible").contains("SEATS=1"));
        click(host, seats.findViewById(R.id.view_form_field_setting_visibility_compoundimagebutton));
        assertTrue(fields("form_field_required").contains("SEATS=0"));
        assertTrue(fields("form_field_visible").contains("SEATS=0"));

        // clearing defaults
        View dialog = defaultValueDialog(host, settings, "First Name");
        find(dialog, EditText.class).setText("Ann");
        keep(host, dialog);
        dialog = defaultValueDialog(host, settings, "First Name");
        // The footer's secondary button clears the default to an empty string, hence the entry
        // "FNAME=".
        click(host, dialog.findViewById(R.id.view_dialog_footer_secondary_button));
        choose(host, settings, "G checkboxes", 0);
        click(host, row(settings, "G checkboxes").findViewById(R.id.view_form_field_setting_name_description_container));
        // Reopening the checkbox dialog and pressing its negative button clears the stored choice
        // to an empty JSON array.
        click(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(fields("form_field_default_value").contains("FNAME="));
        assertTrue(fields("form_field_default_value").contains("checkboxes=[]"));
        // With its default cleared, the row's description falls back to the set-default-value
        // prompt.
        assertEquals(settings.getString(R.string.set_default_value), ((TextView) row(settings, "First Name")
                .findViewById(R.id.view_form_field_setting_description_textview)).getText().toString());
    }

    @Test
    public void choiceDefaultsWithNoneStored() throws Exception {
        createForm();
        DataManager dataManager = new DataManager(RuntimeEnvironment.getApplication());
        // Both choice fields start with a NULL default; picking a choice must still store a JSON
        // array with that choice.
        dataManager.updateFormFieldDefaultValue(FORM_ID, "checkboxes", null);
        dataManager.updateFormFieldDefaultValue(FORM_ID, "radio", null);
        AppHost host = new AppHost();
        DesignerActivity designer = openDesigner(host);
        assertTrue(designer.findViewById(R.id.activity_designer_form_fields_container).performLongClick());
        host.settle();
        FormFieldsSettingsActivity settings = (FormFieldsSettingsActivity) host.top();

        choose(host, settings, "G checkboxes", 1);
        choose(host, settings, "G radio", 0);
        assertTrue(fields("form_field_default_value").contains("checkboxes=[\"checkboxes2\"]"));
        assertTrue(fields("form_field_default_value").contains("radio=[\"radio1\"]"));
    }
}
