/*
 * Runs the form designer screen, where the user picks a part of a subscribe form (logo, title,
 * message, form fields or button) and edits its text, colours, images and background. Each
 * tappable container carries a SelectionState as its view tag. The shared click and long-click
 * listeners read that tag and call enterSelectionState, which switches the toolbar sub-menu and
 * redraws the marching ants through updateAnts. Text is written to DataManager on every change by
 * TextWatchers, and styling is done in dialog fragments shown under fixed tags so only one of each
 * can be open. The background image is held in BackgroundSingleton: this activity registers
 * mBackgroundUpdateListener with it, and that listener picks a handler from each UpdateBundle's
 * mode, while onContainerMeasured sends the first update. Progress dialogs are driven by local
 * broadcasts registered in onCreate and unregistered in onDestroy.
 */
package com.meltetec.android.subscribe.designer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v8.renderscript.RenderScript;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.VisibilityCursorWrapper;
import com.meltetec.android.subscribe.controller.FormActivity;
import com.meltetec.android.subscribe.designer.formfieldsettings.FormFieldsSettingsActivity;
import com.meltetec.android.subscribe.designer.popups.BackgroundDialog;
import com.meltetec.android.subscribe.designer.popups.ButtonColorDialog;
import com.meltetec.android.subscribe.designer.popups.ColorPickerDialog;
import com.meltetec.android.subscribe.designer.popups.FormSettingsDialog;
import com.meltetec.android.subscribe.designer.popups.LogoImageDialog;
import com.meltetec.android.subscribe.designer.popups.TextStylerDialog;
import com.meltetec.android.subscribe.designer.popups.UpdateBundle;
import com.meltetec.android.subscribe.designer.toolbar.DesignerToolbar;
import com.meltetec.android.subscribe.designer.view.ColoredButton;
import com.meltetec.android.subscribe.designer.view.DesignerEditText;
import com.meltetec.android.subscribe.form.FormFieldsAdapter;
import com.meltetec.android.subscribe.form.view.FormFieldsView;
import com.meltetec.android.subscribe.main.CreateFormMode;
import com.meltetec.android.subscribe.main.FormNameDialogFragment;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.onboarding.TooltipsUtils;
import com.meltetec.android.subscribe.utils.AnimateUtils;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.BlurUtils;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.AntLayout;
import com.meltetec.chimpadeedoo.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Extends FormActivity and hands it the designer's views through the getter overrides below. It
 * also receives the callbacks of the rename dialog and the form settings dialog.
 */
