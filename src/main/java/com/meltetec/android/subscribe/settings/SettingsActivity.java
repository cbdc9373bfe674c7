/*
 * Hosts a settings screen built from framework preferences. The activity installs SettingsFragment
 * once and closes when Up is pressed. The fragment maps preference keys to actions: it opens the
 * connect screen, shows the sign-out dialog (an OK result starts the sign-out service), shows the
 * export dialog, or resets tooltips and closes. The PIN lock switch is driven from storage. Its
 * listener either clears the PIN or opens the PIN dialog, and onPinCodeResult stores the PIN and
 * checks the switch. onResume re-reads whether a PIN exists.
 */
package com.meltetec.android.subscribe.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.meltetec.android.chimpbot2.controller.ConnectActivity;
import com.meltetec.android.chimpbot2.controller.SignOutData;
import com.meltetec.android.chimpbot2.controller.SignOutIntentService;
import com.meltetec.android.subscribe.controller.BaseActivity;
import com.meltetec.android.subscribe.controller.PinCodeDialogFragment;
import com.meltetec.android.subscribe.controller.SubscribeSwitchPreference;
import com.meltetec.android.subscribe.init.SplashActivity;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.chimpadeedoo.R;

/**
 * Settings screen. The preferences live in a framework PreferenceFragment, because the framework
 * dialogs shown from it answer their target fragment.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the Up arrow in the action bar; pressing it reaches onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // replace removes whatever fragment is already in the root content container before
            // adding the new one.
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        }
    }

    /**
     * Up closes the screen, back to the forms screen below it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returning true tells the framework the Up press was handled.
        return true;
    }

    /**
     * Framework PreferenceFragment, so it can be the target fragment of the PIN and sign-out
     * dialogs. The PIN comes back through onPinCodeResult and the sign-out choice through
     * onActivityResult.
     */
    public static class SettingsFragment extends PreferenceFragment
        implements PinCodeDialogFragment.OnPinCodeResult {
        // Keys of res/xml/preferences_settings. The preferences are not persisted, so the keys
        // only name them.
        private static final String KEY_PIN_LOCK = "SettingsActivity.PinLock";
        private static final String KEY_CONNECT_ACCOUNT = "SettingsActivity.ConnectAccount";
        private static final String KEY_SIGN_OUT = "SettingsActivity.SignOut";
        private static final String KEY_EXPORT_CHIMPADEEDOO = "SettingsActivity.ExportChimpadeedoo";
        private static final String KEY_REPLAY_TUTORIALS = "SettingsActivity.ReplayTutorials";

        /**
         * Fragment-manager tags of the dialogs. DIALOG_PIN_CODE is also used to find the PIN
         * dialog again so it can be dismissed.
         */
        private static final String DIALOG_PIN_CODE = "SettingsActivity.PinCode";
        private static final String DIALOG_SIGN_OUT = "SettingsActivity.SignOut";
        private static final String DIALOG_EXPORT_CHIMPADEEDOO = "SettingsActivity.ExportChimpadeedoo";

        /**
         * Target request code given to the sign-out dialog; onActivityResult acts only on this
         * code.
         */
        private static final int REQUEST_SIGN_OUT = 1;

        /**
         * Both are set in onCreate before onResume or any callback can use them.
         */
        private SharedPreferencesHelper mSharedPreferencesHelper;
        private SubscribeSwitchPreference mPinLockPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before findPreference, which finds nothing until the XML is inflated.
            addPreferencesFromResource(R.xml.preferences_settings);

            mSharedPreferencesHelper = new SharedPreferencesHelper(getActivity());

            // The cast needs the XML to declare this key as a SubscribeSwitchPreference, or it
            // throws ClassCastException.
            mPinLockPreference = (SubscribeSwitchPreference) findPreference(KEY_PIN_LOCK);
            // The listener gets the state before the toggle, and the switch does not change by
            // itself: it follows the stored PIN.
            mPinLockPreference.setOnSwitchListener(new SubscribeSwitchPreference.OnSwitchListener() {
                @Override
                public void onSwitch(boolean isChecked) {
                    // Checked before the tap means the user is turning the lock off: the PIN is
                    // dropped at once, with no confirmation.
                    if (isChecked) {
                        mSharedPreferencesHelper.clearPinCode();
                        mPinLockPreference.setChecked(false);
                    } else {
                        // Turning the lock on waits for a PIN: the switch stays off until
                        // onPinCodeResult stores one.
                        PinCodeDialogFragment pinCodeDialogFragment = PinCodeDialogFragment.newInstance();
                        // Request code 0 is not checked anywhere; the PIN comes back through
                        // onPinCodeResult.
                        pinCodeDialogFragment.setTargetFragment(SettingsFragment.this, 0);
                        pinCodeDialogFragment.show(getFragmentManager(), DIALOG_PIN_CODE);
                    }
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-syncs the switch with storage each time the screen shows, so it matches the
            // stored PIN after the dialog or after another screen.
            mPinLockPreference.setChecked(mSharedPreferencesHelper.hasPinCode());
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Keys not handled below fall through to the framework's default handling.
            String key = preference.getKey();
            if (KEY_CONNECT_ACCOUNT.equals(key)) {
                // Opens the account connect screen with the same redirect URI and client values
                // the splash screen defines.
                startActivity(ConnectActivity.newIntent(getActivity(),
                                                        SplashActivity.REDIRECT_URI,
                                                        SplashActivity.CLIENT_ID,
                                                        SplashActivity.CLIENT_SECRET,
                                                        true));
                return true;
            } else if (KEY_SIGN_OUT.equals(key)) {
                SignOutDialogFragment signOutDialogFragment = SignOutDialogFragment.newInstance();
                // The dialog answers through onActivityResult with REQUEST_SIGN_OUT.
                signOutDialogFragment.setTargetFragment(this, REQUEST_SIGN_OUT);
                signOutDialogFragment.show(getFragmentManager(), DIALOG_SIGN_OUT);
                return true;
            } else if (KEY_EXPORT_CHIMPADEEDOO.equals(key)) {
                // No target fragment is set, so the export dialog reports nothing back here.
                ChimpadeedooExportDialogFragment.newInstance().show(getFragmentManager(), DIALOG_EXPORT_CHIMPADEEDOO);
                return true;
            } else if (KEY_REPLAY_TUTORIALS.equals(key)) {
                // The forms screen below shows its tutorial again as soon as it resumes.
                mSharedPreferencesHelper.restartTooltips();
                getActivity().finish();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancel or any other result code does nothing. Data is read only on RESULT_OK,
            // where a SignOutData is read from EXTRA_SIGN_OUT_RESULT.
            if (requestCode == REQUEST_SIGN_OUT && resultCode == Activity.RESULT_OK) {
                SignOutData signOutData = (SignOutData) data.getSerializableExtra(SignOutDialogFragment.EXTRA_SIGN_OUT_RESULT);
                // Sign-out runs in an IntentService, off the UI thread, so this call returns at
                // once.
                getActivity().startService(SignOutIntentService.newIntent(getActivity(), signOutData));
            }
        }

        @Override
        public void onPinCodeResult(String pinCode) {
            // An empty PIN means the dialog was cancelled.
            if (!TextUtils.isEmpty(pinCode)) {
                mSharedPreferencesHelper.setPinCode(pinCode);
                // Only a non-empty PIN turns the switch on; after a cancel it stays off, as
                // onSwitch left it.
                mPinLockPreference.setChecked(true);
            }

            // The dialog is dismissed whether or not a PIN was set; the null check covers a dialog
            // that is already gone.
            PinCodeDialogFragment pinCodeDialogFragment = (PinCodeDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_PIN_CODE);
            if (pinCodeDialogFragment != null) {
                pinCodeDialogFragment.dismiss();
            }
        }
    }
}
