/*
 * Runs the live subscription form: a background image over a color, logos and texts placed for the
 * current orientation, and fields whose values collect in two maps keyed by form field id, one for
 * merge fields and one for interests. Loading is started through initLoaders, and the overridden
 * callbacks onFormFieldsLoadFinished, onVisibilityChanged and onContainerMeasured apply the loaded
 * fields, the layout choices and the measured container size. Submitting validates the fields;
 * success stores the member, schedules a retry alarm and plays the success view, whose end resets
 * the form. Leaving asks for the PIN when one is set, and recreation restores the values and shows
 * errors again.
 */
package com.meltetec.android.subscribe.live;

import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.RetryAlarmReceiver;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.VisibilityCursorWrapper;
import com.meltetec.android.subscribe.controller.FormActivity;
import com.meltetec.android.subscribe.controller.PinCodeDialogFragment;
import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.TextVisibility;
import com.meltetec.android.subscribe.designer.view.ColoredButton;
import com.meltetec.android.subscribe.form.FormFieldType;
import com.meltetec.android.subscribe.form.FormFieldsAdapter;
import com.meltetec.android.subscribe.form.view.FieldView;
import com.meltetec.android.subscribe.form.view.FormFieldsView;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.utils.AnimateUtils;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The form used in the live mode. This class takes care of displaying the background and the form fields.
 */
public class LiveActivity extends FormActivity implements SuccessView.OnAnimateListener, PinCodeDialogFragment.OnPinCodeResult {

    private static final String TAG = LogUtils.makeLogTag(LiveActivity.class);

    // Intent extras
    private static final String EXTRA_FORM_ID = "LiveActivity.FormId";
    private static final String EXTRA_LIST_INSTANCE_ID = "LiveActivity.ListInstanceId";
    /**
     * Opacity of the background image as a whole percentage; onCreate divides it by 100, so 40
     * becomes an alpha of 0.4 and the default of 100 gives 1.0.
     */
    private static final String EXTRA_BACKGROUND_COLOR = "LiveActivity.ExtraBackgroundColor";
    private static final String EXTRA_BACKGROUND_ALPHA = "LiveActivity.ExtraBackgroundAlpha";
    /**
     * Key used to fetch the already prepared background bitmap from the BitmapUtils cache on first
     * creation.
     */
    private static final String EXTRA_BACKGROUND_CACHE_KEY = "LiveActivity.ExtraBackgroundCacheKey";

    // Saved instance states
    private static final String SAVED_MERGE_FIELDS_VALUES_MAP = "LiveActivity.MergeFieldsValuesMap";
    private static final String SAVED_INTERESTS_VALUES_MAP = "LiveActivity.InterestsValuesMap";
    private static final String SAVED_BACKGROUND_COLOR = "LiveActivity.SavedBackgroundColor";
    private static final String SAVED_BACKGROUND_ALPHA = "LiveActivity.SavedBackgroundAlpha";
    private static final String SAVED_HAS_ERRORS = "LiveActivity.SavedHasErrors";
    private static final String SAVED_FOCUSED_ID = "LiveActivity.FocusedId";

    // Dialogs tags
    private static final String DIALOG_PIN_CODE = "LiveActivity.PinCode";

    /**
     * Delays in milliseconds before the content fades in: the longer one on first creation, where
     * the content also slides up, and the shorter one after recreation, where it only fades.
     */
    private static final int ACTIVITY_INIT_FADE_IN_DELAY = 300;
    private static final int ORIENTATION_CHANGE_FADE_IN_DELAY = 170;

    // UI references
    private ViewGroup mContentContainer;
    private ViewGroup mFormFieldsContainer;
    private FormFieldsView mFormFieldsView;
    private ImageView mBackgroundImageContainer;
    private ColoredButton mButton;
    private ImageButton mExitImageButton;
    private ViewGroup mLeftContainer;
    private ViewGroup mBackgroundColorContainer;
    private ViewGroup mRightContainer;
    private ViewGroup mMinorContainer;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private ImageView mLeftLogoImageView;
    private ImageView mRightLogoImageView;
    private ImageView mCenterLogoImageView;
    private ScrollView mScrollView;
    private SuccessView mSuccessView;

    /**
     * Window decor view, used both for the global focus listener and for reapplying immersive
     * mode.
     */
    private View mDecorView;

