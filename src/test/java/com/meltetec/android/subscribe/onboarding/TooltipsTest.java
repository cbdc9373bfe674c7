/*
 * Drives the first-use tooltip dialogs of the forms screen, the designer and the field-settings
 * screen on a simulated landscape tablet with native graphics. tooltips() finds a dialog by its
 * fragment tag and returns its window only while it shows. shown() renders that window to a bitmap
 * and reads the page in view and the filled indicator dot from the pixels. click() and
 * pageThrough() step through the pages, with AppHost settling between taps. The single test pages
 * through each screen once, checks that each stays quiet afterwards, and then replays them from
 * settings.
 */
package com.meltetec.android.subscribe.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.SignedInForm;
import com.meltetec.android.subscribe.designer.DesignerActivity;
import com.meltetec.android.subscribe.designer.formfieldsettings.FormFieldsSettingsActivity;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.chimpadeedoo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * First-use tooltips of the forms screen, the designer and the field settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TooltipsTest {
    /**
     * Fragment tags under which each screen's tooltips dialog is looked up.
     */
    private static final String FORMS_LIST = "SharedPreferencesHelper.TooltipFormsList";
    private static final String DESIGNER = "SharedPreferencesHelper.TooltipDesigner";
    private static final String FIELD_SETTINGS = "SharedPreferencesHelper.TooltipFormFieldSettings";

    /**
     * Starts the local server before each test and stops it after; also launches activities,
     * settles queued work and reports the top activity.
     */
    private final AppHost mHost = new AppHost();

    @Before
    public void setUp() throws Exception {
        mHost.startServer();
        SignedInForm.create(RuntimeEnvironment.getApplication(), mHost);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * The window of the activity's shown tooltips dialog, or null when none shows.
     */
    private static View tooltips(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
        // Three cases give null: no fragment under the tag, a fragment with no dialog, or a dialog
        // that is not showing.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()
                ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * Draws the dialog's window as the screen does, which also moves the pager's scroll on, and
     * tells the index of the filled page dot and the message of the page in view.
     */
    private static String shown(View window) {
        // The bitmap matches the window's size, so the window must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        ViewPager pager = (ViewPager) window.findViewById(R.id.dialog_fragment_tooltips_viewpager);
        String message = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset.
            // While a scroll is mid-way no child matches, and message stays null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                message = ((TextView) pager.getChildAt(i).findViewById(R.id.view_tooltip_page_textview)).getText().toString();
            }
        }
        View indicator = window.findViewById(R.id.dialog_fragment_tooltips_circlepageindicator);
        int[] at = new int[2];
        indicator.getLocationInWindow(at);
        // Pixels are sampled along one row through the vertical middle of the indicator.
        int y = at[1] + indicator.getHeight() / 2;
        // The pixel at the indicator's left edge is taken as the background colour that the dots
        // are measured against.
        int background = frame.getPixel(at[0], y);
        int fill = indicator.getResources().getColor(R.color.chimp_dark_gray);
        int dots = 0;
        int filled = -1;
        // A dot starts wherever a non-background pixel follows a background one, and a pixel in
        // the fill colour marks the current dot as filled. For three dots with the second one
        // filled, the fill shows while dots is 2, so filled is 1 and the result reads "dot 1 of
        // 3". If no pixel has the fill colour, filled stays -1.
        for (int x = at[0] + 1; x < at[0] + indicator.getWidth(); x++) {
            int pixel = frame.getPixel(x, y);
            if (pixel != background && frame.getPixel(x - 1, y) == background) {
                dots++;
            }
            if (pixel == fill) {
                filled = dots - 1;
            }
        }
        return "dot " + filled + " of " + dots + ": " + message;
    }

    /**
     * Taps the dialog's button, then lets the screen draw until the pager rests.
     */
    private void click(View window, int id) {
        window.findViewById(id).performClick();
        // shown() draws a frame, which moves the pager's scroll on; the second settle then runs
        // whatever that step queued.
        mHost.settle();
        shown(window);
        mHost.settle();
    }

    /**
     * The forms screen's edit action: opens the designer of the form.
     */
    private Activity edit(MainActivity forms) {
        forms.findViewById(R.id.fragment_preview_form_edit_form_buttoncontainer).performClick();
        mHost.settle();
        // The tap must have put the designer on top; otherwise the test fails here, before any of
        // its tooltips are looked for.
        assertTrue(mHost.top() instanceof DesignerActivity);
        return mHost.top();
    }

    /**
     * Pages the activity's tooltips, if they show, to the end and closes them. Tells whether they
     * showed.
     */
    private boolean pageThrough(Activity activity, String tag) {
        View window = tooltips(activity, tag);
        if (window == null) {
            return false;
        }
        Button next = (Button) window.findViewById(R.id.dialog_fragment_tooltips_next_button);
        // Tapping Next moves forward until the button reads DONE. One more tap closes the dialog,
        // which the assertion after it confirms.
        while (!"DONE".equals(next.getText().toString())) {
            click(window, R.id.dialog_fragment_tooltips_next_button);
        }
        click(window, R.id.dialog_fragment_tooltips_next_button);
        assertNull(tooltips(activity, tag));
        return true;
    }

    @Test
    public void eachScreenShowsItsTooltipsOnceAndReplayShowsThemAgain() throws Exception {
        MainActivity forms = mHost.launch(MainActivity.class);
        View window = tooltips(forms, FORMS_LIST);
        String[] pages = forms.getResources().getStringArray(R.array.forms_list_tooltips_messages);
        Button back = (Button) window.findViewById(R.id.dialog_fragment_tooltips_back_button);
        Button next = (Button) window.findViewById(R.id.dialog_fragment_tooltips_next_button);
        // The forms screen has three pages. On the first one dot 0 is filled and Back is disabled.
        assertEquals("dot 0 of 3: " + pages[0], shown(window));
        assertFalse(back.isEnabled());

        click(window, R.id.dialog_fragment_tooltips_next_button);
        assertEquals("dot 1 of 3: " + pages[1], shown(window));
        assertTrue(back.isEnabled());
        // Back returns to the first page and its message.
        click(window, R.id.dialog_fragment_tooltips_back_button);
        assertEquals("dot 0 of 3: " + pages[0], shown(window));
        click(window, R.id.dialog_fragment_tooltips_next_button);
        click(window, R.id.dialog_fragment_tooltips_next_button);
        assertEquals("dot 2 of 3: " + pages[2], shown(window));
        // On the last page Next turns into DONE, and tapping it closes the dialog.
        assertEquals("DONE", next.getText().toString());
        click(window, R.id.dialog_fragment_tooltips_next_button);
        assertNull(tooltips(forms, FORMS_LIST));

        forms.finish();
        // A fresh forms screen must not show the tooltips again once they have been paged through.
        forms = mHost.launch(MainActivity.class);
        assertNull(tooltips(forms, FORMS_LIST));

        // The designer and, from it, the field settings show theirs once each.
        for (int time = 0; time < 2; time++) {
            Activity designer = edit(forms);
            assertEquals(time == 0, pageThrough(designer, DESIGNER));
            // A long press on the form fields container is what opens the field settings screen.
            designer.findViewById(R.id.activity_designer_form_fields_container).performLongClick();
            mHost.settle();
            Activity fieldSettings = mHost.top();
            assertTrue(fieldSettings instanceof FormFieldsSettingsActivity);
            assertEquals(time == 0, pageThrough(fieldSettings, FIELD_SETTINGS));
            fieldSettings.finish();
            designer.finish();
            mHost.settle();
        }

        // Settings → replay tutorials: the forms screen shows its tooltips again as it comes back
        // on top, and so does the designer.
        forms.findViewById(R.id.activity_main_settings_drawerperpetualview).performClick();
        mHost.settle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The forms screen is paused by hand before settings and resumed after settings finishes.
        // Its resume path is therefore what must bring the tooltips back.
        instrumentation.callActivityOnPause(forms);
        Activity settings = mHost.top();
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The row is matched on its preference object and tapped with a null view.
            if (list.getItemAtPosition(i) == fragment.findPreference("SettingsActivity.ReplayTutorials")) {
                list.performItemClick(null, i, 0);
            }
        }
        mHost.settle();
        // Choosing replay closes the settings screen.
        assertTrue(settings.isFinishing());
        instrumentation.callActivityOnResume(forms);
        mHost.settle();
        assertEquals("dot 0 of 3: " + pages[0], shown(tooltips(forms, FORMS_LIST)));
        // The designer shows its tooltips again as well; it only needs to be present, not paged
        // through.
        assertNotNull(tooltips(edit(forms), DESIGNER));
    }
}