public class DesignerActivity extends FormActivity
        implements FormNameDialogFragment.OnFormNameChosenListener, FormSettingsDialog.FormSettingsCallbacks {

    /**
     * Request code for FormFieldsSettingsActivity. onActivityResult matches it to clear the
     * adapter's default value maps and reload the form data.
     */
    public final static int FORM_FIELD_SETTINGS_RESULT = 2;

    /**
     * Delays in milliseconds before the content container fades in. A fresh start waits 100 ms and
     * a restore after rotation waits 170 ms.
     */
    private static final int ACTIVITY_INIT_FADE_IN_DELAY = 100;
    private static final int ORIENTATION_CHANGE_FADE_IN_DELAY = 170;

    /**
     * Intent extra keys, read only when there is no saved state. Only the five-argument newIntent
     * sets the colour, alpha and cache key; onCreate supplies defaults for any that are missing.
     */
    private static final String EXTRA_FORM_ID = "DesignerActivity.FormId";
    private static final String EXTRA_BACKGROUND_COLOR = "DesignerActivity.ExtraBackgroundColor";
    private static final String EXTRA_BACKGROUND_ALPHA = "DesignerActivity.ExtraBackgroundAlpha";
    private static final String EXTRA_BACKGROUND_CACHEKEY = "DesignerActivity.ExtraBackgroundCacheKey";

    /**
     * Bundle keys for state kept across rotation. The background alpha is saved as the view's 0–1
     * float, not as the 0–100 int that the intent carries.
     */
    private static final String SAVED_SELECTION_STATE = "DesignerActivity.SavedSelectionState";
    private static final String SAVED_BACKGROUND_COLOR = "DesignerActivity.SavedBackgroundColor";
    private static final String SAVED_BACKGROUND_ALPHA = "DesignerActivity.SavedBackgroundAlpha";

    /**
     * Fragment tags for the dialogs. Each show path first looks up its tag, so a second tap does
     * not open a duplicate.
     */
    private static final String TAG_BACKGROUND_DIALOG = "DesignerActivity.BackgroundDialog";
    private static final String TAG_LOGO_IMAGE_DIALOG = "DesignerActivity.LogoImageDialog";
    private static final String TAG_FORM_SETTINGS_DIALOG = "DesignerActivity.FormSettingsDialog";
    /**
     * ButtonColorDialog and ColorPickerDialog share this tag, so only one colour dialog of either
     * kind can be open at a time.
     */
    private static final String TAG_COLOR_PICKER_DIALOG = "DesignerActivity.ColorPickerDialog";
    private static final String TAG_TEXT_STYLER_DIALOG = "DesignerActivity.TextStylerDialog";

    /**
     * Alpha used for the logo image. A logo whose LogoVisibility is not VISIBLE is still drawn,
     * dimmed to 0.33, rather than removed.
     */
    private static final float VISIBLE_LOGO_ALPHA = 1f;
    private static final float INVISIBLE_LOGO_ALPHA = 0.33f;

    /**
     * Current background colour, kept so onSaveInstanceState can store it.
     * changeBackgroundColorHandler replaces it when a colour update arrives.
     */
    private int mBackgroundColor;
    private DataManager mDataManager;

    private DesignerToolbar mDesignerToolbar;

    private AntLayout mLeftLogoContainer;
    private ImageView mLeftLogoImageView;
    private AntLayout mCenterLogoContainer;
    private ImageView mCenterLogoImageView;
    private AntLayout mRightLogoContainer;
    private ImageView mRightLogoImageView;
    private ImageView mBackgroundImageContainer;

    /**
     * RenderScript context used by BlurUtils.seekbarBlur in the background handlers. It is created
     * in onCreate and destroyed in onDestroy.
     */
    private RenderScript mRenderScript;

    private ViewGroup mBackgroundColorContainer;

    /**
     * Part of the form currently being edited; NONE means nothing is selected. It survives
     * rotation through SAVED_SELECTION_STATE.
     */
    private SelectionState mSelectionState;
    private String mFormId;

    private DesignerEditText mTitleDesignerEditText;
    private DesignerEditText mMessageDesignerEditText;
    private DesignerEditText mButtonDesignerEditText;

    private ColoredButton mButton;

    private AntLayout mTitleTextContainer;
    private AntLayout mMessageTextContainer;
    private AntLayout mButtonTextContainer;

    private ViewGroup mContentContainer;

    private AntLayout mFormFieldsContainer;

    private FormFieldsAdapter mAdapter;

    private ViewGroup mMinorContainer;
    private ViewGroup mRightContainer;
    private ViewGroup mLeftContainer;
    /**
     * Focus sink. Requesting focus here takes focus away from any DesignerEditText, and tapping it
     * clears the selection.
     */
    private ViewGroup mNoFocusContainer;

    /**
     * Created lazily by mShowProgressDialogReceiver and set back to null whenever it is dismissed,
     * so a non-null value means a dialog exists.
     */
    private ProgressDialog mProgDialog;

    /**
     * Mode put into the UpdateBundle sent from onContainerMeasured. It starts as ACTIVITY_INIT or
     * ORIENTATION_CHANGE and becomes ORIENTATION_CHANGE after the first measure.
     */
    private UpdateBundle.UpdateMode mUpdateMode;

    /**
     * Builds an intent that carries only the form id. onCreate then uses the default background
     * colour, BackgroundSingleton.DEFAULT_ALPHA and a null cache key.
     */
    public static Intent newIntent(Context context, String formId) {
        Intent intent = new Intent(context, DesignerActivity.class);
        intent.putExtra(EXTRA_FORM_ID, formId);
        return intent;
    }

    /**
     * Also passes a starting background colour, an alpha in percent that onCreate divides by 100,
     * and the key of a bitmap in BitmapUtils' cache. onCreate shows that bitmap at once and hands
     * it to the singleton.
     */
    public static Intent newIntent(Context context, String formId, int backgroundColor, int backgroundAlpha, String backgroundCacheKey) {
        Intent intent = new Intent(context, DesignerActivity.class);
        intent.putExtra(EXTRA_FORM_ID, formId);
        intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor);
        intent.putExtra(EXTRA_BACKGROUND_ALPHA, backgroundAlpha);
        intent.putExtra(EXTRA_BACKGROUND_CACHEKEY, backgroundCacheKey);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_designer);

        mDataManager = new DataManager(this);
        mFormId = getIntent().getStringExtra(EXTRA_FORM_ID);
        // Registers with the shared singleton before any update is requested, so updates reach
        // mBackgroundUpdateListener. onDestroy removes the listener again.
        BackgroundSingleton.getInstance().setFormId(mFormId);
        BackgroundSingleton.getInstance().setBackgroundUpdatedListener(mBackgroundUpdateListener, true);

        // Must exist before any background handler runs, because each blur call takes it.
        mRenderScript = RenderScript.create(this);

        mBackgroundImageContainer = (ImageView) findViewById(R.id.activity_designer_background_image_container);
        mNoFocusContainer = (ViewGroup) findViewById(R.id.activity_designer_no_focus_container);
        mDesignerToolbar = (DesignerToolbar) findViewById(R.id.activity_designer_toolbar);
        mLeftContainer = (ViewGroup) findViewById(R.id.activity_designer_left_container);
        mContentContainer = (ViewGroup) findViewById(R.id.activity_designer_content_container);
        ViewGroup majorContainer = (ViewGroup) findViewById(R.id.activity_designer_major_container);
        mMinorContainer = (ViewGroup) findViewById(R.id.activity_designer_minor_container);
        mRightContainer = (ViewGroup) findViewById(R.id.activity_designer_right_container);
        mBackgroundColorContainer = (ViewGroup) findViewById(R.id.activity_designer_background_color_container);
        mLeftLogoContainer = (AntLayout) findViewById(R.id.activity_designer_left_logo_container);
        mCenterLogoContainer = (AntLayout) findViewById(R.id.activity_designer_center_logo_container);
        mRightLogoContainer = (AntLayout) findViewById(R.id.activity_designer_right_logo_container);
        mLeftLogoImageView = (ImageView) findViewById(R.id.activity_designer_left_logo_imageview);
        mCenterLogoImageView = (ImageView) findViewById(R.id.activity_designer_center_logo_imageview);
        mRightLogoImageView = (ImageView) findViewById(R.id.activity_designer_right_logo_imageview);
        mTitleTextContainer = (AntLayout) findViewById(R.id.activity_designer_form_title_text_container);
        mTitleDesignerEditText = (DesignerEditText) findViewById(R.id.activity_designer_form_title_designeredittext);
        mMessageTextContainer = (AntLayout) findViewById(R.id.activity_designer_rm_message_text_container);
        mMessageDesignerEditText = (DesignerEditText) findViewById(R.id.activity_designer_form_message_designeredittext);
        mButtonDesignerEditText = (DesignerEditText) findViewById(R.id.activity_designer_form_button_designeredittext);
        mButtonTextContainer = (AntLayout) findViewById(R.id.activity_designer_button_container);
        mButton = (ColoredButton) findViewById(R.id.activity_designer_button);
        mFormFieldsContainer = (AntLayout) findViewById(R.id.activity_designer_form_fields_container);
        FormFieldsView formFieldsView = (FormFieldsView) findViewById(R.id.activity_designer_formfieldsview);
        View formFieldOverlayView = findViewById(R.id.activity_designer_form_field_overlay_view);

        mAdapter = new FormFieldsAdapter(this, true);

        float backgroundAlpha;
        Bitmap backgroundBitmap;
        Handler fadeInContentContainerHandler = new Handler();

        // On a fresh start, state comes from the intent extras. After rotation, state comes from
        // the saved bundle and from the singleton, which outlives this activity instance.
        if (savedInstanceState == null) {
            mSelectionState = SelectionState.NONE;
            mUpdateMode = UpdateBundle.UpdateMode.ACTIVITY_INIT;

            String cacheKey = getIntent().getStringExtra(EXTRA_BACKGROUND_CACHEKEY);
            mBackgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, getResources().getColor(R.color.default_background_color));
            // The extra is a percentage. For example 60 becomes 0.6f here; dividing by 100f avoids
            // integer division, which would give 0.
            backgroundAlpha = getIntent().getIntExtra(EXTRA_BACKGROUND_ALPHA, BackgroundSingleton.DEFAULT_ALPHA) / 100f;
            // The cached bitmap is also given to the singleton, so a later rotation can take it
            // back through getActiveBitmap.
            backgroundBitmap = BitmapUtils.getCachedBitmap(cacheKey);
            BackgroundSingleton.getInstance().setActiveBitmap(backgroundBitmap);

            // A fresh start uses initLoaders, while the restore path below uses restartLoaders.
            initLoaders();

            // content fade in
            mContentContainer.setAlpha(0);
            // Content starts invisible. After ACTIVITY_INIT_FADE_IN_DELAY it fades to full opacity
            // while sliding up from 500 px below its resting place.
            fadeInContentContainerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimateUtils.fadeIn(mContentContainer, 1f, R.integer.designer_background_fade_in_duration_longer).start();
                    AnimateUtils.translationY(mContentContainer, 500f, 0f, R.integer.designer_background_fade_in_duration_longer).start();
                }
            }, ACTIVITY_INIT_FADE_IN_DELAY);
        } else {
            // Reads back the enum that onSaveInstanceState wrote with putSerializable.
            mSelectionState = (SelectionState) savedInstanceState.get(SAVED_SELECTION_STATE);
            mUpdateMode = UpdateBundle.UpdateMode.ORIENTATION_CHANGE;

            // restore state
            mBackgroundColor = savedInstanceState.getInt(SAVED_BACKGROUND_COLOR);
            // Already a 0–1 float, because it was saved from the view's alpha and not from the
            // intent's percentage.
            backgroundAlpha = savedInstanceState.getFloat(SAVED_BACKGROUND_ALPHA);
            backgroundBitmap = BackgroundSingleton.getInstance().getActiveBitmap();

            restartLoaders();

            // content fade in
            mContentContainer.setAlpha(0);
            // After rotation the content fades in more briefly and does not slide.
            fadeInContentContainerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimateUtils.fadeIn(mContentContainer, 1f, R.integer.designer_background_fade_in_duration).start();
                }
            }, ORIENTATION_CHANGE_FADE_IN_DELAY);

            // update the logo ants and other views
            updateAnts();
        }

        // set the background backgroundcolor
        mBackgroundColorContainer.setBackgroundColor(mBackgroundColor);

        // init currently-selected bg bitmap and its alpha
        mBackgroundImageContainer.setAlpha(backgroundAlpha);
        // Passing a null bitmap leaves the view empty until a background update arrives.
        mBackgroundImageContainer.setImageBitmap(backgroundBitmap);

        // Selection is driven by tags. mOnClickListener and the long-click listeners cast each
        // view's tag to SelectionState, so every view given one of these listeners needs such a
        // tag.
        mNoFocusContainer.setTag(SelectionState.NONE);
        mNoFocusContainer.setOnClickListener(mOnClickListener);

        mDesignerToolbar.setOnSubMenuItemSelectedListener(mOnSubMenuItemSelectedListener);
        mDesignerToolbar.setOnNavigateUpListener(mNavigationUpListener);

        // Tapping empty space around the form clears the selection.
        majorContainer.setTag(SelectionState.NONE);
        majorContainer.setOnClickListener(mOnClickListener);

        // add tags
        mLeftLogoContainer.setTag(SelectionState.LOGO);
        // All three logo containers share the LOGO state. updateAnts marches only those whose
        // image is visible.
        mCenterLogoContainer.setTag(SelectionState.LOGO);
        mRightLogoContainer.setTag(SelectionState.LOGO);

        // logos
        mLeftLogoContainer.setOnClickListener(mOnClickListener);
        mLeftLogoContainer.setOnLongClickListener(mOnLogoLongClickListener);
        mCenterLogoContainer.setOnClickListener(mOnClickListener);
        mCenterLogoContainer.setOnLongClickListener(mOnLogoLongClickListener);
        mRightLogoContainer.setOnClickListener(mOnClickListener);
        mRightLogoContainer.setOnLongClickListener(mOnLogoLongClickListener);

        // title
        mTitleTextContainer.setTag(SelectionState.TITLE);
        mTitleTextContainer.setOnClickListener(mOnClickListener);
        mTitleTextContainer.setOnLongClickListener(mOnTextLongClickListener);
        // Each text box saves its text on every change through its watcher. Its done listener only
        // decides what happens to focus.
        mTitleDesignerEditText.addTextChangedListener(mTitleTextWatcher);
        mTitleDesignerEditText.setOnDoneListener(mOnTitleTextDoneListener);
        mTitleDesignerEditText.setTag(SelectionState.TITLE);

        // message
        mMessageTextContainer.setTag(SelectionState.MESSAGE);
        mMessageTextContainer.setOnClickListener(mOnClickListener);
        mMessageTextContainer.setOnLongClickListener(mOnTextLongClickListener);
        mMessageDesignerEditText.addTextChangedListener(mMessageTextWatcher);
        mMessageDesignerEditText.setOnDoneListener(mOnMessageTextDoneListener);
        mMessageDesignerEditText.setTag(SelectionState.MESSAGE);

        // button
        mButtonDesignerEditText.addTextChangedListener(mButtonTextWatcher);
        mButtonDesignerEditText.setOnDoneListener(mOnButtonTextDoneListener);
        mButtonDesignerEditText.setOnFocusChangeListener(mOnButtonFocusChangedListener);
        mButtonDesignerEditText.setTag(SelectionState.BUTTON);

        // form fields
        mFormFieldsContainer.setTag(SelectionState.FORM_FIELDS);
        mFormFieldsContainer.setOnClickListener(mOnClickListener);
        mFormFieldsContainer.setOnLongClickListener(mOnFormFieldsLongClickListener);

        mButtonTextContainer.setTag(SelectionState.BUTTON);
        mButtonTextContainer.setOnClickListener(mOnClickListener);
        mButtonTextContainer.setOnLongClickListener(mOnTextLongClickListener);

        // overlay forwards touches to the form fields container without consuming them
        formFieldOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed by the overlay after the container
                // has seen it.
                mFormFieldsContainer.onTouchEvent(event);
                return false;
            }
        });

        // form fields recycler view
        formFieldsView.setAdapter(mAdapter);

        // Paired with unregisterReceivers in onDestroy.
        registerReceivers();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Offers the onboarding tooltips through a fragment transaction, keyed by the designer
        // tooltip preference name.
        TooltipsUtils.showTooltipsAttempt(this, ft, "SharedPreferencesHelper.TooltipDesigner");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so fonts named in layouts are applied to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // leave any active selection state before leaving the activity
        if (mSelectionState != SelectionState.NONE) {
            // With something selected, the user has to press back twice to leave.
            enterSelectionState(SelectionState.NONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops any background bitmap load each time the screen stops and dismisses a showing
        // progress dialog. Only a finishing activity frees the shared background; during rotation
        // isFinishing is false, so the bitmap is kept for the next instance.
        BackgroundSingleton.getInstance().stopLoadBitmapTask();

        // make sure progress dialog is gone asap
        if (mProgDialog != null && mProgDialog.isShowing()) {
            mProgDialog.dismiss();
            mProgDialog = null;
        }

        if (isFinishing()) {
            destroyBitmaps();
        }
    }

    @Override
    public void onFormNameChosen(String formName, CreateFormMode mode) {
        // Only RENAME_FORM is acted on; other modes are ignored here.
        if (mode == CreateFormMode.RENAME_FORM) {
            mDataManager.renameFormName(mFormId, formName);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up: the receivers, the singleton listener, then the
        // RenderScript context used for blurring.
        super.onDestroy();
        unregisterReceivers();
        BackgroundSingleton.getInstance().removeBackgroundUpdatedListener(mBackgroundUpdateListener, true);
        mRenderScript.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(SAVED_SELECTION_STATE, mSelectionState);
        outState.putInt(SAVED_BACKGROUND_COLOR, mBackgroundColor);
        // The image view's alpha is saved instead of a separate field, because changeAlphaHandler
        // and the fade animations set alpha on the view only.
        outState.putFloat(SAVED_BACKGROUND_ALPHA, mBackgroundImageContainer.getAlpha());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass hands results of pickers started by fragments to those fragments.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Runs for every result code from the form field settings screen, including cancel. It
            // clears the adapter's cached default values and restarts the loaders so the list is
            // rebuilt from fresh data.
            case FORM_FIELD_SETTINGS_RESULT:
                mAdapter.nukeDefaultValuesMaps();
                restartLoaders();
                break;
        }
    }

    /**
     * These overrides give FormActivity the views to fill with loaded form data.
     */
    @Override
    public ImageView getBackgroundImageContainer() {
        return mBackgroundImageContainer;
    }

    @Override
    protected ViewGroup getLeftContainer() {
        return mLeftContainer;
    }

    @Override
    protected ViewGroup getRightContainer() {
        return mRightContainer;
    }

    @Override
    protected ImageView getLeftLogoImageView() {
        return mLeftLogoImageView;
    }

    @Override
    protected ImageView getCenterLogoImageView() {
        return mCenterLogoImageView;
    }

    @Override
    protected ImageView getRightLogoImageView() {
        return mRightLogoImageView;
    }

    @Override
    protected TextView getTitleTextView() {
        // DesignerEditText is a TextView, so FormActivity sets text and styles directly on the
        // editable fields.
        return mTitleDesignerEditText;
    }

    @Override
    protected TextView getMessageTextView() {
        return mMessageDesignerEditText;
    }

    @Override
    protected TextView getButtonTextView() {
        return mButtonDesignerEditText;
    }

    @Override
    protected ViewGroup getMinorContainer() {
        return mMinorContainer;
    }

    @Override
    protected ViewGroup getContentContainer() {
        return mContentContainer;
    }

    @Override
    public ViewGroup getBackgroundColorContainer() {
        return mBackgroundColorContainer;
    }

    @Override
    protected ViewGroup getFormFieldsContainer() {
        return mFormFieldsContainer;
    }

    @Override
    protected ColoredButton getButton() {
        return mButton;
    }

    @Override
    protected String getFormId() {
        return mFormId;
    }

    @Override
    protected void onFormFieldsLoadFinished(Cursor data) {
        // Wraps a non-empty result in VisibilityCursorWrapper, passing 1 as its second argument. A
        // null or empty cursor clears the list.
        if (data != null && data.moveToFirst()) {
            VisibilityCursorWrapper visibilityCursorWrapper = new VisibilityCursorWrapper(data, 1);
            mAdapter.swapCursor(visibilityCursorWrapper);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    protected void onFormFieldsLoaderReset() {
        mAdapter.swapCursor(null);
    }

    @Override
    protected void onDesignerToolbarDataChanged(DesignerToolbarData designerToolbarData) {
        // Applies the new toolbar data and then switches back to the sub-menu that matches
        // mSelectionState.
        mDesignerToolbar.setDesignerToolbarData(designerToolbarData);
        mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
    }

    @Override
    protected void onVisibilityChanged(LandscapeAlignment landscapeAlignment,
                                       LogoVisibility logoVisibility,
                                       TextVisibility titleTextVisibility,
                                       TextVisibility messageTextVisibility) {
        // Portrait always uses the centre logo, whatever the alignment; landscape shows only the
        // logo that matches landscapeAlignment. LogoVisibility only sets alpha: VISIBLE gives 1,
        // anything else gives 0.33. For example, RIGHT in landscape hides the left image, the
        // centre container and the centre image, and shows the right image.
        if (ViewUtils.isPortrait(this)) {
            if (logoVisibility == LogoVisibility.VISIBLE) {
                mCenterLogoImageView.setAlpha(VISIBLE_LOGO_ALPHA);
            } else {
                mCenterLogoImageView.setAlpha(INVISIBLE_LOGO_ALPHA);
            }
            // Only the image views of the side logos are hidden, not their containers. updateAnts
            // checks these images' visibility.
            mLeftLogoImageView.setVisibility(View.GONE);
            mCenterLogoContainer.setVisibility(View.VISIBLE);
            mCenterLogoImageView.setVisibility(View.VISIBLE);
            mRightLogoImageView.setVisibility(View.GONE);
        } else {
            switch (landscapeAlignment) {
                case LEFT:
                    mLeftLogoImageView.setVisibility(View.VISIBLE);
                    if (logoVisibility == LogoVisibility.VISIBLE) {
                        mLeftLogoImageView.setAlpha(VISIBLE_LOGO_ALPHA);
                    } else {
                        mLeftLogoImageView.setAlpha(INVISIBLE_LOGO_ALPHA);
                    }
                    mCenterLogoContainer.setVisibility(View.GONE);
                    mCenterLogoImageView.setVisibility(View.GONE);
                    mRightLogoImageView.setVisibility(View.GONE);
                    break;
                case CENTER:
                    if (logoVisibility == LogoVisibility.VISIBLE) {
                        mCenterLogoImageView.setAlpha(VISIBLE_LOGO_ALPHA);
                    } else {
                        mCenterLogoImageView.setAlpha(INVISIBLE_LOGO_ALPHA);
                    }
                    mLeftLogoImageView.setVisibility(View.GONE);
                    mCenterLogoContainer.setVisibility(View.VISIBLE);
                    mCenterLogoImageView.setVisibility(View.VISIBLE);
                    mRightLogoImageView.setVisibility(View.GONE);
                    break;
                case RIGHT:
                    if (logoVisibility == LogoVisibility.VISIBLE) {
                        mRightLogoImageView.setAlpha(VISIBLE_LOGO_ALPHA);
                    } else {
                        mRightLogoImageView.setAlpha(INVISIBLE_LOGO_ALPHA);
                    }
                    mLeftLogoImageView.setVisibility(View.GONE);
                    mCenterLogoContainer.setVisibility(View.GONE);
                    mCenterLogoImageView.setVisibility(View.GONE);
                    mRightLogoImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onContainerMeasured(int containerWidth, int containerHeight) {
        // reload background with formData blur and alpha data
        int orientation = ViewUtils.getOrientation(this);
        // TODO check that we have the filePath
        UpdateBundle bundle = new UpdateBundle.UpdateBundleBuilder(mUpdateMode)
                .containerWidth(mBackgroundImageContainer.getWidth())
                .containerHeight(mBackgroundImageContainer.getHeight())
                .filePath(getLoadedOriginalBackgroundFilePath())
                .orientation(orientation)
                .alpha(getLoadedBackgroundAlpha())
                .blur(getLoadedBackgroundBlur())
                .build();

        BackgroundSingleton.getInstance().updateBackground(this, bundle);

        // reset mode to orientation change to handle rotations
        mUpdateMode = UpdateBundle.UpdateMode.ORIENTATION_CHANGE;
    }

    @Override
    public void onFormDesignReset() {
        // Clears only the image view. The background colour and the singleton's active bitmap are
        // left unchanged here.
        mBackgroundImageContainer.setImageBitmap(null);
        FiBa.log(this, "Form Design Reset");
    }

    @Override
    public void onFormFieldSettingsClick() {
        startFormFieldActivityForResult();
        // This opens the same settings screen as the toolbar and the long-click routes; each route
        // logs a different event name, so usage can be told apart.
        Answers.getInstance().logCustom(new CustomEvent("Form Field Settings from Form Settings"));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // receivers and listeners
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private DesignerToolbar.OnNavigateUpListener mNavigationUpListener = new DesignerToolbar.OnNavigateUpListener() {
        @Override
        public void onNavigateUp() {
            // Up behaves like back: it clears a selection first and finishes only from NONE.
            if (mSelectionState == SelectionState.NONE) {
                finish();
            } else {
                enterSelectionState(SelectionState.NONE);
            }
        }
    };

    /**
     * Only allow edit modes to be entered into if they're not already currently active
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectionState focusSelectionState = (SelectionState) v.getTag();
            enterSelectionState(focusSelectionState);
        }
    };

    /**
     * A long press on a logo selects it and opens the logo image dialog in one gesture.
     */
    private View.OnLongClickListener mOnLogoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            SelectionState focusSelectionState = (SelectionState) v.getTag();
            enterSelectionState(focusSelectionState);
            openImageDialog();
            return true;
        }
    };

    /**
     * Shared by the title, message and button containers. The tag decides which field editText
     * opens.
     */
    private View.OnLongClickListener mOnTextLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final SelectionState selectionState = (SelectionState) v.getTag();
            enterSelectionState(selectionState);
            editText(selectionState);
            return true;
        }
    };

    /**
     * Selects the form fields and goes straight to FormFieldsSettingsActivity; onActivityResult
     * handles what comes back.
     */
    private View.OnLongClickListener mOnFormFieldsLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            SelectionState focusSelectionState = (SelectionState) v.getTag();
            enterSelectionState(focusSelectionState);
            startFormFieldActivityForResult();
            Answers.getInstance().logCustom(new CustomEvent("Form Field Settings from Form LongClick"));
            return true;
        }
    };

    private DesignerEditText.OnDoneListener mOnTitleTextDoneListener = new DesignerEditText.OnDoneListener() {
        @Override
        public void onDone() {
            // Only moves focus to the sink. The watcher has already saved the text on every
            // change.
            mNoFocusContainer.requestFocus();
        }
    };

    private DesignerEditText.OnDoneListener mOnMessageTextDoneListener = new DesignerEditText.OnDoneListener() {
        @Override
        public void onDone() {
            mNoFocusContainer.requestFocus();
        }
    };

    private DesignerEditText.OnDoneListener mOnButtonTextDoneListener = new DesignerEditText.OnDoneListener() {
        @Override
        public void onDone() {
            // The button needs more than a focus change: buttonDone hides the edit box and copies
            // the text onto the real button.
            buttonDone();
        }
    };

    private View.OnFocusChangeListener mOnButtonFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus also finishes button editing, so tapping elsewhere commits the text
            // too.
            if (!hasFocus) {
                buttonDone();
            }
        }
    };

    private TextWatcher mTitleTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Written on every change, keyed by mFormId.
            mDataManager.setTitleTextSilent(mFormId, s.toString());
            // True only when text is inserted without replacing any. Typing "a" anywhere reports
            // before 0 and count 1, so it fires; a deletion (count 0) or a replaced selection
            // (before greater than 0) does not.
            if (before == 0 && count > 0) {
                reloadTextColors();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same pattern as the title watcher, saving the message text.
     */
    private TextWatcher mMessageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mDataManager.setMessageTextSilent(mFormId, s.toString());
            if (before == 0 && count > 0) {
                reloadTextColors();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same pattern as the title watcher, saving the button text.
     */
    private TextWatcher mButtonTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mDataManager.setButtonTextSilent(mFormId, s.toString());
            if (before == 0 && count > 0) {
                reloadTextColors();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Each sub-menu action either writes to DataManager or opens a dialog. The styling dialogs are
     * given mSelectionState so they act on the selected part.
     */
    private DesignerToolbar.OnSubMenuItemSelectedListener mOnSubMenuItemSelectedListener = new DesignerToolbar.OnSubMenuItemSelectedListener() {
        @Override
        public void onAlignmentChanged(LandscapeAlignment landscapeAlignment) {
            // Only stored through DataManager; the logo views are not changed here.
            mDataManager.setLandscapeAlignment(mFormId, landscapeAlignment);
            FiBa.log(DesignerActivity.this, "Layout Changed", "Layout", landscapeAlignment.toString());
        }

        @Override
        public void onChooseBackgroundSelected() {
            if (getSupportFragmentManager().findFragmentByTag(TAG_BACKGROUND_DIALOG) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The dialog gets the current size of the background image view.
                BackgroundDialog.newInstance(mFormId,
                        mBackgroundImageContainer.getWidth(),
                        mBackgroundImageContainer.getHeight()).show(ft, TAG_BACKGROUND_DIALOG);
            }
        }

        @Override
        public void onPickColorSelected(int titleResId) {
            if (getSupportFragmentManager().findFragmentByTag(TAG_COLOR_PICKER_DIALOG) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The button has its own colour dialog. Every other state uses the general picker
                // with the state and the title resource.
                if (mSelectionState == SelectionState.BUTTON) {
                    ButtonColorDialog.newInstance(mFormId).show(ft, TAG_COLOR_PICKER_DIALOG);
                } else {
                    ColorPickerDialog.newInstance(mFormId, mSelectionState, titleResId).show(ft, TAG_COLOR_PICKER_DIALOG);
                }
            }
        }

        @Override
        public void onStyleTextSelected(int titleResId) {
            if (getSupportFragmentManager().findFragmentByTag(TAG_TEXT_STYLER_DIALOG) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                TextStylerDialog.newInstance(mFormId, mSelectionState, titleResId).show(ft, TAG_TEXT_STYLER_DIALOG);
            }
        }

        @Override
        public void onEditTextSelected() {
            // For any state other than TITLE, MESSAGE or BUTTON, editText does nothing.
            editText(mSelectionState);
        }

        @Override
        public void onVisibilityChanged(LogoVisibility logoVisibility) {
            // Only stored here. The dimming is applied in onVisibilityChanged.
            mDataManager.setLogoVisibility(mFormId, logoVisibility);
        }

        @Override
        public void onChooseImageSelected() {
            openImageDialog();
        }

        @Override
        public void onFormFieldsSelected() {
            startFormFieldActivityForResult();
            Answers.getInstance().logCustom(new CustomEvent("Form Field Settings from Form Toolbar"));
        }

        @Override
        public void onSettingsSelected() {
            if (getSupportFragmentManager().findFragmentByTag(TAG_FORM_SETTINGS_DIALOG) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                FormSettingsDialog.newInstance(mFormId).show(ft, TAG_FORM_SETTINGS_DIALOG);
            }
        }
    };

    private BackgroundSingleton.BackgroundUpdateListener mBackgroundUpdateListener = new BackgroundSingleton.BackgroundUpdateListener() {
        @Override
        public void update(UpdateBundle bundle) {
            // Picks a handler from the bundle's mode.
            UpdateBundle.UpdateMode mode = bundle.getMode();
            switch (mode) {
                case ORIENTATION_CHANGE:
                    orientationChangeHandler(bundle);
                    break;
                case LOAD_NEW_IMAGE:
                    loadNewImageHandler(bundle);
                    break;
                case DELETE_IMAGE:
                    deleteImageHandler(bundle);
                    break;
                case CHANGE_ALPHA:
                    changeAlphaHandler(bundle);
                    break;
                case CHANGE_BLUR:
                    changeBlurHandler(bundle);
                    break;
                case CHANGE_BACKGROUND_COLOR:
                    changeBackgroundColorHandler(bundle);
                    break;
                // ACTIVITY_INIT and any mode not listed above fall through to activityInitHandler.
                case ACTIVITY_INIT:
                default:
                    activityInitHandler(bundle);
                    break;
            }
        }
    };


    private BroadcastReceiver mShowProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        // start up the progress dialog
        public void onReceive(Context context, Intent intent) {
            // Repeated show broadcasts reuse the one dialog and do not show it again while it is
            // showing.
            if (mProgDialog == null) {
                mProgDialog = new ProgressDialog(DesignerActivity.this);
            }
            if (!mProgDialog.isShowing()) {
                // Not cancelable while shown, so it stays up until a dismiss broadcast arrives or
                // onStop runs.
                mProgDialog.setCancelable(false);
                mProgDialog.show();
            }
        }
    };

    private BroadcastReceiver mDismissProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing when no dialog is showing, so extra dismiss broadcasts have no effect.
            if (mProgDialog != null && mProgDialog.isShowing()) {
                mProgDialog.setCancelable(true);
                mProgDialog.dismiss();
                mProgDialog = null;
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // utils
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void registerReceivers() {
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // these receivers.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mShowProgressDialogReceiver, new IntentFilter(SubscribeBroadcastHelper.ACTION_SHOW_PROGRESS_DIALOG));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mDismissProgressDialogReceiver, new IntentFilter(SubscribeBroadcastHelper.ACTION_DISMISS_PROGRESS_DIALOG));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowProgressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissProgressDialogReceiver);
    }

    /**
     * Toggles edit modes, making sure calling code doesn't need to be concerned about different target
     * views or styles that the edit modes have.
     *
     * @param selectionState the selection state to enter
     */
    private void enterSelectionState(final SelectionState selectionState) {
        // Choosing the state that is already active does nothing, so tapping a selected part does
        // not reset its toolbar or ants.
        if (selectionState != mSelectionState) {

            // kills any focus that might be upon an editText view (prompting it to save data to model of its own volition)
            mNoFocusContainer.requestFocus();

            // Every case stores the new state and switches the toolbar sub-menu to match. The ants
            // are redrawn after the switch.
            switch (selectionState) {
                case NONE:
                    mSelectionState = SelectionState.NONE;
                    mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
                    break;
                case LOGO:
                    mSelectionState = SelectionState.LOGO;
                    mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
                    break;
                case TITLE:
                    mSelectionState = SelectionState.TITLE;
                    mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
                    break;
                case MESSAGE:
                    mSelectionState = SelectionState.MESSAGE;
                    mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
                    break;
                case FORM_FIELDS:
                    mSelectionState = SelectionState.FORM_FIELDS;
                    mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
                    break;
                case BUTTON:
                    mSelectionState = SelectionState.BUTTON;
                    mDesignerToolbar.switchToolbarSubMenu(mSelectionState);
                    break;
            }

            updateAnts();
        }
    }

    private void updateAnts() {
        // Ants march only around the selected part. For LOGO, a container marches only if its
        // image view is VISIBLE, which after onVisibilityChanged is one logo. For example, LOGO in
        // landscape with CENTER alignment marches only the centre container.
        mLeftLogoContainer.setIsMarching(mSelectionState == SelectionState.LOGO && isVisible(mLeftLogoImageView));
        mCenterLogoContainer.setIsMarching(mSelectionState == SelectionState.LOGO && isVisible(mCenterLogoImageView));
        mRightLogoContainer.setIsMarching(mSelectionState == SelectionState.LOGO && isVisible(mRightLogoImageView));
        mTitleTextContainer.setIsMarching(mSelectionState == SelectionState.TITLE);
        mMessageTextContainer.setIsMarching(mSelectionState == SelectionState.MESSAGE);
        mFormFieldsContainer.setIsMarching(mSelectionState == SelectionState.FORM_FIELDS);
        mButtonTextContainer.setIsMarching(mSelectionState == SelectionState.BUTTON);
    }

    private boolean isVisible(View view) {
        return (view.getVisibility() == View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Background change handlers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void activityInitHandler(UpdateBundle bundle) {
        // Gets a bitmap blurred to the bundle's blur level, shows it, and records it as the active
        // bitmap so a rotation can restore it. orientationChangeHandler and changeBlurHandler do
        // the same.
        Bitmap bitmap = BlurUtils.seekbarBlur(mRenderScript, bundle.getBlur());
        mBackgroundImageContainer.setImageBitmap(bitmap);
        BackgroundSingleton.getInstance().setActiveBitmap(bitmap);
    }

    private void orientationChangeHandler(UpdateBundle bundle) {
        Bitmap bitmap = BlurUtils.seekbarBlur(mRenderScript, bundle.getBlur());
        mBackgroundImageContainer.setImageBitmap(bitmap);
        BackgroundSingleton.getInstance().setActiveBitmap(bitmap);
    }

    private void loadNewImageHandler(UpdateBundle bundle) {
        // Takes the new image from the singleton's active collection, not from the bundle, and
        // fades it in to full opacity.
        Bitmap backgroundBitmap = BackgroundSingleton.getInstance().getActiveCollection().getBackgroundResBitmap();
        // fadeInBackgroundBitmap calls setActiveBitmap
        fadeInBackgroundBitmap(backgroundBitmap, 1f);
    }

    private void deleteImageHandler(UpdateBundle bundle) {
        // The fade-out runs asynchronously while the active bitmap is cleared at once. The view
        // and the collection are cleared only when the animation ends or is cancelled.
        fadeOutBackgroundBitmap();
        BackgroundSingleton.getInstance().setActiveBitmap(null);
    }

    private void changeAlphaHandler(UpdateBundle bundle) {
        // The bundle's alpha is a percentage: 40 becomes 0.4f on the view.
        mBackgroundImageContainer.setAlpha(bundle.getAlpha() / 100f);
    }

    private void changeBlurHandler(UpdateBundle bundle) {
        Bitmap bitmap = BlurUtils.seekbarBlur(mRenderScript, bundle.getBlur());
        mBackgroundImageContainer.setImageBitmap(bitmap);
        BackgroundSingleton.getInstance().setActiveBitmap(bitmap);
    }

    private void changeBackgroundColorHandler(UpdateBundle bundle) {
        // Stored so the colour survives rotation through onSaveInstanceState.
        mBackgroundColor = bundle.getBackgroundColor();
        mBackgroundColorContainer.setBackgroundColor(bundle.getBackgroundColor());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Misc
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void fadeInBackgroundBitmap(Bitmap backgroundBitmap, float finalAlpha) {
        BackgroundSingleton.getInstance().setActiveBitmap(backgroundBitmap);
        // Alpha is zeroed before the bitmap is set, so the image appears only through the fade up
        // to finalAlpha.
        mBackgroundImageContainer.setAlpha(0);
        mBackgroundImageContainer.setImageBitmap(backgroundBitmap);
        AnimateUtils.fadeIn(mBackgroundImageContainer, finalAlpha, R.integer.designer_background_fade_in_duration).start();
    }

    private void fadeOutBackgroundBitmap() {
        ObjectAnimator fadeOut = AnimateUtils.fadeOut(mBackgroundImageContainer, R.integer.designer_background_fade_out_duration);
        // Both end and cancel clear the view and delete the singleton's active collection, so an
        // interrupted fade still removes the image.
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mBackgroundImageContainer.setImageBitmap(null);
                mBackgroundImageContainer.setImageDrawable(null);
                BackgroundSingleton.getInstance().deleteActiveCollection();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mBackgroundImageContainer.setImageBitmap(null);
                mBackgroundImageContainer.setImageDrawable(null);
                BackgroundSingleton.getInstance().deleteActiveCollection();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeOut.start();
    }

    /**
     * Clears the background image and releases the shared background state; called when the activity is finishing.
     */
    private void destroyBitmaps() {
        mBackgroundImageContainer.setImageBitmap(null);
        // Called only from onStop when finishing, so a rotation keeps the singleton's bitmap for
        // the next instance.
        BackgroundSingleton.getInstance().destroy();
    }

    private void buttonDone() {
        // Focus moves to the sink first, so the edit box gives up focus before it is hidden.
        mNoFocusContainer.requestFocus();
        mButtonDesignerEditText.setVisibility(View.GONE);
        String buttonText = mButtonDesignerEditText.getText().toString();
        // Empty text is replaced by the default string, both in the model and on the button, and
        // the user is warned with a toast.
        if (TextUtils.isEmpty(buttonText)) {
            String defaultButtonText = getString(R.string.default_button_text);
            mDataManager.setButtonTextSilent(mFormId, defaultButtonText);
            buttonText = defaultButtonText;
            Toast.makeText(DesignerActivity.this, R.string.empty_button_text_warning, Toast.LENGTH_SHORT).show();
        }
        // Puts the text back on the real button, which editText blanked when editing began.
        mButton.setText(buttonText);
    }

    private void openImageDialog() {
        // Guarded by its tag like the other dialogs, so repeated long presses open only one.
        if (getSupportFragmentManager().findFragmentByTag(TAG_LOGO_IMAGE_DIALOG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            LogoImageDialog.newInstance(mFormId).show(ft, TAG_LOGO_IMAGE_DIALOG);
        }
    }

    private void startFormFieldActivityForResult() {
        Intent intent = FormFieldsSettingsActivity.newIntent(this, mFormId);
        // The result returns to onActivityResult under FORM_FIELD_SETTINGS_RESULT.
        startActivityForResult(intent, FORM_FIELD_SETTINGS_RESULT);
    }

    private void editText(SelectionState selectionState) {
        // The title and message are edited in place. For the button, its text is blanked and the
        // hidden edit box is shown in its place, to be finished by buttonDone. Other states are
        // ignored.
        switch (selectionState) {
            case TITLE:
                mTitleDesignerEditText.setEditModeActive(true);
                break;
            case MESSAGE:
                mMessageDesignerEditText.setEditModeActive(true);
                break;
            case BUTTON:
                // The real button stays blank while editing; buttonDone writes the final text back
                // onto it.
                mButton.setText("");
                mButtonDesignerEditText.setVisibility(View.VISIBLE);
                mButtonDesignerEditText.setEditModeActive(true);
                break;
        }
    }
}