    // Data
    private String mFormId;
    private String mListInstanceId;
    private int mBackgroundColor;
    private Validator mValidator;
    private SharedPreferencesHelper mSharedPreferencesHelper;
    private DataManager mDataManager;
    private FormFieldsAdapter mAdapter;
    /**
     * Current values typed or chosen by the user, keyed by form field id. The adapter receives
     * these same map objects, so edits reported by the change listener and defaults seeded in
     * onFormFieldsLoadFinished land in one place. Both are saved as Serializable across recreation
     * and cleared after each successful submission.
     */
    private Map<String, String> mInterestsValuesMap;
    private Map<String, String> mMergeFieldsValuesMap;
    /**
     * Pending background bitmap load started in onContainerMeasured; the broadcast receiver sets
     * it back to null when the bitmap arrives, and onPause cancels it.
     */
    private BitmapUtils.LoadCacheBitmapTask mBitmapTask;
    /**
     * True from a recreation with saved state until the first layout pass has run; while it is
     * true, a successful validation does not submit.
     */
    private boolean mHasSavedInstanceState;
    /**
     * Whether the last validation failed; saved so that errors can be shown again after
     * recreation.
     */
    private boolean mHasErrors;
    private int mFocusedId;
    /**
     * Orientation captured once in onCreate; a rotation recreates the activity, so the value holds
     * for this instance.
     */
    private boolean mIsPortrait;

    /**
     * Runs after the first layout of the form fields, when the field views exist and can be
     * validated, then removes itself so it fires only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mHasSavedInstanceState) {
                if (mHasErrors) {
                    validate();
                }
                // Only this re-check is held back from sending; later ones come from submit.
                mHasSavedInstanceState = false;
            }

            // We remove the OnGlobalLayoutListener on the form fields view
            ViewTreeObserver vto = mFormFieldsView.getViewTreeObserver();
            if (vto.isAlive()) {
                // removeOnGlobalLayoutListener exists from API 16; older versions only offer the
                // deprecated name, which has the same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                } else {
                    vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                }
            }
        }
    };

    /**
     * Records the id of each newly focused view; a null new focus keeps the previous id, and the
     * value goes into the saved state.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangedListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (newFocus != null) {
                mFocusedId = newFocus.getId();
            }
        }
    };

    /**
     * The adapter reports each edit here, overwriting the previous value stored for that field id.
     */
    private FormFieldsAdapter.OnFormFieldChangedListener mOnFormFieldChangedListener = new FormFieldsAdapter.OnFormFieldChangedListener() {
        @Override
        public void onMergeFieldChanged(String formFieldId, String value) {
            mMergeFieldsValuesMap.put(formFieldId, value);
        }

        @Override
        public void onInterestChanged(String formFieldId, String value) {
            mInterestsValuesMap.put(formFieldId, value);
        }
    };

