/*
 * Keeps the app's own flags and account values in one private preferences file, and copies the
 * legacy Chimpadeedoo settings out of the default preferences into a ChimpadeedooPreferences
 * object. Each getter reads straight from the file with a fixed default, and each setter writes
 * one value, or a group of values, through an editor finished with apply(). A helper holds nothing
 * but the application context and the preferences object, so any number can be created, and all of
 * them share the same file because its name is fixed.
 */
package com.meltetec.android.subscribe.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.meltetec.chimpadeedoo.ChimpadeedooKeys;
import com.meltetec.chimpadeedoo.ChimpadeedooPreferences;
import com.meltetec.chimpadeedoo.PreferencesUtils;
import com.meltetec.chimpadeedoo.model.Text;

/**
 * The app's own settings: the current account, PIN, tooltips, splash, alarms, retry time and
 * migration. They live in their own file, apart from the legacy Chimpadeedoo settings in the
 * default preferences, whose keys (e.g. "apikey") they would otherwise share.
 */
public class SharedPreferencesHelper {
    /**
     * The file name; if it changed, existing installs would open an empty file and every getter
     * would return its default.
     */
    private static final String PREFERENCES_NAME = "SharedPreferencesHelper";

    /**
     * Each key is prefixed with the class name. A new key must not equal any tooltip tag, because
     * those tags are stored as booleans in this same file.
     */
    private static final String KEY_APIKEYHASH = "SharedPreferencesHelper.Apikeyhash";
    private static final String KEY_DC = "SharedPreferencesHelper.Dc";
    private static final String KEY_APIKEY = "SharedPreferencesHelper.Apikey";
    private static final String KEY_MIGRATED = "SharedPreferencesHelper.Migrated";
    private static final String KEY_ANIMATE_SPLASH = "SharedPreferencesHelper.AnimateSplash";
    private static final String KEY_TOOLTIPS_RESTARTED =
            "SharedPreferencesHelper.TooltipsRestarted";
    private static final String KEY_PIN_CODE = "SharedPreferencesHelper.PinCode";
    private static final String KEY_DAILY_RETRY_ALARM_FLAG =
            "SharedPreferencesHelper.DailyRetryAlarmFlag";
    private static final String KEY_LAST_RETRY_ALL_TIME = "SharedPreferencesHelper.LastRetryAllTime";

    /**
     * The tooltip tags are used as keys themselves; these are the ones TooltipsUtils shows.
     */
    private static final String[] TOOLTIPS = {
            "SharedPreferencesHelper.TooltipDesigner",
            "SharedPreferencesHelper.TooltipFormsList",
            "SharedPreferencesHelper.TooltipFormFieldSettings"
    };

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public SharedPreferencesHelper(Context context) {
        // The application context is kept so that a helper held past an activity's life does not
        // keep that activity alive. getChimpadeedooPreferences also reads the default preferences
        // through this context.
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * null until setLoginAccountData has stored a value, and the same holds for getDc and
     * getApikey.
     */
    public String getApikeyhash() {
        return mPreferences.getString(KEY_APIKEYHASH, null);
    }

    public String getDc() {
        return mPreferences.getString(KEY_DC, null);
    }

    public String getApikey() {
        return mPreferences.getString(KEY_APIKEY, null);
    }

    /**
     * The current account, which DataManager works with. apply() updates the in-memory values at
     * once, so a DataManager built right after sees them.
     */
    public void setLoginAccountData(String apikeyhash, String dc, String apikey) {
        // All three values go through one editor, so no reader sees the hash of one account paired
        // with the dc or key of another.
        mPreferences.edit()
                .putString(KEY_APIKEYHASH, apikeyhash)
                .putString(KEY_DC, dc)
                .putString(KEY_APIKEY, apikey)
                .apply();
    }

    public boolean isMigrated() {
        return mPreferences.getBoolean(KEY_MIGRATED, false);
    }

    public void setMigrated(boolean migrated) {
        mPreferences.edit().putBoolean(KEY_MIGRATED, migrated).apply();
    }

    public boolean shouldAnimateSplash() {
        // Defaults to true, so a fresh install animates the splash until setAnimateSplash(false)
        // is stored.
        return mPreferences.getBoolean(KEY_ANIMATE_SPLASH, true);
    }

    public void setAnimateSplash(boolean animateSplash) {
        mPreferences.edit().putBoolean(KEY_ANIMATE_SPLASH, animateSplash).apply();
    }

    /**
     * The key is a tooltip tag used directly as a preference key. A tag that was never disabled
     * reads true, so its tooltip shows.
     */
    public boolean shouldShowTooltips(String key) {
        return mPreferences.getBoolean(key, true);
    }

    public void disableTooltips(String key) {
        mPreferences.edit().putBoolean(key, false).apply();
    }

    public boolean isTooltipsRestarted() {
        return mPreferences.getBoolean(KEY_TOOLTIPS_RESTARTED, false);
    }

    /**
     * Shows every tooltip again, and marks them as replayed.
     */
    public void restartTooltips() {
        // The keys are removed rather than set to true, so shouldShowTooltips falls back to its
        // default of true. A tag not listed in TOOLTIPS stays disabled. The flag goes into the
        // same editor, so it is written together with the removals.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : TOOLTIPS) {
            editor.remove(key);
        }
        editor.putBoolean(KEY_TOOLTIPS_RESTARTED, true).apply();
    }

