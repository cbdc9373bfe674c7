package com.meltetec.android.subscribe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.meltetec.android.chimpbot2.controller.ConnectActivity;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.init.SplashActivity;
import com.meltetec.android.subscribe.live.LiveForm;
import com.meltetec.android.subscribe.main.MainActivity;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.chimpadeedoo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    private static final String TOOLTIP_FORMS_LIST = "SharedPreferencesHelper.TooltipFormsList";

    private final AppHost mHost = new AppHost();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferencesHelper mPreferences = new SharedPreferencesHelper(mContext);
    private Activity mMain;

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
        pinDialog(settings).getDialog().findViewById(R.id.view_dialog_footer_secondary_button).performClick();
        mHost.settle();
        assertFalse(pinLock(settings).isChecked());
        assertFalse(mPreferences.hasPinCode());

        click(settings, "SettingsActivity.PinLock");
        LiveForm.enterPin(pinDialog(settings), "1234");
        mHost.settle();
        assertNull(pinDialog(settings));
        assertTrue(pinLock(settings).isChecked());
        assertEquals("1234", mPreferences.getPinCode());

        click(settings, "SettingsActivity.PinLock");
        assertFalse(pinLock(settings).isChecked());
        assertFalse(mPreferences.hasPinCode());
    }

    @Test
    public void connectAnotherAccount() throws Exception {
        Activity settings = openSettings();
        click(settings, "SettingsActivity.ConnectAccount");
        Activity connect = mHost.top();
        assertTrue(connect instanceof ConnectActivity);
        mHost.authorize(connect);
        assertTrue(connect.isFinishing());
        assertTrue(accountNames().contains("Hillside Garden Club"));
    }

    @Test
    public void signOutOfOneThenAllAccounts() throws Exception {
        LiveForm.signIn(mContext, LiveForm.HILLSIDE_KEY);
        String hillside = mPreferences.getApikeyhash();
        LiveForm.signIn(mContext, LiveForm.RIVERSIDE_KEY);
        Activity settings = openSettings();

        click(settings, "SettingsActivity.SignOut");
        DialogFragment signOut = (DialogFragment) settings.getFragmentManager().findFragmentByTag("SettingsActivity.SignOut");
        ListView accounts = (ListView) signOut.getDialog().findViewById(R.id.dialog_fragment_sign_out_list);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            TextView name = (TextView) accounts.getChildAt(i).findViewById(R.id.list_item_sign_out_account_name_textview);
            if (name.getText().toString().equals("Riverside Books")) {
                accounts.getChildAt(i).performClick();
            }
        }
        signOut.getDialog().findViewById(R.id.view_dialog_footer_primary_button).performClick();
        mHost.settle();
        assertEquals(Arrays.asList("Hillside Garden Club"), accountNames());
        assertEquals(hillside, mPreferences.getApikeyhash());

        click(settings, "SettingsActivity.SignOut");
        signOut = (DialogFragment) settings.getFragmentManager().findFragmentByTag("SettingsActivity.SignOut");
        signOut.getDialog().findViewById(R.id.dialog_fragment_sign_out_all_container).performClick();
        signOut.getDialog().findViewById(R.id.view_dialog_footer_primary_button).performClick();
        mHost.settle();
        assertTrue(accountNames().isEmpty());
        assertTrue(mMain.isFinishing());
        assertTrue(mHost.top() instanceof SplashActivity);
    }

    @Test
    public void replayTutorials() {
        Activity settings = openSettings();
        assertFalse(mPreferences.shouldShowTooltips(TOOLTIP_FORMS_LIST));
        ((android.support.v4.app.DialogFragment) ((MainActivity) mMain).getSupportFragmentManager()
                .findFragmentByTag(TOOLTIP_FORMS_LIST)).dismiss();

        click(settings, "SettingsActivity.ReplayTutorials");
        assertTrue(settings.isFinishing());
        assertTrue(mPreferences.isTooltipsRestarted());
        assertTrue(mPreferences.shouldShowTooltips("SharedPreferencesHelper.TooltipDesigner"));
        // The forms screen below comes back to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mMain);
        mHost.settle();
        assertNotNull(((MainActivity) mMain).getSupportFragmentManager().findFragmentByTag(TOOLTIP_FORMS_LIST));
    }

    /**
     * Opens the forms screen, then the settings from its drawer.
     */
    private Activity openSettings() {
        mMain = mHost.launch(MainActivity.class);
        mMain.findViewById(R.id.activity_main_settings_drawerperpetualview).performClick();
        mHost.settle();
        return mHost.top();
    }

    private static PreferenceFragment preferences(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SwitchPreference pinLock(Activity settings) {
        return (SwitchPreference) preferences(settings).findPreference("SettingsActivity.PinLock");
    }

    private static DialogFragment pinDialog(Activity settings) {
        return (DialogFragment) settings.getFragmentManager().findFragmentByTag("SettingsActivity.PinCode");
    }

    /**
     * Taps the row of the preference in the settings list.
     */
    private void click(Activity settings, String key) {
        ListView list = (ListView) preferences(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        mHost.settle();
    }

    private List<String> accountNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(ChimpBotContract.LoginAccountTable.buildContentUri(),
                new String[] { "account_details_account_name" }, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
