/*
 * Builds Form objects in two ways. The first fills a form with default text, fonts and colours
 * read from app resources. The second migrates an older preferences store, copying any bundled
 * background or logo asset to a new file on external storage and mapping its layout number and
 * opt-in string onto the new enums. It also creates random form ids. All methods are static and
 * share no state.
 */
package com.meltetec.android.subscribe.createform;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.OptInType;
import com.meltetec.chimpadeedoo.ChimpadeedooOptInType;
import com.meltetec.chimpadeedoo.ChimpadeedooPreferences;
import com.meltetec.chimpadeedoo.R;
import com.meltetec.chimpadeedoo.model.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class FormHelper {

	private static final String TAG = LogUtils.makeLogTag(FormHelper.class);

	public static final LandscapeAlignment DEFAULT_LANDSCAPE_ALIGNMENT = LandscapeAlignment.CENTER;
	public static final LogoVisibility DEFAULT_LOGO_VISIBILITY = LogoVisibility.VISIBLE;
	public static final String PLACEHOLDER_LOGO = "";
	/**
	 * The font values are stored as they stand; the migrated title and button use the bold value,
	 * while defaults use DEFAULT_FONT_TITLE_BUTTON.
	 */
	public static final String DEFAULT_FONT_BOLD = "10Roboto";
	public static final String DEFAULT_FONT_NORMAL = "00Roboto";
	public static final String DEFAULT_FONT_TITLE_BUTTON = "10Futura";

	public static Form createDefaultForm(Context context, String formId) {
		// Passes empty strings for the list instance id, list name and form name, so only the id
		// is chosen by the caller.
		return createDefaultForm(context, "", "", formId, "");
	}

	public static Form createDefaultForm(Context context, String listInstanceId, String listName, String formId, String name) {
		Form form = new Form();
		Resources resources = context.getResources();
		
		form.setId(formId);
		form.setName(name);
		form.setListInstanceId(listInstanceId);
		form.setListName(listName);
		form.setLandscapeAlignment(FormHelper.DEFAULT_LANDSCAPE_ALIGNMENT);
		form.setLogoPath(FormHelper.PLACEHOLDER_LOGO);
		form.setLogoVisibility(FormHelper.DEFAULT_LOGO_VISIBILITY);
		form.setTitleText(context.getString(R.string.default_title_text));
		form.setTitleTextFont(FormHelper.DEFAULT_FONT_TITLE_BUTTON);
		form.setTitleTextColor(resources.getColor(R.color.chimp_white));
		form.setMessageText(context.getString(R.string.default_message_text));
		form.setMessageTextFont(FormHelper.DEFAULT_FONT_NORMAL);
		form.setMessageTextColor(resources.getColor(R.color.chimp_white));
		form.setOriginalBackgroundFilePath(resources.getString(R.string.default_background_path));
		form.setBackgroundAlpha(BackgroundSingleton.DEFAULT_ALPHA);
		form.setBackgroundBlur(BackgroundSingleton.DEFAULT_BLUR);
		form.setBackgroundColor(resources.getColor(R.color.default_background_color));
		form.setButtonText(context.getString(R.string.default_button_text));
		form.setButtonTextFont(FormHelper.DEFAULT_FONT_TITLE_BUTTON);
		form.setButtonTextColor(resources.getColor(R.color.chimp_white));
		form.setButtonBackgroundColor(resources.getColor(R.color.chimp_yellow));

		// New forms always start as double opt-in.
		form.setOptInType(OptInType.DOUBLE);

		return form;
	}

	public static Form migrateChimpadeedooForm(Context context, String formId, String listId, ChimpadeedooPreferences preferences) {
		Form form = new Form();
		Resources resources = context.getResources();

		boolean isBackgroundAsset = preferences.isBackgroundIsAsset();
		boolean isLogoAsset = preferences.isLogoIsAsset();

		String backgroundPath;
		String logoPath;

		// Asset-backed images must be copied to a real file, since the form stores a file path.
		// Other values are already paths and are kept as they are.
		if (isBackgroundAsset) {
			backgroundPath = transferAsset(context, preferences.getBackground());
		} else {
			backgroundPath = preferences.getBackground();
		}

		if (isLogoAsset) {
			logoPath = transferAsset(context, preferences.getLogo());
		} else {
			logoPath = preferences.getLogo();
		}

		LogoVisibility logoVisibility = LogoVisibility.VISIBLE;
		int layout = preferences.getLayout();
		LandscapeAlignment landscapeAlignment = LandscapeAlignment.CENTER;

		// Maps the stored layout number onto the two new settings. For example, 0 hides the logo
		// and keeps CENTER, and 1 keeps the logo visible with LEFT alignment. Any value outside 0
		// to 3 keeps both defaults.
		switch(layout) {

		case 0:
			logoVisibility = LogoVisibility.INVISIBLE;
			break;

		case 1:
			landscapeAlignment = LandscapeAlignment.LEFT;
			break;

		case 2:
			landscapeAlignment = LandscapeAlignment.RIGHT;
			break;

		case 3:
			landscapeAlignment = LandscapeAlignment.CENTER;
			break;

		}

		Text title = preferences.getTitle();
		Text content = preferences.getContent();
		Text button = preferences.getButton();

		String optIn = preferences.getOptIn();
		OptInType optInType = OptInType.DOUBLE;
		// Only NOTHING and WELCOME_ONLY become single opt-in. Null and every other value stay
		// double. The stored value is the option's message, so it is compared with messageEquals.
		if (optIn != null && (ChimpadeedooOptInType.NOTHING.messageEquals(optIn) || ChimpadeedooOptInType.WELCOME_ONLY.messageEquals(optIn))) {
			optInType = OptInType.SINGLE;
		}

		form.setId(formId);
		// Migrated forms get a fixed resource name rather than any stored name.
		form.setName(resources.getString(R.string.my_migrated_form));
		form.setListInstanceId(listId);
		form.setListName(preferences.getLists());
		form.setLandscapeAlignment(landscapeAlignment);
		form.setLogoPath(logoPath);
		form.setLogoVisibility(logoVisibility);
		form.setTitleText(title.text);
		form.setTitleTextFont(DEFAULT_FONT_BOLD);
		form.setTitleTextColor(title.color);
		form.setMessageText(content.text);
		form.setMessageTextFont(DEFAULT_FONT_NORMAL);
		form.setMessageTextColor(content.color);
		form.setOriginalBackgroundFilePath(backgroundPath);
		form.setBackgroundAlpha(BackgroundSingleton.DEFAULT_ALPHA);
		form.setBackgroundBlur(BackgroundSingleton.DEFAULT_BLUR);
		form.setBackgroundColor(resources.getColor(R.color.default_background_color));
		form.setButtonText(button.text);
		form.setButtonTextFont(DEFAULT_FONT_BOLD);
		// The button text colour is always white, and only the button background takes the stored
		// button colour.
		form.setButtonTextColor(resources.getColor(R.color.chimp_white));
		form.setButtonBackgroundColor(button.color);
		form.setOptInType(optInType);

		return form;
	}

	public static String generateFormId() {
		// A random UUID in its standard 36-character text form, such as 8-4-4-4-12 hex digits with
		// hyphens.
		return UUID.randomUUID().toString();
	}

	/**
	 * Copies one asset to a new file on external storage and returns that file's path. The path is
	 * assigned only after the whole copy succeeds, so on any IOException it stays at its initial
	 * value and the error is logged.
	 */
	private static String transferAsset(Context context, String assetName) {
		InputStream from = null;
		OutputStream to = null;
		String path = "";

		try {
			// A new file with a unique suffix, so no other copy, of this migration or a later one,
			// reuses its name.
			File file = File.createTempFile("Chimpadeedoo_migrated_background_", "", Environment.getExternalStorageDirectory());							 
			from = context.getAssets().open(assetName, AssetManager.ACCESS_UNKNOWN);
			to = new FileOutputStream(file.getPath());

			byte[] buffer = new byte[1024];
			int lengthRead = -1;
			// read returns -1 at end of stream. Only lengthRead bytes are written each pass,
			// because the last chunk is usually shorter than 1024.
			while((lengthRead = from.read(buffer)) != -1) {
				to.write(buffer, 0, lengthRead);
			}

			path = file.getPath();
		} catch (IOException e) {
			Log.e(TAG, "Could not transfer asset.", e);
		} finally {
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output be closed.
			if (from != null) {
				try {
					from.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close input stream.", e);
				}
			}

			if (to != null) {
				try {
					to.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close output stream.", e);
				}
			}
		}

		return path;
	}

}
