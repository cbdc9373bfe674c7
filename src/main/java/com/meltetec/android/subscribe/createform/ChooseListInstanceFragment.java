package com.meltetec.android.subscribe.createform;

import android.animation.Animator;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.AnimateUtils;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.DeferredRequest;
import com.meltetec.chimpadeedoo.R;

import java.io.Serializable;

/**
 * Part of the UI flow for creating a form. Displays a list of the user's list instances. The
 * user selects a list instance.
 *
 * Most of the impl of this fragment is dedicated to transitioning the UI from this fragment to
 * the ConfigureInterestsFragment.
 */
public class ChooseListInstanceFragment extends Fragment
        implements ConfigureInterestsFragment.TransitionFromInterestsListener,
        DeferredRequest.ContainerMeasuredListener {
    private static final String TAG = LogUtils.makeLogTag(ChooseListInstanceFragment.class);

    private static final String ARG_TOTAL_ITEMS = "ChooseListInstanceFragment.TotalItems";

    private static final String TAG_CONFIGURE_INTERESTS = "ChooseListInstanceFragment.ConfigureInterests";

    /*
     * Saved instance state keys
     */
    private static final String SAVED_SHARED_ELEMENT_POSITION =
            "ChooseListInstanceFragment.SavedSharedElementPosition";
    private static final String SAVED_CONFIGURE_INTERESTS_DATA =
            "ChooseListInstanceFragment.ConfigureInterestsData";

    /**
     * Hosts should create the fragment here, because onCreate reads ARG_TOTAL_ITEMS from the
     * arguments unconditionally.
     */
    public static ChooseListInstanceFragment newInstance(int totalItems) {
        ChooseListInstanceFragment f = new ChooseListInstanceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TOTAL_ITEMS, totalItems);
        f.setArguments(args);
        return f;
    }

    /**
     * Used by both the list instance and configure forms detailed info views.
     */
    public static class ListInstanceData implements Serializable {
        private String mId;
        private String mName;
        private String mDateCreated;
        private int mListRating;
        private int mMemberCount;

        /**
         * Reads the cursor's current row using the ListInstancesQuery indices, so the cursor must
         * come from its PROJECTION. Serializable so it can be kept in saved state inside
         * ConfigureInterestsData.
         */
        public ListInstanceData(Cursor cursor) {
            mId = cursor.getString(ListInstancesQuery.ID);
            mName = cursor.getString(ListInstancesQuery.NAME);
            mDateCreated = cursor.getString(ListInstancesQuery.DATE_CREATED);
            mListRating = cursor.getInt(ListInstancesQuery.LIST_RATING);
            mMemberCount = cursor.getInt(ListInstancesQuery.MEMBER_COUNT);
        }

        /**
         * Getters
         */
        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDateCreated() {
            return mDateCreated;
        }

        public int getListRating() {
            return mListRating;
        }

        public int getMemberCount() {
            return mMemberCount;
        }
    }

    /**
     * Interface implemented by the containing activity to respond to transitions to and from
     * the configure form fragment.
     */
    public interface OnConfigureFormListener {
        /**
         * Transition to the form configuration.
         *
         * @param listInstanceId The id of the list instance the user selected.
         */
        public void onConfigureForm(String listInstanceId, String listInstanceName, String formId);
    }

    /**
     * The containing activity.
     */
    private OnConfigureFormListener mListener;

    /**
     * For retrieving list instances and form data.
     */
    private DataManager mDataManager;

    /**
     * Each individual subscribe instance has its own api keyhash.
     */
    private String mApikeyhash;

    /*
     * Anchored header.
     */
    private SectionHeaderView mSectionHeaderView;

    /**
     * Container for vertical scrolling the list of list instances.
     */
    private SwipeRefreshLayout mRefreshContainer;

    /**
     * List of list instances and adapter.
     */
    private ListInstancesAdapter mAdapter;
    private ListView mListInstancesListView;

    /**
     * Footer progress bar for paging new items into the list view.
     */
    private ProgressBar mFooterProgressBar;

    /*
     * Set during transitions to prevent touch events from messing them up.
     */
    private boolean mTouchDisabled;

    /**
     * The entire root view.
     */
    private View mRootView;

    /**
     * Used for transitions to and from the ConfigureInterestsFragment.
     */
    private ImageView mListItemOverlay;
    private ImageView mInterestContentOverlay;
    private float mTopAnchor;
    private float mSharedItemAnchor;
    private ConfigureInterestsData mConfigureInterestsData;
    private View mSharedElement;
    private int mSharedElementPosition;
    private DeferredRequest mDeferredRequest;

    /**
     * Set while list instances are loading. Prevents paging in more items while a load is
     * running.
     */
    private boolean mLoading;

    /**
     * Set when the fragment is created. Number of total list instances in this hosted account.
     * When the total number reaches this stop checking for the scroll threshold.
     */
    private int mTotalItems;

    /**
     * When the user scrolls within THRESHOLD list items of the end of the currently loaded
     * list items the next page will be fetched.
     */
    private static final int THRESHOLD = 2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnConfigureFormListener, otherwise this cast throws
        // ClassCastException.
        mListener = (OnConfigureFormListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataManager  = new DataManager(getActivity());
        mApikeyhash = mDataManager.getApikeyhash();
        // Created once here and registered only between onResume and onPause.
        mRefreshListInstancesCompleteReceiver = new RefreshListInstancesCompleteReceiver();
        mTotalItems = getArguments().getInt(ARG_TOTAL_ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(
                R.layout.fragment_choose_list_instance, container, false);
        mRefreshContainer = (SwipeRefreshLayout) mRootView.findViewById(
                R.id.fragment_choose_list_instance_refresh_container);
        mListInstancesListView = (ListView) mRootView.findViewById(
                R.id.fragment_choose_list_instance_listview);
        mListItemOverlay = (ImageView) mRootView.findViewById(R.id.list_item_overlay_imageview);
        mInterestContentOverlay = (ImageView) mRootView.findViewById(R.id.interest_content_overlay_imageview);
        if (savedInstanceState == null) {
            // -1 marks no shared element; adapter positions are never negative, so getView never
            // matches it.
            mSharedElementPosition = -1;
        } else {
            // Scroll to the previous shared item so it's in view for the transition
            mSharedElementPosition = savedInstanceState.getInt(SAVED_SHARED_ELEMENT_POSITION);
            if (mSharedElementPosition != -1) {
                mListInstancesListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The saved position excludes the header row, so +1 converts it back to a
                        // ListView position. Posted so the scroll runs after the view is attached
                        // rather than during inflation.
                        mListInstancesListView.smoothScrollToPositionFromTop(mSharedElementPosition + 1, 0, 0);
                    }
                });
            }
        }
        mAdapter = new ListInstancesAdapter(getActivity());
        mRefreshContainer.setOnRefreshListener(mOnRefreshListener);
        mSectionHeaderView = new SectionHeaderView(getActivity());
        mSectionHeaderView.setHeaderText(R.string.choose_a_list);
        setupHeader(mSectionHeaderView);
        View footer = inflater.inflate(R.layout.footer_list_instance,
                mListInstancesListView, false);
        mFooterProgressBar = (ProgressBar) footer.findViewById(R.id.footer_list_instance_progress);
        // Header and footer are added before setAdapter, as older platform versions require.
        // Passing false for isSelectable keeps clicks on them from reaching onItemClick, which
        // expects a list instance row.
        mListInstancesListView.addHeaderView(mSectionHeaderView, null, false);
        mListInstancesListView.addFooterView(footer, null, false);
        mListInstancesListView.setAdapter(mAdapter);
        mListInstancesListView.setOnScrollListener(mOnScrollListener);
        mListInstancesListView.setOnTouchListener(mOnTouchListener);
        mListInstancesListView.setOnItemClickListener(mOnListInstanceClickListener);
        if (savedInstanceState != null) {
            // If the user was on the configure interests fragment when the state was saved,
            // restore it.
            mConfigureInterestsData = (ConfigureInterestsData)
                    savedInstanceState.getSerializable(SAVED_CONFIGURE_INTERESTS_DATA);
            if (mConfigureInterestsData != null) {
                Fragment f;
                // A surviving child back stack entry means the child FragmentManager restored the
                // interests fragment itself, so it is looked up by tag instead of recreated.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    // The back stack entry still exists. The fragment must still exist too.
                    f = getChildFragmentManager().findFragmentByTag(TAG_CONFIGURE_INTERESTS);
                } else {
                    // The back stack entry is gone, so we need to re-instantiate the fragment.
                    String formId = mConfigureInterestsData.getFormId();
                    ListInstanceData listInstanceData = mConfigureInterestsData.getListInstanceData();
                    f = ConfigureInterestsFragment.newInstance(listInstanceData, formId);
                }
                // Uses replace with the same tag, so the container ends up holding a single
                // interests fragment.
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_choose_list_instance_content_container, f,
                                TAG_CONFIGURE_INTERESTS)
                        .commit();
            }
        }
        // initLoader reconnects to an existing loader after view recreation instead of starting a
        // new query.
        getLoaderManager().initLoader(LOADER_LIST_INSTANCES, null, mListInstancesLoaderCallbacks);
        mTouchDisabled = false;
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
        // Cleared so a transition interrupted by the pause cannot leave the list ignoring touches.
        mTouchDisabled = false;
        // Dropped so a pending request does not outlive the pause and report back later.
        if (mDeferredRequest != null) {
            mDeferredRequest.cancel();
            mDeferredRequest = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView scroll back to the selected row and restore the interests screen.
        // mConfigureInterestsData is null when no interests screen is showing.
        outState.putInt(SAVED_SHARED_ELEMENT_POSITION, mSharedElementPosition);
        outState.putSerializable(SAVED_CONFIGURE_INTERESTS_DATA, mConfigureInterestsData);
    }

    @Override
    public void onContainerMeasured(int width, int height) {
        int listContainerHeight = mRefreshContainer.getHeight();
        // The deferred item isn't visible, so scroll to it and re-enter
        if (mSharedElement.getY() + mSharedElement.getHeight() > listContainerHeight) {
            mDeferredRequest = new DeferredRequest(mSharedElement, this, true);
        }
        // Anchors are read from the current layout; onTransitionFromInterests animates between
        // them.
        setAnchors();
    }

    /**
     * A series of properties are animated for the transition out of the interests form and
     * into the list of list instances.
     *
     * After the transition is complete the shared element is shown again, the overlay bitmaps
     * are cleared and touch events are re-enabled.
     */
    @Override
    public void onTransitionFromInterests(Bitmap listInstanceEndBitmap,
                                          Bitmap interestsContentBitmap) {
        // Touch stays disabled until the shared item animation ends or is cancelled. Both
        // callbacks undo the same state, so a cancelled animation still shows the row and the list
        // again.
        mTouchDisabled = true;
        mListItemOverlay.setY(mTopAnchor);
        mListItemOverlay.setImageBitmap(listInstanceEndBitmap);
        // Without a content bitmap, only the list item overlay animates.
        if (interestsContentBitmap != null) {
            mInterestContentOverlay.setY(0);
            mInterestContentOverlay.setImageBitmap(interestsContentBitmap);
            mInterestContentOverlay.setAlpha(1f);
            AnimateUtils.fadeOut(mInterestContentOverlay, R.integer.double_fade_in_duration)
                    .start();
        }
        ObjectAnimator translateInSharedItem = AnimateUtils.translationY(mListItemOverlay,
                mTopAnchor, mSharedItemAnchor, R.integer.quadruple_fade_in_duration);
        translateInSharedItem.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                mSharedElement.setVisibility(View.VISIBLE);
                mListItemOverlay.setImageBitmap(null);
                mInterestContentOverlay.setImageBitmap(null);
                mRefreshContainer.setAlpha(1);
                mTouchDisabled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mSharedElement.setVisibility(View.VISIBLE);
                mListItemOverlay.setImageBitmap(null);
                mInterestContentOverlay.setImageBitmap(null);
                mRefreshContainer.setAlpha(1);
                mTouchDisabled = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        // The overlay starts moving only after the content fade of double_fade_in_duration. The
        // list fade-in starts after a fixed 220 ms.
        int duration = getResources().getInteger(R.integer.double_fade_in_duration);
        translateInSharedItem.setStartDelay(duration);
        translateInSharedItem.start();
        // The real row is hidden while its overlay image stands in for it, and the list starts
        // fully transparent before fading in.
        mSharedElement.setVisibility(View.INVISIBLE);
        mRefreshContainer.setAlpha(0);
        ObjectAnimator fadeInList = AnimateUtils.fadeIn(mRefreshContainer, 1,
                R.integer.double_fade_in_duration);
        fadeInList.setStartDelay(220);
        fadeInList.start();
    }

    /**
     * Pops the child back stack if it has any entries.
     *
     * @return True when the child back stack was popped.
     */
    public boolean popChildBackStack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            return false;
        } else {
            fragmentManager.popBackStack();
            // Cleared so a later onSaveInstanceState does not restore the interests screen that
            // was just popped.
            mConfigureInterestsData = null;
            return true;
        }
    }

    /**
     * Number of total list instances in this hosted account.
     */
    public int getTotalItems() {
        return mTotalItems;
    }

    private void setupHeader(View header) {
        int paddingLeft = header.getPaddingLeft();
        // Only the top padding is replaced; the other three sides keep the header's own values.
        int paddingTop = (int) getResources().getDimension(R.dimen.single_space);
        int paddingRight = header.getPaddingRight();
        int paddingBottom = header.getPaddingBottom();
        header.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Ensures the shared element view is visible before proceeding with any interactions.
     */
    private void onGetSharedElement() {
        mDeferredRequest = new DeferredRequest(mSharedElement, this);
    }

    /**
     * Refresh list instances complete.
     */
    private class RefreshListInstancesCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRefreshContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the list of list instances.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mListInstancesLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Set when the query starts; onLoadFinished clears it, which allows paging again.
            mLoading = true;
            // Restricts rows to this instance's apikeyhash through the SELECTION placeholder.
            return new CursorLoader(getActivity(),
                    SubscribeDataContract.ListInstanceTable.CONTENT_URI,
                    ListInstancesQuery.PROJECTION,
                    ListInstancesQuery.SELECTION,
                    new String[] { mApikeyhash },
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty result is treated like no cursor, leaving the adapter with zero rows.
            if (data != null && data.moveToFirst()) {
                mAdapter.swapCursor(data);
            } else {
                mAdapter.swapCursor(null);
            }
            mRefreshContainer.setRefreshing(false);
            mLoading = false;
            // The footer spinner stays visible until the loaded count equals mTotalItems; for
            // example, 20 of 45 keeps it shown.
            if (mAdapter.getCount() == mTotalItems) {
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
    };

    private void registerReceivers() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SubscribeBroadcastHelper.ACTION_REFRESH_LIST_INSTANCES_COMPLETE);
        mgr.registerReceiver(mRefreshListInstancesCompleteReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        mgr.unregisterReceiver(mRefreshListInstancesCompleteReceiver);
    }

    /**
     * Anchors are the top positions of the header and the shared list item. These positions
     * are used to animate in/out when a transition occurs between this fragment and the
     * ConfigureInterestsFragment.
     */
    private void setAnchors() {
        mTopAnchor = mSectionHeaderView.getHeight();
        mSharedItemAnchor = mSharedElement.getY();
    }

    /**
     * Animates the transition between the list instances view and the configure interests view.
     */
    private void transitionOut(final ListInstanceData listInstanceData, String formId) {
        mTouchDisabled = true;
        // Recomputed because the list may have scrolled since the anchors were last taken.
        setAnchors();
        mListItemOverlay.setY(mSharedItemAnchor);
        // The snapshot is taken before the row is hidden. The overlay then slides from the row's Y
        // to mTopAnchor, the header height, starting once the list fade-out has run.
        mListItemOverlay.setImageBitmap(BitmapUtils.snapshotView(mSharedElement));
        mSharedElement.setVisibility(View.INVISIBLE);
        final ConfigureInterestsFragment f
                = ConfigureInterestsFragment.newInstance(listInstanceData, formId);
        ObjectAnimator translateOutSharedElement = AnimateUtils.translationY(
                mListItemOverlay, mSharedItemAnchor, mTopAnchor,
                R.integer.quadruple_fade_in_duration);
        translateOutSharedElement.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                mSharedElement.setVisibility(View.VISIBLE);
                // Both end and cancel restore the row, reveal the interests fragment's copy and
                // re-enable touch, so an interrupted animation leaves no hidden views.
                f.makeListInstanceViewVisible();
                mListItemOverlay.setImageBitmap(null);
                mTouchDisabled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mSharedElement.setVisibility(View.VISIBLE);
                f.makeListInstanceViewVisible();
                mListItemOverlay.setImageBitmap(null);
                mTouchDisabled = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        int duration = getResources().getInteger(R.integer.double_fade_in_duration);
        translateOutSharedElement.setStartDelay(duration);
        translateOutSharedElement.start();
        ObjectAnimator fadeOutList = AnimateUtils.fadeOut(mRefreshContainer,
                R.integer.double_fade_in_duration);
        fadeOutList.start();
        // The back stack entry lets popChildBackStack return to this list with a single pop.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_choose_list_instance_content_container, f,
                        TAG_CONFIGURE_INTERESTS)
                .addToBackStack(null)
                .commit();
        // Saved in onSaveInstanceState so the interests screen can be rebuilt when the fragment is
        // recreated.
        mConfigureInterestsData = new ConfigureInterestsData(listInstanceData, formId);
    }

    private AdapterView.OnItemClickListener mOnListInstanceClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // After this, position is an adapter index without the header row. getView uses the
            // same numbering when matching mSharedElementPosition.
            position--; // Compensate for the header view
            // bindView sets this tag, so every list instance row carries its data.
            ListInstanceData listInstanceData = (ListInstanceData) view.getTag();
            String listInstanceId = listInstanceData.getId();
            String name = listInstanceData.getName();
            // One new form id per click is shared by the transition, the host callback and the
            // field fetch, so all three refer to the same form.
            String formId = FormHelper.generateFormId();
            mSharedElement = view;
            mSharedElementPosition = position;
            transitionOut(listInstanceData, formId);
            mListener.onConfigureForm(listInstanceId, name, formId);
            mDataManager.fetchFormFieldsAsync(listInstanceId, formId);
        }
    };

    /**
     * Encapsulates a ListInstanceData and a form id.
     */
    private static class ConfigureInterestsData implements Serializable {
        private ListInstanceData mListInstanceData;
        private String mFormId;

        public ConfigureInterestsData(ListInstanceData listInstanceData, String formId) {
            mListInstanceData = listInstanceData;
            mFormId = formId;
        }

        public ListInstanceData getListInstanceData() {
            return mListInstanceData;
        }

        public String getFormId() {
            return mFormId;
        }
    }

    /**
     * Lists all column names requested in the cursor.
     */
    private interface ListInstancesQuery {
        String[] PROJECTION = {
                "_id",
                "list_instance_id",
                "list_instance_name",
                "list_instance_date_created",
                "list_instance_list_rating",
                "list_stats_member_count"
        };

        String SELECTION = "apikeyhash=?";

        /**
         * Indices skip 0 because column 0 is _id, which CursorAdapter requires. They must stay in
         * step with the PROJECTION order.
         */
        int ID = 1;
        int NAME = 2;
        int DATE_CREATED = 3;
        int LIST_RATING = 4;
        int MEMBER_COUNT = 5;
    }

    /**
     * Adapter for the list view of list instances.
     */
    private class ListInstancesAdapter extends CursorAdapter {
        public ListInstancesAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new ListInstanceView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ListInstanceView listInstanceView = (ListInstanceView) view;
            ListInstanceData listInstanceData = new ListInstanceData(cursor);
            listInstanceView.setTag(listInstanceData);
            listInstanceView.setup(listInstanceData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // When the saved row is built again, it becomes the shared element and is handed to a
            // DeferredRequest with this fragment as the listener.
            if (position == mSharedElementPosition) {
                mSharedElement = v;
                onGetSharedElement();
            }
            return v;
        }
    }

    /**
     * Receives scroll events from the main list.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // view.getCount() includes the header and footer rows. With 20 loaded items it is 22,
            // so totalItemCount is 20. A fetch at offset 20 starts once the list is idle and the
            // last visible position passes 18.
            int totalItemCount = view.getCount() - THRESHOLD;
            if (!mLoading && scrollState == SCROLL_STATE_IDLE && totalItemCount < mTotalItems &&
                    view.getLastVisiblePosition() > totalItemCount - THRESHOLD) {
                mDataManager.fetchListInstancesAsync(totalItemCount);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Intentionally empty
        }
    };

    /**
     * Prevents click events from being processed when disabled (during animations and
     * transitions).
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event, so the list neither scrolls nor clicks while a
            // transition runs.
            return mTouchDisabled;
        }
    };

    /**
     * Refresh completion receiver
     */
    private RefreshListInstancesCompleteReceiver mRefreshListInstancesCompleteReceiver;

    /**
     * Refreshes the list instances when the user pulls to refresh.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener
            = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mDataManager.refreshListInstancesAsync();
            // Marked as loading so scrolling cannot start a page fetch during the refresh;
            // onLoadFinished clears it.
            mLoading = true;
        }
    };

    private static final int LOADER_LIST_INSTANCES = 1;
}
