/*
 * Shows a preview card for one form: a background color, an optional blurred background image at a
 * set opacity, a logo, the form and list names, and an icon that marks members who failed to sync.
 * Two cursor loaders feed it, one reading the form row and one checking for failed members. The
 * form result fills the views and, through a DeferredRequest, waits for the image view to be
 * measured; the background bitmap is then taken from a shared cache or loaded by a background
 * task. That task's completion comes back as a local broadcast, which the fragment only receives
 * between onResume and onPause. Taps and long presses start the live, designer and subscriber
 * screens with the form's id, color, alpha and cache key.
 */
package com.meltetec.android.subscribe.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.designer.DesignerActivity;
import com.meltetec.android.subscribe.live.LiveActivity;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.android.subscribe.subscriber.ManageSubscribersActivity;
import com.meltetec.android.subscribe.utils.AnimateUtils;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.DeferredRequest;
import com.meltetec.chimpadeedoo.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PreviewFormFragment extends Fragment
    implements DeferredRequest.ContainerMeasuredListener,
               FormActionsSpinner.OnFormActionClickListener {
    private static final String TAG = LogUtils.makeLogTag(PreviewFormFragment.class);

    /**
     * Argument keys written only by newInstance and read back in onCreate.
     */
    private static final String ARG_FORM_ID = "PreviewFormFragment.FormId";
    private static final String ARG_LIST_INSTANCE_ID = "PreviewFormFragment.ListInstanceId";
    private static final String ARG_NO_FADE = "PreviewFormFragment.NoFade";
    private static final String ARG_LAUNCHED_FROM_NOTIFICATION = "PreviewFormFragment.LaunchedFromNotification";
    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them to tell the two queries apart.
     */
    private static final int LOADER_FORM = 1;
    private static final int LOADER_MEMBERS = 2;

    // Reference to view objects in the fragment
    private FormActionsSpinner mFormActionsSpinner;
    private CardView mContainerView;
    private ImageView mBackgroundImageContainer;
    private ViewGroup mBackgroundColorContainer;
    private ImageView mLogoImageView;
    private TextView mFormNameTextView;
    private TextView mListNameTextView;
    private ImageView mUnsyncedAlertImageView;
    private ImageView mManageSubscribersImageView;
    private Picasso mPicasso;

    // Request data from the loaders in the fragment
    private String mFormId;
    private String mListInstanceId;
    /**
     * When true the card is not faded in; onPause clears it, so every later resume does fade.
     */
    private boolean mNoFade;
    /**
     * True only when onCreate ran without saved state. onResume uses it to choose initLoader over
     * restartLoader, and onPause clears it.
     */
    private boolean mInitFlag;
    /**
     * Set only for a fresh creation launched from a notification, and cleared after the first
     * members result, so the unsynced alert animates at most once per creation.
     */
    private boolean mShouldShowUnsyncedTooltip;
    /**
     * Opacity as a percentage from the form row; views get it divided by 100, so 60 becomes 0.6f.
     */
    private int mBackgroundAlpha;
    private int mBackgroundBlur;
    private int mBackgroundColor;
    /**
     * Original background file path from the form row; empty or null means no background image.
     */
    private String mBackgroundPath;


    /**
     * Running bitmap load, kept so onPause can cancel it; the receiver drops the reference once
     * the matching broadcast arrives.
     */
    private BitmapUtils.LoadCacheBitmapTask mBitmapTask;
    /**
     * Background path followed by the blur value, e.g. "bg.jpg" with blur 5 gives "bg.jpg5", so
     * each blur level of one image is cached under its own key.
     */
    private String mCacheKey;
    /**
     * Created in loadData and cancelled in onPause, so no measurement callback reaches a paused
     * fragment.
     */
    private DeferredRequest mDeferredRequest;

    /**
     * Receives the positions that the FormActionsSpinner reports to onFormActionClick.
     */
    private OnFormActionClickListener mOnFormActionClickListener;

    /**
     * Packs all four values into the arguments bundle, which the system keeps when it recreates
     * the fragment.
     */
    public static PreviewFormFragment newInstance(String formId,
                                                  String listInstanceId,
                                                  boolean noFade,
                                                  boolean launchedFromNotification) {
        PreviewFormFragment fragment = new PreviewFormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putString(ARG_LIST_INSTANCE_ID, listInstanceId);
        args.putBoolean(ARG_NO_FADE, noFade);
        args.putBoolean(ARG_LAUNCHED_FROM_NOTIFICATION, launchedFromNotification);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnFormActionClickListener {
        void onFormActionClick(int position);
    }

    /**
     * The index constants must match the order of PROJECTION, since loadData reads columns by
     * index.
     */
    public interface FormQuery {
        String[] PROJECTION = new String[] {
            "form_list_name",
            "form_name",
            "form_logo_path",
            "form_logo_visibility",
            "form_background_color",
            "form_original_background_file_path",
            "form_background_alpha",
            "form_background_blur"
        };

        int FORM_LIST_NAME = 0;
        int FORM_NAME = 1;
        int FORM_LOGO_PATH = 2;
        int FORM_LOGO_VISIBILITY = 3;
        int FORM_BACKGROUND_COLOR = 4;
        int FORM_ORIGINAL_BACKGROUND_FILE_PATH = 5;
        int FORM_BACKGROUND_ALPHA = 6;
        int FORM_BACKGROUND_BLUR = 7;

        /**
         * Bound to mFormId in onCreateLoader.
         */
        String SELECTION = "form_id=?";
    }

    public interface MembersQuery {
        String[] PROJECTION = new String[] {
            "_id"
        };

        /**
         * Bound to mFormId and the FAILED status name; onLoadFinished only tests whether any row
         * exists.
         */
        String SELECTION = "member_form_id=? AND member_status=?";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Picasso is obtained here so loadData can load the logo file.
        mPicasso = Picasso.with(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // A fresh creation initializes the loaders and honors the notification flag; after
        // recreation from saved state the loaders restart and the alert is not shown again.
        if (savedInstanceState == null) {
            mInitFlag = true;
            mShouldShowUnsyncedTooltip = args.getBoolean(ARG_LAUNCHED_FROM_NOTIFICATION);
        } else {
            mInitFlag = false;
            mShouldShowUnsyncedTooltip = false;
        }
        mFormId = args.getString(ARG_FORM_ID);
        mListInstanceId = args.getString(ARG_LIST_INSTANCE_ID);
        mNoFade = args.getBoolean(ARG_NO_FADE);
    }

    /*
     * inflate the fragment's content view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every child view is found from this CardView root, so the methods that touch views need
        // onCreateView to have run.
        mContainerView = (CardView)inflater.inflate(R.layout.fragment_preview_form, container, false);
        mBackgroundColorContainer = (ViewGroup)mContainerView.findViewById(R.id.fragment_preview_form_background_color_container);
        mBackgroundImageContainer = (ImageView)mContainerView.findViewById(R.id.fragment_preview_form_background_image_container);
        mLogoImageView = (ImageView)mContainerView.findViewById(R.id.fragment_preview_form_logo_imageview);

        final View selectionContainer = mContainerView.findViewById(R.id.fragment_preview_form_selection_container);
        mFormNameTextView = (TextView)mContainerView.findViewById(R.id.fragment_preview_form_name_textview);
        mListNameTextView = (TextView)mContainerView.findViewById(R.id.fragment_preview_form_list_name_textview);

        mManageSubscribersImageView = (ImageView)mContainerView.findViewById(R.id.fragment_preview_form_manage_subscribers_imageview);
        mUnsyncedAlertImageView = (ImageView)mContainerView.findViewById(R.id.fragment_preview_form_unsynced_alert_imageview);

        final ViewGroup manageSubscriberButtonContainer = (ViewGroup)mContainerView.findViewById(R.id.fragment_preview_form_manage_subscribers_buttoncontainer);
        final ViewGroup editFormButtonContainer = (ViewGroup)mContainerView.findViewById(R.id.fragment_preview_form_edit_form_buttoncontainer);
        final ViewGroup showButtonContainer = (ViewGroup)mContainerView.findViewById(R.id.fragment_preview_form_full_screen_buttoncontainer);
        mFormActionsSpinner = (FormActionsSpinner)mContainerView.findViewById(R.id.fragment_preview_form_formactionspinner);

        // set a click listener on the selection container
        selectionContainer.setOnClickListener(mOnSelectionContainerClickListener);
        selectionContainer.setOnLongClickListener(mOnSelectionContainerLongClickListener);
        manageSubscriberButtonContainer.setOnClickListener(mOnManageSubscribersClickListener);
        editFormButtonContainer.setOnClickListener(mOnEditFormClickListener);
        showButtonContainer.setOnClickListener(mOnFullScreenClickListener);
        mFormActionsSpinner.setOnFormActionClickListener(this);

        // The alert starts invisible and only appears through the fade-in in onLoadFinished.
        mUnsyncedAlertImageView.setAlpha(0.0f);

        return mContainerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide the alert again so it is not still showing from an earlier animation when the
        // fragment resumes.
        mUnsyncedAlertImageView.setAlpha(0.0f);
        // set the flags to false for the next onResume call
        mInitFlag = false;
        mNoFade = false;
        // Cancelling the task and unregistering the receiver below mean a load that would finish
        // after the pause no longer updates this fragment's views.
        if (mBitmapTask != null) {
            mBitmapTask.cancel(true);
            mBitmapTask = null;
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBackgroundLoadedReceiver);

        if (mDeferredRequest != null) {
            mDeferredRequest.cancel();
            mDeferredRequest = null;
        }
    }

    /*
     * React to a user clicking the header view
     */
    private View.OnClickListener mOnSelectionContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the live screen with the same values as the full-screen button.
            Intent intent = LiveActivity.newIntent(getActivity(),
                                                   mFormId,
                                                   mListInstanceId,
                                                   mBackgroundColor,
                                                   mBackgroundAlpha,
                                                   mCacheKey);
            startActivity(intent);
        }
    };

    /*
     * React to a user long clicking the header view
     */
    private View.OnLongClickListener mOnSelectionContainerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Opens the designer, like the edit button; returning true consumes the long press so
            // no click follows it.
            Intent intent =  DesignerActivity.newIntent(getActivity(),
                                                        mFormId,
                                                        mBackgroundColor,
                                                        mBackgroundAlpha,
                                                        mCacheKey);
            startActivity(intent);
            return true;
        }
    };

    /*
     * Handle a user clicking manage subscribers
     */
    private View.OnClickListener mOnManageSubscribersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The subscriber screen gets only the ids, no background values.
            Intent intent = ManageSubscribersActivity.newIntent(getActivity(), mFormId, mListInstanceId);
            startActivity(intent);
        }
    };

    /*
     * React to a user clicking edit form
     */
    private View.OnClickListener mOnEditFormClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = DesignerActivity.newIntent(getActivity(), mFormId, mBackgroundColor, mBackgroundAlpha, mCacheKey);
            startActivity(intent);
        }
    };

    /*
     * React to a user clicking the full screen button
     */
    private View.OnClickListener mOnFullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = LiveActivity.newIntent(getActivity(),
                                                   mFormId,
                                                   mListInstanceId,
                                                   mBackgroundColor,
                                                   mBackgroundAlpha,
                                                   mCacheKey);
            startActivity(intent);
        }
    };

    /*
     * Receives the notice that a background bitmap was loaded and cached
     */
    private BroadcastReceiver mBackgroundLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every loaded-bitmap broadcast reaches each registered receiver, so those for other
            // forms are ignored.
            String formId = intent.getStringExtra(SubscribeBroadcastHelper.EXTRA_FORM_ID);
            if (TextUtils.equals(formId, mFormId)) {
                // at this point, we know that we can use the cache key if it exists
                mBitmapTask = null;
                String cacheKey = intent.getStringExtra(SubscribeBroadcastHelper.EXTRA_CACHE_KEY);
                // Starting from alpha 0 makes the new bitmap fade up to the form's opacity instead
                // of appearing at once.
                mBackgroundImageContainer.setAlpha(0.0f);
                // The bitmap is read from the cache by the key the broadcast carries, not by
                // mCacheKey.
                mBackgroundImageContainer.setImageBitmap(BitmapUtils.getCachedBitmap(cacheKey));
                AnimateUtils.fadeIn(mBackgroundImageContainer, mBackgroundAlpha / 100.0f, R.integer.triple_fade_in_duration).start();
            }
        }
    };

    /**
     * Called through the DeferredRequest made in loadData, with the measured size of the
     * background image view. An empty path tells the cache this form has no image; a cache hit is
     * shown at once at the form's opacity with no fade; a miss starts LoadCacheBitmapTask at the
     * measured size, and its result arrives through mBackgroundLoadedReceiver.
     */
    @Override
    public void onContainerMeasured(int containerWidth, int containerHeight) {
        BitmapUtils.initializeCache();
        // The key is set before the branch, so the click listeners always send the key for the
        // current path and blur.
        mCacheKey = mBackgroundPath + Integer.toString(mBackgroundBlur);

        if (TextUtils.isEmpty(mBackgroundPath)) {
            BitmapUtils.updateCacheForDeletion(mFormId);
        } else {
            Bitmap b = BitmapUtils.getCachedBitmap(mCacheKey);
            if (b != null) {
                BitmapUtils.updateMapForCachedImage(mFormId, mCacheKey);
                mBackgroundImageContainer.setImageBitmap(b);
                mBackgroundImageContainer.setAlpha(mBackgroundAlpha / 100.0f);
            } else {
                // not cached yet, load it in the background
                mBitmapTask = new BitmapUtils.LoadCacheBitmapTask(getActivity(),
                                                              mFormId,
                                                              containerWidth,
                                                              containerHeight,
                                                              mBackgroundPath,
                                                              mBackgroundAlpha,
                                                              mBackgroundBlur,
                                                              true);
                mBitmapTask.execute();
            }
        }
    }
    /*
     * Start the loaders and listen for loaded background bitmaps
     */
    @Override
    public void onResume() {
        // Unless mNoFade is set, the card goes transparent here and loadData fades it back in.
        // initLoader keeps an existing loader and its data, while restartLoader discards earlier
        // results and queries again.
        super.onResume();
        if (!mNoFade) {
            mContainerView.setAlpha(0.0f);
        }
        if (mInitFlag) {
            getLoaderManager().initLoader(LOADER_FORM, null, mLoaderCallbacks);
            getLoaderManager().initLoader(LOADER_MEMBERS, null, mLoaderCallbacks);
        } else {
            getLoaderManager().restartLoader(LOADER_FORM, null, mLoaderCallbacks);
            getLoaderManager().restartLoader(LOADER_MEMBERS, null, mLoaderCallbacks);
        }
        // Clear the previous bitmap so no old image shows before the new load completes; the
        // receiver stays registered until the matching unregister in onPause.
        mBackgroundImageContainer.setImageBitmap(null);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBackgroundLoadedReceiver,
                                                                          new IntentFilter(SubscribeBroadcastHelper.ACTION_LOADED_AND_CACHED_BITMAP));
    }

    /*
     * Passes clicks from the FormActionsSpinner on to the listener
     */
    @Override
    public void onFormActionClick(int position) {
        // just one level of indirection
        mOnFormActionClickListener.onFormActionClick(position);
    }

    /*
     * Setter method for exposing the interface to host FormActions spinner
     */
    public void setOnFormActionClickListener(OnFormActionClickListener onFormActionClickListener) {
        mOnFormActionClickListener = onFormActionClickListener;
    }

    public String getFormId() {
        return mFormId;
    }

    /**
     * Returns the name currently displayed, including any change made by renameFormName; the view
     * must already exist.
     */
    public String getFormName() {
        return mFormNameTextView.getText().toString();
    }

    public void renameFormName(String formName) {
        // Changes only the displayed text; the stored form row is not written here.
        mFormNameTextView.setText(formName);
    }

    public void nullBitmapInBackgroundContainer() {
        // Drops the view's reference to the background bitmap.
        mBackgroundImageContainer.setImageBitmap(null);
    }

    /**
     * Reads only the first row; a null or empty cursor leaves the views unchanged. The background
     * values are stored in fields for onContainerMeasured and the click listeners.
     */
    private void loadData(Cursor data) {
        if (data != null && data.moveToFirst()) {
            String listName = data.getString(FormQuery.FORM_LIST_NAME);
            String formName = data.getString(FormQuery.FORM_NAME);
            String logoPath = data.getString(FormQuery.FORM_LOGO_PATH);

            int logoVisibility = data.getInt(FormQuery.FORM_LOGO_VISIBILITY);
            // Only the value 1 shows the logo; any other value hides it with GONE.
            boolean isLogoVisible = (logoVisibility == 1);

            mBackgroundAlpha = data.getInt(FormQuery.FORM_BACKGROUND_ALPHA);
            mBackgroundBlur = data.getInt(FormQuery.FORM_BACKGROUND_BLUR);
            mBackgroundColor = data.getInt(FormQuery.FORM_BACKGROUND_COLOR);
            mBackgroundPath = data.getString(FormQuery.FORM_ORIGINAL_BACKGROUND_FILE_PATH);

            mBackgroundColorContainer.setBackgroundColor(mBackgroundColor);

            if (!mNoFade) {
                // Fades the card to full opacity, pairing with the alpha of 0 set in onResume.
                AnimateUtils.fadeIn(mContainerView, 1.0f, R.integer.form_preview_long_fade_in_duration).start();

            }

            // A new request for each form result, so the background is set up again every time the
            // loader delivers.
            mDeferredRequest = new DeferredRequest(mBackgroundImageContainer, this);

            // If we don't have a logo, show the logo placeholder
            // If we have a logo, load it into the form
            if (!TextUtils.isEmpty(logoPath) && !logoPath.equals("")) {
                // get ready to load the logo if it exists
                File logo = new File(logoPath);
                // Height dimension zero lets Picasso keep the logo's aspect ratio while scaling
                // its width to the maximum side dimension.
                mPicasso.load(logo)
                    .placeholder(null)
                    .resizeDimen(R.dimen.logo_max_side_dimension, R.dimen.zero)
                    .into(mLogoImageView);
            } else {
                // Placeholder for a missing logo path; it is still hidden when the visibility
                // column is not 1.
                mLogoImageView.setImageResource(R.drawable.placeholder_logo);
            }
            final int logoVis = isLogoVisible ? View.VISIBLE : View.GONE;
            mLogoImageView.setVisibility(logoVis);
            mFormNameTextView.setText(formName);
            mListNameTextView.setText(listName);
        }
    }

    /**
     * Same steps as onContainerMeasured, but the size comes from the image view's current width
     * and height, which are only set once it has been laid out.
     */
    private void updateBackground() {
        BitmapUtils.initializeCache();
        mCacheKey = mBackgroundPath + Integer.toString(mBackgroundBlur);

        if (TextUtils.isEmpty(mBackgroundPath)) {
            BitmapUtils.updateCacheForDeletion(mFormId);
        } else {
            Bitmap b = BitmapUtils.getCachedBitmap(mCacheKey);
            if (b != null) {
                BitmapUtils.updateMapForCachedImage(mFormId, mCacheKey);
                mBackgroundImageContainer.setImageBitmap(b);
                mBackgroundImageContainer.setAlpha(mBackgroundAlpha / 100.0f);
            } else {
                // not cached yet, load it in the background
                mBitmapTask = new BitmapUtils.LoadCacheBitmapTask(getActivity(),
                                                              mFormId,
                                                              mBackgroundImageContainer.getWidth(),
                                                              mBackgroundImageContainer.getHeight(),
                                                              mBackgroundPath,
                                                              mBackgroundAlpha,
                                                              mBackgroundBlur,
                                                              true);
                mBitmapTask.execute();
            }
        }
    }

    /**
     * Both loaders share these callbacks and switch on the loader id.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final CursorLoader loader;
            switch (id) {
                case LOADER_FORM:
                    // Selection arguments are built when the loader is created, so a restart uses
                    // the current mFormId.
                    final String formSelectionArgs[] = { mFormId };
                    loader = new CursorLoader(getActivity(),
                                              SubscribeDataContract.FormTable.CONTENT_URI,
                                              FormQuery.PROJECTION,
                                              FormQuery.SELECTION,
                                              formSelectionArgs,
                                              null);
                    break;
                case LOADER_MEMBERS:
                    final String membersSelectionArgs[] = { mFormId, SubscriberStatus.FAILED.toString() };
                    loader = new CursorLoader(getActivity(),
                                              SubscribeDataContract.MemberTable.CONTENT_URI,
                                              MembersQuery.PROJECTION,
                                              MembersQuery.SELECTION,
                                              membersSelectionArgs,
                                              null);
                    break;
                default:
                    // Any id other than the two loader ids is rejected.
                    throw new IllegalArgumentException();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_FORM:
                    loadData(data);
                    break;
                case LOADER_MEMBERS:
                    // Any failed member row switches the icon to the error version; a null or
                    // empty result restores the normal icon.
                    if (data != null && data.moveToFirst()) {
                        mManageSubscribersImageView.setImageResource(R.drawable.subscribers_error);
                        if (mShouldShowUnsyncedTooltip) {
                            // show the alert
                            final ObjectAnimator fadeInAnim = AnimateUtils.fadeIn(mUnsyncedAlertImageView, 1.0f, R.integer.triple_fade_in_duration);
                            // The alert slides from 80 pixels above its resting offset down to it
                            // while fading in, after the delay from R.integer.delay_500.
                            final ObjectAnimator translationAnim = AnimateUtils.translationY(mUnsyncedAlertImageView,
                                getResources().getDimensionPixelOffset(R.dimen.unsynced_alert_y_translate) - 80,
                                getResources().getDimensionPixelOffset(R.dimen.unsynced_alert_y_translate),
                                R.integer.triple_fade_in_duration);
                            final AnimatorSet animSet = new AnimatorSet();
                            animSet.setStartDelay(getResources().getInteger(R.integer.delay_500));
                            animSet.play(fadeInAnim).with(translationAnim);
                            animSet.start();
                        }
                    } else {
                        mManageSubscribersImageView.setImageResource(R.drawable.subscribers);
                    }
                    // Cleared whatever the result, so the alert is shown at most once even when
                    // the first result has no failed members.
                    mShouldShowUnsyncedTooltip = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };
}
