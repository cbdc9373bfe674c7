/*
 * Checks how FormHelper.migrateChimpadeedooForm turns a ChimpadeedooPreferences object into a
 * Form: opt-in wording becomes an opt-in type, a layout number becomes logo visibility and
 * alignment, the button colour becomes its background, and a bundled background asset is copied
 * into storage. The preferences helper builds each input from an opt-in text and a layout over
 * shared title, content and button texts, so each test varies only what it checks.
 */
package com.meltetec.android.subscribe.createform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.OptInType;
import com.meltetec.chimpadeedoo.ChimpadeedooPreferences;
import com.meltetec.chimpadeedoo.PreferencesUtils;
import com.meltetec.chimpadeedoo.model.Text;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormHelperTest {
    /**
     * The Robolectric application context, used both for the migration and to read the asset back.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Title and content come from PreferencesUtils.getText with null, and the button text has
     * colour 0xFF0000FF, so the cases differ only in opt-in and layout.
     */
    private ChimpadeedooPreferences preferences(String optIn, int layout) {
        ChimpadeedooPreferences preferences = new ChimpadeedooPreferences();
        preferences.setOptIn(optIn);
        preferences.setLayout(layout);
        preferences.setTitle(PreferencesUtils.getText("title", null));
        preferences.setContent(PreferencesUtils.getText("content", null));
        preferences.setButton(new Text("button", "Go", 0xFF0000FF, "monospace"));
        return preferences;
    }

    @Test
    public void onlyTheOptionsWithoutOptInMakeASingleOptInForm() {
        // The three known wordings and a missing value, in the order the expected list below
        // follows.
        String[] optIns = {"Send Opt-In and Welcome Email", "Just send Welcome Email",
                "Don't send Opt-In or Welcome Email", null};
        OptInType[] types = new OptInType[optIns.length];
        for (int i = 0; i < optIns.length; i++) {
            // Layout 3 is used throughout; only the opt-in type of each migrated form is kept.
            types[i] = FormHelper.migrateChimpadeedooForm(mContext, "f", "l", preferences(optIns[i], 3)).getOptInType();
        }

        // The two wordings that send no opt-in email give SINGLE; the opt-in wording and null both
        // give DOUBLE.
        assertEquals(Arrays.asList(OptInType.DOUBLE, OptInType.SINGLE, OptInType.SINGLE, OptInType.DOUBLE),
                Arrays.asList(types));
    }

    @Test
    public void layoutPlacesTheLogoAndButtonColourBecomesItsBackground() {
        // Layout 0 and layout 2 are compared side by side.
        Form hidden = FormHelper.migrateChimpadeedooForm(mContext, "f", "l", preferences(null, 0));
        Form right = FormHelper.migrateChimpadeedooForm(mContext, "f", "l", preferences(null, 2));

        assertEquals(LogoVisibility.INVISIBLE, hidden.getLogoVisibility());
        assertEquals(LandscapeAlignment.CENTER, hidden.getLandscapeAlignment());
        assertEquals(LogoVisibility.VISIBLE, right.getLogoVisibility());
        assertEquals(LandscapeAlignment.RIGHT, right.getLandscapeAlignment());
        // The old button text colour moves to the button background, and the button text becomes
        // 0xFFFFFFFF.
        assertEquals(0xFF0000FF, right.getButtonBackgroundColor());
        assertEquals(0xFFFFFFFF, right.getButtonTextColor());
    }

    @Test
    public void bundledBackgroundIsCopiedToStorage() throws Exception {
        ChimpadeedooPreferences preferences = preferences(null, 3);
        // Named by asset path and flagged as an asset, so the migration has to copy it out of the
        // app's assets.
        preferences.setBackground("fonts/Roboto-Regular.ttf");
        preferences.setBackgroundIsAsset(true);

        // The migrated form's original background path points at the copy, not at the asset.
        String path = FormHelper.migrateChimpadeedooForm(mContext, "f", "l", preferences).getOriginalBackgroundFilePath();

        // Every byte of the asset must match the file at the returned path.
        try (InputStream asset = mContext.getAssets().open("fonts/Roboto-Regular.ttf")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }
    }
}