    public boolean hasPinCode() {
        // An empty PIN counts as no PIN, and so does a cleared one, which getPinCode reads back as
        // null.
        return !TextUtils.isEmpty(getPinCode());
    }

    public String getPinCode() {
        return mPreferences.getString(KEY_PIN_CODE, null);
    }

    public void setPinCode(String pinCode) {
        mPreferences.edit().putString(KEY_PIN_CODE, pinCode).apply();
    }

    public void clearPinCode() {
        mPreferences.edit().remove(KEY_PIN_CODE).apply();
    }

    /**
     * This class only ever sets the flag to true, so once set it stays set in this file.
     */
    public boolean isDailyRetryAlarmFlagSet() {
        return mPreferences.getBoolean(KEY_DAILY_RETRY_ALARM_FLAG, false);
    }

    public void setDailyRetryAlarmFlag() {
        mPreferences.edit().putBoolean(KEY_DAILY_RETRY_ALARM_FLAG, true).apply();
    }

    /**
     * 0 when no retry-all run has been recorded, so the first one is never held back.
     */
    public long getLastRetryAllTime() {
        // The value is stored as a long, in whatever unit the caller passed to
        // setLastRetryAllTime.
        return mPreferences.getLong(KEY_LAST_RETRY_ALL_TIME, 0);
    }

    public void setLastRetryAllTime(long time) {
        mPreferences.edit().putLong(KEY_LAST_RETRY_ALL_TIME, time).apply();
    }

    /**
     * Reads the legacy Chimpadeedoo settings from the default preferences, where Chimpadeedoo
     * writes them. Title, content and button are never null: an unset one gets PreferencesUtils'
     * default text.
     */
    public ChimpadeedooPreferences getChimpadeedooPreferences() {
        // The default preferences are used here, not mPreferences, because the Chimpadeedoo keys
        // live there; this class's own file holds none of them.
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(mContext);
        ChimpadeedooPreferences preferences = new ChimpadeedooPreferences();
        preferences.setUsername(legacy.getString(ChimpadeedooKeys.USERNAME, null));
        preferences.setApikey(legacy.getString(ChimpadeedooKeys.APIKEY, null));
        // An unset layout reads as 0, unset strings come back as null, and unset flags come back
        // as false.
        preferences.setLayout(legacy.getInt(ChimpadeedooKeys.LAYOUT, 0));
        preferences.setTitle(getText(legacy, ChimpadeedooKeys.TITLE));
        preferences.setContent(getText(legacy, ChimpadeedooKeys.CONTENT));
        preferences.setButton(getText(legacy, ChimpadeedooKeys.BUTTON));
        preferences.setOptIn(legacy.getString(ChimpadeedooKeys.OPT_IN, null));
        preferences.setLogo(legacy.getString(ChimpadeedooKeys.LOGO, null));
        preferences.setLogoIsAsset(legacy.getBoolean(ChimpadeedooKeys.LOGO_IS_ASSET, false));
        preferences.setBackground(legacy.getString(ChimpadeedooKeys.BACKGROUND, null));
        preferences.setBackgroundIsAsset(
                legacy.getBoolean(ChimpadeedooKeys.BACKGROUND_IS_ASSET, false));
        preferences.setLists(legacy.getString(ChimpadeedooKeys.LISTS, null));
        preferences.setLockPassword(legacy.getString(ChimpadeedooKeys.LOCK_PASSWORD, null));
        preferences.setLockDevice(legacy.getBoolean(ChimpadeedooKeys.LOCK_DEVICE, false));
        preferences.setWizarded(legacy.getBoolean(ChimpadeedooKeys.WIZARDED, false));
        preferences.setImmersiveMode(legacy.getBoolean(ChimpadeedooKeys.IMMERSIVE_MODE, false));
        return preferences;
    }

    /**
     * Passes the raw stored string, null if unset, to PreferencesUtils along with the key, so the
     * default text can be chosen for that key.
     */
    private static Text getText(SharedPreferences legacy, String key) {
        return PreferencesUtils.getText(key, legacy.getString(key, null));
    }
}
