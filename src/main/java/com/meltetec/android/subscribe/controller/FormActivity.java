package com.meltetec.android.subscribe.controller;

import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.android.subscribe.designer.DesignerToolbarData;
import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.TextVisibility;
import com.meltetec.android.subscribe.designer.view.ColoredButton;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.DeferredRequest;
import com.meltetec.android.subscribe.utils.FontUtils;
import com.meltetec.chimpadeedoo.R;
import com.squareup.picasso.Picasso;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Base of the designer and the live form. It loads the form row and its fields, applies the row's
 * texts, fonts, colors and logo to the views the subclass returns, and asks the subclass to load
 * the background once its container is measured.
 */
public abstract class FormActivity extends BaseActivity implements DeferredRequest.ContainerMeasuredListener {

    private static final int LOADER_FORM = 1;
    private static final int LOADER_FORM_FIELDS = 2;

    /**
     * Set by the first form row, so the background is requested once per activity instance.
     */
    private boolean mIsBackgroundRequested;

    private String mLoadedOriginalBackgroundFilePath;
    private int mLoadedBackgroundAlpha;
    private int mLoadedBackgroundBlur;

    private int mTitleTextColor;
    private int mMessageTextColor;
    private int mButtonTextColor;

    /**
     * Starts the form and form fields loaders, keeping their last results if they already exist.
     */
    protected void initLoaders() {
        getSupportLoaderManager().initLoader(LOADER_FORM, null, mLoaderCallbacks);
        getSupportLoaderManager().initLoader(LOADER_FORM_FIELDS, null, mLoaderCallbacks);
    }

    /**
     * Queries the form and its fields again.
     */
    protected void restartLoaders() {
        getSupportLoaderManager().restartLoader(LOADER_FORM, null, mLoaderCallbacks);
        getSupportLoaderManager().restartLoader(LOADER_FORM_FIELDS, null, mLoaderCallbacks);
    }

    protected String getLoadedOriginalBackgroundFilePath() {
        return mLoadedOriginalBackgroundFilePath;
    }

    /**
     * A percentage from 0 to 100.
     */
    protected int getLoadedBackgroundAlpha() {
        return mLoadedBackgroundAlpha;
    }

    /**
     * From 0 to 100.
     */
    protected int getLoadedBackgroundBlur() {
        return mLoadedBackgroundBlur;
    }

    /**
     * Applies the last loaded text colors again, without a query and without setting any text.
     */
    protected void reloadTextColors() {
        getTitleTextView().setTextColor(mTitleTextColor);
        getMessageTextView().setTextColor(mMessageTextColor);
        getButton().setTextColor(mButtonTextColor);
        if (getButtonTextView() != null) {
            getButtonTextView().setTextColor(mButtonTextColor);
        }
    }

    /**
     * Called after each form row with the toolbar settings it holds. Only the designer has a
     * toolbar.
     */
    protected void onDesignerToolbarDataChanged(DesignerToolbarData designerToolbarData) {
    }

    public abstract ImageView getBackgroundImageContainer();

    public abstract ViewGroup getBackgroundColorContainer();

    protected abstract ViewGroup getLeftContainer();

    protected abstract ViewGroup getRightContainer();

    protected abstract ViewGroup getMinorContainer();

    protected abstract ViewGroup getContentContainer();

    protected abstract ViewGroup getFormFieldsContainer();

    protected abstract ImageView getLeftLogoImageView();

    protected abstract ImageView getCenterLogoImageView();

    protected abstract ImageView getRightLogoImageView();

    protected abstract TextView getTitleTextView();

    protected abstract TextView getMessageTextView();

    /**
     * May return null when the layout shows the button text on the button alone.
     */
    protected abstract TextView getButtonTextView();

    protected abstract ColoredButton getButton();

    protected abstract String getFormId();

    protected abstract void onFormFieldsLoadFinished(Cursor data);

    protected abstract void onFormFieldsLoaderReset();

    /**
     * Called after each form row. A title or message is INVISIBLE when its text is empty.
     */
    protected abstract void onVisibilityChanged(LandscapeAlignment landscapeAlignment,
                                                LogoVisibility logoVisibility,
                                                TextVisibility titleTextVisibility,
                                                TextVisibility messageTextVisibility);

