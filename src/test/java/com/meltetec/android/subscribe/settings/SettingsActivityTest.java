/*
 * Tests the PIN-lock switch on the settings screen, which is reached from the forms screen's
 * drawer. Before each test the local server starts and LiveForm signs in; after each test the host
 * stops. The helpers find the platform PreferenceFragment, the PIN-lock switch and the PIN dialog,
 * and click() taps a preference's row by key. A single test toggles the switch three times
 * (cancelling the dialog, entering a PIN, then turning it off) and checks the switch state and
 * SharedPreferencesHelper after each toggle.
 */
package com.meltetec.android.subscribe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.live.LiveForm;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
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
 * The settings screen, opened from the forms screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    private final AppHost mHost = new AppHost();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context as the screens, so it sees the PIN the settings screen
     * stores.
     */
    private final SharedPreferencesHelper mPreferences = new SharedPreferencesHelper(mContext);

    @Before
    public void signIn() throws Exception {
        mHost.startServer();
        LiveForm.signIn(mContext, LiveForm.RIVERSIDE_KEY);
    }

    @After
    public void stop() {
        mHost.stop();
    }

    @Test
    public void pinLockSwitchSetsAndClearsThePin() {
        Activity settings = openSettings();
        click(settings, "SettingsActivity.PinLock");
        // The footer's secondary button closes the dialog without a PIN, so the switch stays off
        // and nothing is stored.
        pinDialog(settings).getDialog().findViewById(R.id.view_dialog_footer_secondary_button).performClick();
        mHost.settle();
        assertFalse(pinLock(settings).isChecked());
        assertFalse(mPreferences.hasPinCode());

        click(settings, "SettingsActivity.PinLock");
        // Once the PIN is entered the dialog is gone, the switch is on and the helper holds
        // exactly "1234".
        LiveForm.enterPin(pinDialog(settings), "1234");
        mHost.settle();
        assertNull(pinDialog(settings));
        assertTrue(pinLock(settings).isChecked());
        assertEquals("1234", mPreferences.getPinCode());

        // Turning the switch off opens no dialog: both the switch and the stored PIN clear
        // straight away.
        click(settings, "SettingsActivity.PinLock");
        assertFalse(pinLock(settings).isChecked());
        assertFalse(mPreferences.hasPinCode());
    }

    /**
     * Opens the forms screen, then the settings from its drawer.
     */
    private Activity openSettings() {
        Activity main = mHost.launch(MainActivity.class);
        main.findViewById(R.id.activity_main_settings_drawerperpetualview).performClick();
        mHost.settle();
        return mHost.top();
    }

    private static PreferenceFragment preferences(Activity settings) {
        // The settings use the platform FragmentManager, not the support one, with the fragment
        // placed in android.R.id.content.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SwitchPreference pinLock(Activity settings) {
        return (SwitchPreference) preferences(settings).findPreference("SettingsActivity.PinLock");
    }

    private static DialogFragment pinDialog(Activity settings) {
        // Null once the dialog is dismissed, which the test uses to check that the PIN entry
        // closed it.
        return (DialogFragment) settings.getFragmentManager().findFragmentByTag("SettingsActivity.PinCode");
    }

    /**
     * Taps the row of the preference in the settings list.
     */
    private void click(Activity settings, String key) {
        ListView list = (ListView) preferences(settings).getView().findViewById(android.R.id.list);
        // The loop walks the adapter instead of the list's children, so a row is found even if it
        // is not laid out. Each matching row is clicked with a fresh view, with its position
        // passed as the id, and the host settles once after the loop.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        mHost.settle();
    }
}