    /**
     * With a PIN configured the exit button opens the PIN dialog instead of leaving, and
     * onPinCodeResult then decides.
     */
    private View.OnClickListener mOnExitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSharedPreferencesHelper.hasPinCode()) {
                showPinCodeDialog();
            } else {
                goBack();
            }
        }
    };

    private View.OnClickListener mOnSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moving focus to the background container takes it off any field being edited before
            // the values are checked.
            mBackgroundColorContainer.requestFocus();
            // Touch on the success view stays off while validation runs; the failure branch and
            // onResume turn it back on.
            mSuccessView.disableTouch();
            validate();
        }
    };

    private Validator.ValidationListener mValidationListener = new Validator.ValidationListener() {
        @Override
        public void onValidationSucceeded() {
            mHasErrors = false;
            // The re-check after recreation only shows errors again; a valid form waits for
            // submit.
            if (mHasSavedInstanceState) {
                return;
            }
            // Stores the submitted member with the form and list ids and both value maps.
            mDataManager.addMember(mFormId, mListInstanceId, mMergeFieldsValuesMap, mInterestsValuesMap);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(LiveActivity.this, RetryAlarmReceiver.class);
            // The same request code and an intent with no extras give the same PendingIntent on
            // each submission, and AlarmManager.set replaces an alarm already scheduled for it, so
            // one retry is pending, due 30 minutes after the latest successful submission.
            // ELAPSED_REALTIME does not wake the device, so the alarm fires at the next wake after
            // that time.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(LiveActivity.this, RetryAlarmReceiver.POST_SUBSCRIBE_RETRY_NOTIFICATION_REQUEST_CODE, intent, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);

            // The success animation ends in onTransitionInEndOrCancel, which resets the form for
            // the next entry.
            mSuccessView.play();
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            // Cleared by the next success. It is carried across recreation so the errors are
            // shown again.
            mHasErrors = true;
            mSuccessView.enableTouch();
            // Only the first failed rule of each field is shown, and only on views that are
            // FieldView instances; other views get no inline error.
            for (ValidationError validationError : errors) {
                List<Rule> failedRules = validationError.getFailedRules();
                Rule firstRule = failedRules.get(0);
                View errorView = validationError.getView();
                if (errorView instanceof FieldView) {
                    FieldView fieldView = (FieldView) errorView;
                    String error = firstRule.getMessage(LiveActivity.this);
                    fieldView.setError(error);
                }
            }
            View firstErrorView = errors.get(0).getView();
            mScrollView.smoothScrollTo(0, firstErrorView.getBottom());
            Toast.makeText(LiveActivity.this, R.string.form_error_message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registered only between onResume and onPause. When the background that was not cached
     * finishes loading, the task reference is dropped and the image view shows the bitmap
     * BitmapUtils now holds as the active live bitmap.
     */
    private BroadcastReceiver mBackgroundLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBitmapTask = null;
            mBackgroundImageContainer.setImageBitmap(BitmapUtils.getActiveLiveBitmap());
        }
    };

    /**
     * Builds the launch intent. All five values are read in onCreate on first creation, while
     * after recreation color and alpha come from the saved state instead.
     */
    public static Intent newIntent(Context context, String formId, String listInstanceId, int backgroundColor, int backgroundAlpha, String backgroundCacheKey) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra(EXTRA_FORM_ID, formId);
        intent.putExtra(EXTRA_LIST_INSTANCE_ID, listInstanceId);
        intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor);
        intent.putExtra(EXTRA_BACKGROUND_ALPHA, backgroundAlpha);
        intent.putExtra(EXTRA_BACKGROUND_CACHE_KEY, backgroundCacheKey);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        mIsPortrait = ViewUtils.isPortrait(this);
        mSharedPreferencesHelper = new SharedPreferencesHelper(this);
        mDataManager = new DataManager(this);
        mValidator = new Validator(this);
        // Results come back through mValidationListener, which serves both the submit button and
        // the re-check after the first layout.
        mValidator.setValidationListener(mValidationListener);

        // We get the data from the intent
        Bundle extras = getIntent().getExtras();
        // Assumes the extras written by newIntent are present.
        mFormId = extras.getString(EXTRA_FORM_ID);
        mListInstanceId = extras.getString(EXTRA_LIST_INSTANCE_ID);

        // We add a ViewTreeObserver on the global focus change
        mDecorView = getWindow().getDecorView();
        mDecorView.getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangedListener);

        // We get the ui references
        mExitImageButton = (ImageButton) findViewById(R.id.activity_live_exit_imagebutton);
        mLeftContainer = (ViewGroup) findViewById(R.id.activity_live_left_container);
        mRightContainer = (ViewGroup) findViewById(R.id.activity_live_right_container);
        mBackgroundColorContainer = (ViewGroup) findViewById(R.id.activity_live_background_color_container);
        mLeftLogoImageView = (ImageView) findViewById(R.id.activity_live_left_logo_imageview);
        mCenterLogoImageView = (ImageView) findViewById(R.id.activity_live_center_logo_imageview);
        mRightLogoImageView = (ImageView) findViewById(R.id.activity_live_right_logo_imageview);
        mBackgroundImageContainer = (ImageView) findViewById(R.id.activity_live_background_image_container);
        mTitleTextView = (TextView) findViewById(R.id.activity_live_form_title_textview);
        mMessageTextView = (TextView) findViewById(R.id.activity_live_form_message_textview);
        mFormFieldsContainer = (ViewGroup) findViewById(R.id.activity_live_form_fields_container);
        mMinorContainer = (ViewGroup) findViewById(R.id.activity_live_minor_container);
        mContentContainer = (ViewGroup) findViewById(R.id.activity_live_content_container);
        mFormFieldsView = (FormFieldsView) findViewById(R.id.activity_live_formfieldsview);
        mButton = (ColoredButton) findViewById(R.id.activity_live_submit_button);
        mScrollView = (ScrollView) findViewById(R.id.activity_live_scrollview);
        mSuccessView = (SuccessView) findViewById(R.id.activity_live_successview);

        Space bottomSpace = (Space) findViewById(R.id.activity_live_bottom_space);

        mSuccessView.setOnAnimateListener(this);

        // We initialize the adapter
        mAdapter = new FormFieldsAdapter(this, true);
        mAdapter.setValidator(mValidator);

        // The bottom spacer gets 40% of the display height; a display 1920 px tall gives 768 px.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomSpace.getLayoutParams();
        params.height = (int) (size.y * 0.40f);

        bottomSpace.setLayoutParams(params);

        // On first creation the background comes from the cache under the key in the intent; the
        // restore branch below replaces it with the active live bitmap kept across rotation.
        String cacheKey = getIntent().getStringExtra(EXTRA_BACKGROUND_CACHE_KEY);
        Bitmap backgroundBitmap = BitmapUtils.getCachedBitmap(cacheKey);

        final Handler fadeInContentContainerHandler = new Handler();
        float backgroundAlpha;

        // We fade in the content depending on the saved instance state
        if (savedInstanceState == null) {
            // No saved instance state (first time created in this process)
            mInterestsValuesMap = new HashMap<String, String>();
            mMergeFieldsValuesMap = new HashMap<String, String>();
            // Color falls back to the default background color resource and alpha to 100 percent
            // when the extras are missing.
            mBackgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, getResources().getColor(R.color.default_background_color));
            backgroundAlpha = getIntent().getIntExtra(EXTRA_BACKGROUND_ALPHA, 100) / 100f;
            // Both branches start the content fully transparent and fade it in after a delay
            // posted on a Handler.
            mContentContainer.setAlpha(0);

            fadeInContentContainerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimateUtils.fadeIn(mContentContainer, 1f, R.integer.designer_background_fade_in_duration_longer).start();
                    // Slides the content from a 500 px vertical offset to 0 while it fades in.
                    AnimateUtils.translationY(mContentContainer, 500, 0, R.integer.designer_background_fade_in_duration_longer).start();
                }
            }, ACTIVITY_INIT_FADE_IN_DELAY);
        } else {
            // Saved instance state (screen rotation usually)
            mInterestsValuesMap = (Map<String, String>) savedInstanceState.getSerializable(SAVED_INTERESTS_VALUES_MAP);
            // The unchecked casts rely on onSaveInstanceState having stored both maps as
            // Serializable HashMaps.
            mMergeFieldsValuesMap = (Map<String, String>) savedInstanceState.getSerializable(SAVED_MERGE_FIELDS_VALUES_MAP);
            mBackgroundColor = savedInstanceState.getInt(SAVED_BACKGROUND_COLOR);
            backgroundAlpha = savedInstanceState.getFloat(SAVED_BACKGROUND_ALPHA);
            mHasErrors = savedInstanceState.getBoolean(SAVED_HAS_ERRORS);
            // Reuses the bitmap kept alive across recreation; onStop only destroys it when the
            // activity is finishing.
            backgroundBitmap = BitmapUtils.getActiveLiveBitmap();
            // Held true until the first layout pass, so the re-check there only shows errors again
            // and never submits.
            mHasSavedInstanceState = true;
            mContentContainer.setAlpha(0);

            fadeInContentContainerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimateUtils.fadeIn(mContentContainer, 1f, R.integer.designer_background_fade_in_duration).start();
                }
            }, ORIENTATION_CHANGE_FADE_IN_DELAY);
        }

        mBackgroundColorContainer.setBackgroundColor(mBackgroundColor);

        // We set the background image with its alpha
        mBackgroundImageContainer.setAlpha(backgroundAlpha);
        mBackgroundImageContainer.setImageBitmap(backgroundBitmap);

        // The adapter receives the same map instances that the change listener and the loader
        // callback update.
        mAdapter.setMergeFieldsValuesMap(mMergeFieldsValuesMap);
        mAdapter.setInterestsValuesMap(mInterestsValuesMap);
        mAdapter.setOnFormFieldChangedListener(mOnFormFieldChangedListener);

        // We initialize the button listener
        mButton.setOnClickListener(mOnSubmitClickListener);

        mContentContainer.setVisibility(View.INVISIBLE);
        mExitImageButton.setOnClickListener(mOnExitClickListener);

        // We initialize the loaders
        initLoaders();

        mFormFieldsView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels an unfinished background load and unregisters its receiver, so no loaded result
        // is applied while the activity is paused.
        if (mBitmapTask != null) {
            mBitmapTask.cancel(true);
            mBitmapTask = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackgroundLoadedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables success-view touch, which a submit turns off before validating.
        mSuccessView.enableTouch();

        LocalBroadcastManager.getInstance(this).registerReceiver(mBackgroundLoadedReceiver, new IntentFilter(SubscribeBroadcastHelper.ACTION_LOADED_NOT_CACHED_BITMAP));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On rotation the activity is not finishing, so the active live bitmap survives for the
        // next instance to reuse in onCreate; only a real exit releases it.
        if (isFinishing()) {
            destroyBitmap();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is guarded the same way as the exit button.
        if (mSharedPreferencesHelper.hasPinCode()) {
            showPinCodeDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The adapter is attached after onCreate has given it the value maps and the change
        // listener.
        mFormFieldsView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_MERGE_FIELDS_VALUES_MAP, (Serializable) mMergeFieldsValuesMap);
        outState.putSerializable(SAVED_INTERESTS_VALUES_MAP, (Serializable) mInterestsValuesMap);
        outState.putInt(SAVED_BACKGROUND_COLOR, mBackgroundColor);
        // Stores the float alpha already applied, such as 0.4, not the percentage that came from
        // the intent.
        outState.putFloat(SAVED_BACKGROUND_ALPHA, mBackgroundImageContainer.getAlpha());
        outState.putBoolean(SAVED_HAS_ERRORS, mHasErrors);
        outState.putInt(SAVED_FOCUSED_ID, mFocusedId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Immersive mode is reapplied each time the window regains focus, for example after a
            // dialog closes.
            ViewUtils.setupImmersiveMode(mDecorView);
        }
    }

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
        return mTitleTextView;
    }

    @Override
    protected TextView getMessageTextView() {
        return mMessageTextView;
    }

    /**
     * This layout supplies no separate button text view.
     */
    @Override
    protected TextView getButtonTextView() {
        return null;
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
    public String getFormId() {
        return mFormId;
    }

    @Override
    protected void onFormFieldsLoadFinished(Cursor data) {
        // Seeds default values for hidden fields, then gives the adapter the cursor; a null or
        // empty cursor clears the adapter instead.
        if (data != null && data.moveToFirst()) {
            int formFieldVisibleIndex = data.getColumnIndex("form_field_visible");
            int formFieldIdIndex = data.getColumnIndex("form_field_id");
            int formFieldTypeIndex = data.getColumnIndex("form_field_type");
            int formFieldDefaultValueIndex = data.getColumnIndex("form_field_default_value");

            while (!data.isAfterLast()) {

                // Rows with form_field_visible equal to 1 are skipped here; only the other rows
                // get their default written, so those fields still carry a value when the member
                // is stored.
                if (data.getInt(formFieldVisibleIndex) == 1) {
                    data.moveToNext();
                    continue;
                }

                String formFieldTypeValue = data.getString(formFieldTypeIndex);
                String formFieldId = data.getString(formFieldIdIndex);
                String formFieldDefaultValue = data.getString(formFieldDefaultValueIndex);
                FormFieldType formFieldType = FormFieldType.fromValue(formFieldTypeValue);
                // Types other than these two are ignored. When two rows share a field id, the
                // later row's default wins.
                switch (formFieldType) {
                    case MERGE_FIELD:
                        // This overwrites any value already in the map for that id, including one
                        // restored after recreation.
                        mMergeFieldsValuesMap.put(formFieldId, formFieldDefaultValue);
                        break;
                    case INTEREST_CATEGORY:
                        mInterestsValuesMap.put(formFieldId, formFieldDefaultValue);
                        break;
                }

                data.moveToNext();
            }
            // Rewinds the cursor, which the loop left past the last row, before the adapter reads
            // it.
            data.moveToFirst();

            mAdapter.setMergeFieldsValuesMap(mMergeFieldsValuesMap);
            mAdapter.setInterestsValuesMap(mInterestsValuesMap);

            // The adapter reads through a VisibilityCursorWrapper built with the value 1 over the
            // same cursor.
            VisibilityCursorWrapper visibilityCursorWrapper = new VisibilityCursorWrapper(data, 1);
            mAdapter.swapCursor(visibilityCursorWrapper);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    protected void onFormFieldsLoaderReset() {
        // Drops the adapter's cursor when the loader is reset, so the adapter holds no reference
        // to the old data.
        mAdapter.swapCursor(null);
    }

    @Override
    protected void onVisibilityChanged(LandscapeAlignment landscapeAlignment, LogoVisibility logoVisibility, TextVisibility titleTextVisibility, TextVisibility messageTextVisibility) {
        // All three logos start GONE, so only the one selected below ends up shown.
        mLeftLogoImageView.setVisibility(View.GONE);
        mCenterLogoImageView.setVisibility(View.GONE);
        mRightLogoImageView.setVisibility(View.GONE);


        // In portrait only the center logo can be shown, and the landscape alignment is ignored.
        if (mIsPortrait) {
            if (logoVisibility == LogoVisibility.VISIBLE) {
                mCenterLogoImageView.setVisibility(View.VISIBLE);
            }
        } else {
            switch (landscapeAlignment) {
                case LEFT:
                    if (logoVisibility == LogoVisibility.VISIBLE) {
                        mLeftLogoImageView.setVisibility(View.VISIBLE);
                    } else {
                        // Side logos become INVISIBLE rather than GONE when hidden, which keeps
                        // their space in the layout; in the center case a hidden logo stays GONE.
                        mLeftLogoImageView.setVisibility(View.INVISIBLE);
                    }
                    break;

                case CENTER:
                    if (logoVisibility == LogoVisibility.VISIBLE) {
                        mCenterLogoImageView.setVisibility(View.VISIBLE);
                    }
                    break;

                case RIGHT:
                    if (logoVisibility == LogoVisibility.VISIBLE) {
                        mRightLogoImageView.setVisibility(View.VISIBLE);
                    } else {
                        mRightLogoImageView.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        // Title and message use GONE when hidden, so they take no space.
        if (titleTextVisibility == TextVisibility.VISIBLE) {
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }
        if (messageTextVisibility == TextVisibility.VISIBLE) {
            mMessageTextView.setVisibility(View.VISIBLE);
        } else {
            mMessageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContainerMeasured(int containerWidth, int containerHeight) {
        // Loads the background scaled to the measured container size, using the form's loaded file
        // path, alpha and blur; the result comes back through mBackgroundLoadedReceiver.
        mBitmapTask = new BitmapUtils.LoadCacheBitmapTask(this, mFormId, containerWidth, containerHeight, getLoadedOriginalBackgroundFilePath(), getLoadedBackgroundAlpha(), getLoadedBackgroundBlur(), false);
        mBitmapTask.execute();
    }

    @Override
    public void onTransitionInEndOrCancel() {
        // Clears the values of the person just subscribed; the adapter holds these same maps, so
        // notifyDataSetChanged redraws the fields empty.
        mMergeFieldsValuesMap.clear();
        mInterestsValuesMap.clear();
        mAdapter.notifyDataSetChanged();
        // The fields are loaded again, so the defaults of hidden fields are seeded again.
        restartLoaders();
        // Returns to the top of the form for the next person.
        mScrollView.scrollTo(0, 0);
    }

    @Override
    public void onPinCodeResult(String pinCode) {
        // An empty result, either null or an empty string, closes the dialog and reapplies
        // immersive mode 300 ms later.
        if (TextUtils.isEmpty(pinCode)) {
            getPinCodeDialogFragment().dismiss();
            mDecorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setupImmersiveMode(mDecorView);
                }
            }, 300);
        } else if (pinCode.equals(mSharedPreferencesHelper.getPinCode())) {
            // A matching PIN leaves the form; a wrong one shows an error and leaves the dialog
            // open.
            goBack();
        } else {
            Toast.makeText(this, R.string.pin_code_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    private PinCodeDialogFragment getPinCodeDialogFragment() {
        // Looks up the dialog by the tag it was shown with; this returns null when no such
        // fragment is attached.
        return ((PinCodeDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_PIN_CODE));
    }

    private void showPinCodeDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        PinCodeDialogFragment.newInstance().show(fragmentManager, DIALOG_PIN_CODE);
    }

    /**
     * Clears the image view before releasing the active live bitmap, so the view no longer draws
     * it.
     */
    private void destroyBitmap() {
        mBackgroundImageContainer.setImageBitmap(null);
        BitmapUtils.destroyActiveLiveBitmap();
    }

    private void goBack() {
        // Calls the framework's back handling directly, skipping the PIN check in this class's
        // onBackPressed.
        super.onBackPressed();
    }

    /**
     * Shared by the submit button and the re-check after the first layout; results arrive in
     * mValidationListener.
     */
    private void validate() {
        try {
            mValidator.validate();
        } catch (IllegalStateException ignored) {
            // Validation errors of this kind are ignored on purpose
        }
    }

}