    private void loadForm(Cursor data) {
        if (data == null || !data.moveToFirst()) {
            return;
        }

        mLoadedOriginalBackgroundFilePath = data.getString(FormQuery.ORIGINAL_BACKGROUND_FILE_PATH);
        mLoadedBackgroundAlpha = data.getInt(FormQuery.BACKGROUND_ALPHA);
        mLoadedBackgroundBlur = data.getInt(FormQuery.BACKGROUND_BLUR);

        // The colors are kept before any text is set, because setting the designer's texts runs
        // its text watchers, which call reloadTextColors.
        mTitleTextColor = data.getInt(FormQuery.TITLE_TEXT_COLOR);
        mMessageTextColor = data.getInt(FormQuery.MESSAGE_TEXT_COLOR);
        mButtonTextColor = data.getInt(FormQuery.BUTTON_TEXT_COLOR);

        String titleText = data.getString(FormQuery.TITLE_TEXT);
        String messageText = data.getString(FormQuery.MESSAGE_TEXT);
        String buttonText = data.getString(FormQuery.BUTTON_TEXT);

        applyText(getTitleTextView(), titleText, data.getString(FormQuery.TITLE_TEXT_FONT));
        applyText(getMessageTextView(), messageText, data.getString(FormQuery.MESSAGE_TEXT_FONT));
        String buttonFont = data.getString(FormQuery.BUTTON_TEXT_FONT);
        applyText(getButton(), buttonText, buttonFont);
        if (getButtonTextView() != null) {
            applyText(getButtonTextView(), buttonText, buttonFont);
        }
        reloadTextColors();

        getButton().setBackgroundColor(data.getInt(FormQuery.BUTTON_BACKGROUND_COLOR));
        getBackgroundColorContainer().setBackgroundColor(data.getInt(FormQuery.BACKGROUND_COLOR));

        loadLogo(data.getString(FormQuery.LOGO_PATH));

        LandscapeAlignment landscapeAlignment = LandscapeAlignment.fromValue(data.getString(FormQuery.LANDSCAPE_ALIGNMENT));
        LogoVisibility logoVisibility = LogoVisibility.fromValue(data.getInt(FormQuery.LOGO_VISIBILITY));
        onVisibilityChanged(landscapeAlignment, logoVisibility, toTextVisibility(titleText), toTextVisibility(messageText));
        onDesignerToolbarDataChanged(new DesignerToolbarData(landscapeAlignment, logoVisibility));

        getContentContainer().setVisibility(View.VISIBLE);

        // A form without a background image has nothing to load.
        if (!mIsBackgroundRequested) {
            mIsBackgroundRequested = true;
            if (!TextUtils.isEmpty(mLoadedOriginalBackgroundFilePath)) {
                new DeferredRequest(getBackgroundImageContainer(), this);
            }
        }
    }

    /**
     * The text is set only when it differs, so a reload neither moves the cursor of a text being
     * edited nor runs its watchers.
     */
    private void applyText(TextView textView, String text, String fontDescription) {
        if (!TextUtils.equals(textView.getText(), text)) {
            textView.setText(text);
        }

        CalligraphyUtils.applyFontToTextView(textView, FontUtils.getTypefaceFromFontDescription(fontDescription));
        if (FontUtils.isUnderline(fontDescription)) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Shows the logo in all three logo views; onVisibilityChanged decides which one is seen. An
     * empty path shows the placeholder.
     */
    private void loadLogo(String logoPath) {
        ImageView[] logoImageViews = { getLeftLogoImageView(), getCenterLogoImageView(), getRightLogoImageView() };
        for (ImageView logoImageView : logoImageViews) {
            if (TextUtils.isEmpty(logoPath)) {
                logoImageView.setImageResource(R.drawable.placeholder_logo);
            } else {
                Picasso.with(this)
                        .load(new File(logoPath))
                        .noPlaceholder()
                        .resizeDimen(R.dimen.logo_max_side_dimension, R.dimen.zero)
                        .into(logoImageView);
            }
        }
    }

    private static TextVisibility toTextVisibility(String text) {
        return TextUtils.isEmpty(text) ? TextVisibility.INVISIBLE : TextVisibility.VISIBLE;
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] selectionArgs = { getFormId() };
            switch (id) {
                case LOADER_FORM:
                    // The plain URI, so designer changes that notify reload the form here.
                    return new CursorLoader(FormActivity.this,
                            SubscribeDataContract.FormTable.CONTENT_URI,
                            FormQuery.PROJECTION,
                            FormQuery.SELECTION,
                            selectionArgs,
                            null);
                case LOADER_FORM_FIELDS:
                    // All columns, in table order, as FormFieldsAdapter reads them by index.
                    return new CursorLoader(FormActivity.this,
                            SubscribeDataContract.FormFieldTable.CONTENT_URI,
                            null,
                            FormFieldsQuery.SELECTION,
                            selectionArgs,
                            FormFieldsQuery.SORT_ORDER);
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_FORM:
                    loadForm(data);
                    break;
                case LOADER_FORM_FIELDS:
                    onFormFieldsLoadFinished(data);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == LOADER_FORM_FIELDS) {
                onFormFieldsLoaderReset();
            }
        }
    };

    private interface FormQuery {
        String[] PROJECTION = {
                "form_landscape_alignment",
                "form_logo_path",
                "form_logo_visibility",
                "form_title_text",
                "form_title_text_font",
                "form_title_text_color",
                "form_message_text",
                "form_message_text_font",
                "form_message_text_color",
                "form_background_color",
                "form_original_background_file_path",
                "form_background_alpha",
                "form_background_blur",
                "form_button_text",
                "form_button_text_font",
                "form_button_text_color",
                "form_button_background_color"
        };

        int LANDSCAPE_ALIGNMENT = 0;
        int LOGO_PATH = 1;
        int LOGO_VISIBILITY = 2;
        int TITLE_TEXT = 3;
        int TITLE_TEXT_FONT = 4;
        int TITLE_TEXT_COLOR = 5;
        int MESSAGE_TEXT = 6;
        int MESSAGE_TEXT_FONT = 7;
        int MESSAGE_TEXT_COLOR = 8;
        int BACKGROUND_COLOR = 9;
        int ORIGINAL_BACKGROUND_FILE_PATH = 10;
        int BACKGROUND_ALPHA = 11;
        int BACKGROUND_BLUR = 12;
        int BUTTON_TEXT = 13;
        int BUTTON_TEXT_FONT = 14;
        int BUTTON_TEXT_COLOR = 15;
        int BUTTON_BACKGROUND_COLOR = 16;

        String SELECTION = "form_id=?";
    }

    private interface FormFieldsQuery {
        String SELECTION = "form_field_form_id=?";
        String SORT_ORDER = "form_field_display_order";
    }
}
