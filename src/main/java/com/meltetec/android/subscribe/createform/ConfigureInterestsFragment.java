/*
 * Shows the interest-category fields of one form so the user can pick which interests new
 * subscribers get, then hands creation to the hosting activity. Arguments from newInstance carry
 * the list instance and form id. onCreateView wires the adapter, the preference switch and the
 * create button, and starts a cursor loader that fills the adapter with the form's
 * interest-category fields. Interest choices reported by the adapter collect in a map that is also
 * given to the adapter, saved across recreation and cleared when the switch is turned off. The
 * create button sends that map to DataManager and tells the activity whether the switch was on.
 * Entry is animated with Back swallowed meanwhile, and on removal view snapshots go to a parent
 * fragment that implements the transition interface.
 */
package com.meltetec.android.subscribe.createform;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.meltetec.android.subscribe.form.FormFieldType;
import com.meltetec.android.subscribe.form.FormFieldsAdapter;
import com.meltetec.android.subscribe.form.view.FormFieldsView;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.AnimateUtils;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.chimpadeedoo.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass. Use the factory method to create a new instance of
 * this fragment.
 */
public class ConfigureInterestsFragment extends Fragment {
    /**
     * Loader id, needs to be unique only within this fragment's own LoaderManager.
     */
    private static final int LOADER_FORM_FIELDS = 1;
    private static final String ARG_LIST_INSTANCE_DATA = "ConfigureInterestsFragment.ListInstanceData";
    private static final String ARG_FORM_ID = "ConfigureInterestsFragment.FormId";
    /**
     * Bundle key under which the interest choices survive recreation, restored in onCreate.
     */
    private static final String SAVED_INTERESTS_VALUES_MAP = "ConfigureInterestsFragment.InterestsValuesMap";
    private ConfigureInterestsFragment.OnCreateFormClickListener mListener;
    private ChooseListInstanceFragment.ListInstanceData mListInstanceData;
    private String mFormId;
    private DataManager mDataManager;
    private Switch mPreferenceSwitch;
    private ListInstanceView mListInstanceView;
    private FormFieldsView mFormFieldsView;
    private FloatingActionButton mCreateButton;
    private SectionHeaderView mInterestsHeaderView;
    private SectionHeaderView mSectionHeaderView;
    private FormFieldsAdapter mAdapter;
    /**
     * Interest id to interest state, filled by onInterestChanged, emptied when the switch is
     * turned off and sent to DataManager on create; the same instance is passed to the adapter in
     * onCreateView.
     */
    private Map<String, String> mInterestsValuesMap;
    private ProgressBar mProgressBar;
    private ViewGroup mFullContentContainer;
    private View mRootView;
    /**
     * Set only on first creation so the content fade and slide run once, on the first non-empty
     * load.
     */
    private boolean mAnimateInterestsFlag;
    /**
     * True from the start of transitionIn until the create button's slide ends or is cancelled.
     */
    private boolean mAnimatingTransitionIn;
    private View.OnKeyListener mOnStopBackPressListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning true consumes both the down and up Back events, so Back does nothing while
            // the entry animation runs; other keys pass through.
            return keyCode == KeyEvent.KEYCODE_BACK && mAnimatingTransitionIn;
        }
    };

    public ConfigureInterestsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConfigureInterestsFragment.
     */
    public static ConfigureInterestsFragment newInstance(ChooseListInstanceFragment.ListInstanceData listInstanceData, String formId) {
        ConfigureInterestsFragment fragment = new ConfigureInterestsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LIST_INSTANCE_DATA, listInstanceData);
        args.putString(ARG_FORM_ID, formId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // OnCreateFormClickListener; the create button relies on mListener.
        mListener = (ConfigureInterestsFragment.OnCreateFormClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are read without a null check, so the fragment must be built through
        // newInstance.
        mListInstanceData = (ChooseListInstanceFragment.ListInstanceData) args.getSerializable(ARG_LIST_INSTANCE_DATA);
        mFormId = args.getString(ARG_FORM_ID);
        mDataManager = new DataManager(getActivity());
        if (savedInstanceState == null) {
            mInterestsValuesMap = new HashMap<>();
        } else {
            // Restoring the saved map here, before onCreateView hands it to the adapter, keeps the
            // user's choices across rotation.
            mInterestsValuesMap = (Map<String, String>) savedInstanceState.getSerializable(SAVED_INTERESTS_VALUES_MAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_configure_interests, container, false);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.fragment_configure_interests_progressbar);
        mSectionHeaderView = (SectionHeaderView) mRootView.findViewById(R.id.fragment_configure_interests_sectionheaderviewTop);
        mListInstanceView = (ListInstanceView) mRootView.findViewById(R.id.fragment_configure_interests_listinstanceview);
        mFullContentContainer = (ViewGroup) mRootView.findViewById(R.id.fragment_configure_interests_full_content_container);
        mInterestsHeaderView = (SectionHeaderView) mRootView.findViewById(R.id.fragment_configure_interests_sectionheaderview);
        mPreferenceSwitch = (Switch) mRootView.findViewById(R.id.fragment_configure_interests_preference_switch);
        mFormFieldsView = (FormFieldsView) mRootView.findViewById(R.id.fragment_configure_interests_form_fields_formfieldsview);
        mCreateButton = (FloatingActionButton) mRootView.findViewById(R.id.fragment_configure_interests_create_button);

        mAdapter = new FormFieldsAdapter(getActivity(), true);
        mAdapter.setOnFormFieldChangedListener(mOnFormFieldChangedListener);
        mAdapter.setInterestsValuesMap(mInterestsValuesMap);

        mListInstanceView.setup(mListInstanceData);
        mPreferenceSwitch.setOnCheckedChangeListener(mOnCheckChangedListener);
        mFormFieldsView.setAdapter(mAdapter);
        // Fields start disabled; only turning the preference switch on enables them.
        mFormFieldsView.setEnabled(false);
        mCreateButton.setOnClickListener(mCreateButtonListener);
        if (savedInstanceState == null) {
            // On first creation the load is delayed, and the runnable checks that the fragment is
            // still attached because it may have been detached during the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ConfigureInterestsFragment.this != null && getActivity() != null && isAdded()) {
                        getLoaderManager().initLoader(LOADER_FORM_FIELDS, null, mFormFieldsLoaderCallbacks);
                    }
                }
            }, 540);

            transitionIn();
            mAnimateInterestsFlag = true;
            mAnimatingTransitionIn = true;
        } else {
            // On recreation the loader restarts at once with no entry animation, and
            // mAnimateInterestsFlag stays false, so results appear without a fade.
            getLoaderManager().restartLoader(LOADER_FORM_FIELDS, null, mFormFieldsLoaderCallbacks);
        }
        // The root has to be focusable and focused to receive key events, otherwise the Back
        // listener never fires.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mRootView.setOnKeyListener(mOnStopBackPressListener);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFormFieldsView.deactivate();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRemoving is true only when the fragment is being removed, not when the activity is
        // merely stopped, so the exit snapshots are taken only on removal.
        if (isRemoving()) {
            transitionOut();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because the map is the HashMap built in onCreate or the one restored from
        // the bundle.
        outState.putSerializable(SAVED_INTERESTS_VALUES_MAP, (Serializable) mInterestsValuesMap);
    }

    /**
     * Does nothing if onCreateView has not run yet; transitionIn hides this view on first
     * creation.
     */
    public void makeListInstanceViewVisible() {
        if (mListInstanceView != null) {
            mListInstanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The root fades in from alpha 0, the header slides in along X from minus the offset, and the
     * create button slides up from the offset to 0; all three wait one double fade-in duration,
     * and only the button's end or cancel clears mAnimatingTransitionIn.
     */
    private void transitionIn() {
        // Resolved integers feed the start delay and offset, while AnimateUtils receives the
        // resource ids for durations.
        int doubleFadeInDuration = getResources().getInteger(R.integer.double_fade_in_duration);
        int translateY = getResources().getInteger(R.integer.list_instance_y_translate);

        mListInstanceView.setVisibility(View.INVISIBLE);

        mCreateButton.setTranslationY(translateY);

        // Alpha 0 keeps the content hidden during the start delay.
        mRootView.setAlpha(0);
        ObjectAnimator fadeInContainer = AnimateUtils.fadeIn(mRootView, 1.0f, R.integer.double_fade_in_duration);
        fadeInContainer.setStartDelay(doubleFadeInDuration);
        fadeInContainer.start();

        ObjectAnimator translateInHeader = AnimateUtils.translationX(mSectionHeaderView, -translateY, 0f, R.integer.triple_fade_in_duration);
        translateInHeader.setStartDelay(doubleFadeInDuration);
        translateInHeader.start();
        ObjectAnimator translateFab = AnimateUtils.translationY(mCreateButton, translateY, 0f, R.integer.triple_fade_in_duration);
        translateFab.setStartDelay(doubleFadeInDuration);
        translateFab.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimatingTransitionIn = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimatingTransitionIn = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        translateFab.start();
    }

    private void transitionOut() {
        // Without a parent implementing the listener, no snapshots are taken.
        if (getParentFragment() instanceof TransitionFromInterestsListener) {
            // The list instance is captured while still visible, then hidden so the second
            // snapshot shows only the interests content.
            Bitmap listInstanceSnapshot = BitmapUtils.snapshotView(mListInstanceView);

            // Hide so snapshot is correct.
            mListInstanceView.setVisibility(View.INVISIBLE);

            Bitmap interestsContentSnapshot = BitmapUtils.snapshotView(mRootView);

            ((TransitionFromInterestsListener) getParentFragment()).onTransitionFromInterests(listInstanceSnapshot, interestsContentSnapshot);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mFormFieldsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects this form's INTEREST_CATEGORY fields ordered by display order; a null
            // projection returns all columns.
            String selection = "form_field_form_id=? AND form_field_type=?";
            String[] selectionArgs = new String[]{mFormId, FormFieldType.INTEREST_CATEGORY.toString()};
            String sortOrder = "form_field_display_order";
            return new CursorLoader(getActivity(), SubscribeDataContract.FormFieldTable.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Three outcomes: a null cursor clears the adapter and leaves the container as it was,
            // a non-empty cursor shows the content, and an empty cursor hides it; the progress bar
            // is hidden in all three.
            if (data == null) {
                mAdapter.swapCursor(null);
                mProgressBar.setVisibility(View.GONE);
            } else if (data.moveToFirst()) {
                mAdapter.swapCursor(data);
                mFullContentContainer.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                if (mAnimateInterestsFlag) {
                    int translateY = getResources().getInteger(R.integer.list_instance_y_translate);
                    // Clearing the flag before animating means later reloads of the same loader
                    // show without animation.
                    mAnimateInterestsFlag = false;
                    AnimateUtils.fadeIn(mFullContentContainer, 1.0f, R.integer.double_fade_in_duration).start();
                    AnimateUtils.translationY(mFullContentContainer, translateY, 0f, R.integer.triple_fade_in_duration).start();
                }
            } else {
                mFullContentContainer.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor so it no longer refers to a cursor the loader is about to
            // close.
            mAdapter.swapCursor(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener mOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mFormFieldsView.setEnabled(true);
                mInterestsHeaderView.setEnabled(true);
            } else {
                // Turning the switch off also discards every chosen interest and redraws the
                // fields so none remain shown as selected.
                mFormFieldsView.setEnabled(false);
                mInterestsHeaderView.setEnabled(false);
                mInterestsValuesMap.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private FormFieldsAdapter.OnFormFieldChangedListener mOnFormFieldChangedListener = new FormFieldsAdapter.OnFormFieldChangedListener() {
        @Override
        public void onMergeFieldChanged(String mergeFieldName, String mergeFieldValue) {
            // Do nothing.
        }

        @Override
        public void onInterestChanged(String interestId, String interestState) {
            // A later report for the same interest id overwrites the earlier one.
            mInterestsValuesMap.put(interestId, interestState);
        }
    };

    private View.OnClickListener mCreateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The map is sent before the listener runs, because the activity's onCreateFormClicked
            // finishes the activity.
            mDataManager.configureFormAsync(mFormId, mInterestsValuesMap);
            boolean forceGroups = mPreferenceSwitch.isChecked();
            mListener.onCreateFormClicked(forceGroups);
        }
    };

    /**
     * Implemented by a parent fragment to run the exit animation from the two snapshots.
     */
    public interface TransitionFromInterestsListener {
        void onTransitionFromInterests(Bitmap listInstanceBitmap, Bitmap interestsBitmap);
    }

    /**
     * Implemented by the hosting activity; receives the preference switch state.
     */
    public interface OnCreateFormClickListener {
        void onCreateFormClicked(boolean forceGroups);
    }
}
