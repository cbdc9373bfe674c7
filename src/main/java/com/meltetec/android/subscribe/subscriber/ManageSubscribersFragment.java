/*
 * Shows the subscribers captured by one form as a list, split by the SubscriberState passed in at
 * creation: unsynced rows are those whose status is FAILED, and synced rows are all the others.
 * newInstance packs the form id, list instance id and state into arguments, and onCreate unpacks
 * them. onCreateView then starts a CursorLoader on the member table, and each loaded cursor is
 * swapped into SubscribersAdapter. The adapter decodes each row's JSON columns and configures one
 * SubscriberView per row. Row buttons call back to clear a member, open an edit dialog or start an
 * asynchronous retry; retrying member ids stay in memory until a local broadcast reports the retry
 * complete.
 */
package com.meltetec.android.subscribe.subscriber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberState;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.chimpadeedoo.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManageSubscribersFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate; the state goes in as a
     * Serializable, so it is read with getSerializable.
     */
    protected static final String ARG_FORM_ID = "ManageSubscribersFragment.FormId";
    protected static final String ARG_LIST_INSTANCE_ID = "ManageSubscribersFragment.ListInstanceId";
    protected static final String ARG_SUBSCRIBER_STATE = "ManageSubscribersFragment.SubscriberState";
    /**
     * Tag for the edit dialog, which is shown through the child fragment manager.
     */
    private static final String DIALOG_EDIT_SUBSCRIBER = "ManageSubscribersFragment.EditSubscriber";

    /**
     * Id of the single loader this screen uses.
     */
    private static final int LOADER_SUBSCRIBERS = 1;

    private DataManager mDataManager;
    private Gson mGson;

    private String mFormId;
    private String mListInstanceId;
    private SubscriberState mSubscriberState;
    /**
     * Member ids whose retry is in progress; bindView checks it to show a spinner and disable that
     * row's buttons. It is held only in memory and starts empty in onCreate.
     */
    private List<String> mRetryingMemberIds;

    private RetryAddMemberCompleteReceiver mRetryAddMemberCompleteReceiver;

    private SubscribersAdapter mAdapter;

    /**
     * The state must not be null, because both onCreateView and the loader switch on it.
     */
    public static ManageSubscribersFragment newInstance(String formId, String listInstanceId, SubscriberState state) {
        ManageSubscribersFragment fragment = new ManageSubscribersFragment();

        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putString(ARG_LIST_INSTANCE_ID, listInstanceId);
        args.putSerializable(ARG_SUBSCRIBER_STATE, state);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataManager = new DataManager(getActivity());
        mGson = new Gson();

        Bundle args = getArguments();
        mFormId = args.getString(ARG_FORM_ID);
        mListInstanceId = args.getString(ARG_LIST_INSTANCE_ID);
        mSubscriberState = (SubscriberState) args.getSerializable(ARG_SUBSCRIBER_STATE);
        // Created in onCreate rather than onCreateView, so the retrying set survives the view
        // being rebuilt while the fragment instance lives.
        mRetryingMemberIds = new ArrayList<String>();
        mRetryAddMemberCompleteReceiver = new RetryAddMemberCompleteReceiver();
        // The receiver stays registered until onDestroy, so a completion broadcast sent while the
        // screen is paused or stopped still clears the member's retrying state.
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_subscribers, container, false);

        ListView listView = (ListView) view.findViewById(R.id.fragment_manage_subscribers_listview);
        ViewGroup listViewContainer = (ViewGroup) view.findViewById(R.id.fragment_manage_subscribers_list_view_container);

        // A fresh adapter starts with no cursor and shows no rows until onLoadFinished swaps one
        // in.
        mAdapter = new SubscribersAdapter(getActivity());
        listView.setAdapter(mAdapter);

        // The empty view is added to the container and handed to the ListView, which shows it
        // whenever the adapter has no rows. Any state other than UNSYNCED falls through to the
        // synced empty layout.
        switch (mSubscriberState) {
            case UNSYNCED:
                View emptyNotSyncedView = inflater.inflate(R.layout.view_empty_unsynced, listViewContainer, false);
                listViewContainer.addView(emptyNotSyncedView);
                listView.setEmptyView(emptyNotSyncedView);
                break;
            case SYNCED:
            default:
                View emptySyncedView = inflater.inflate(R.layout.view_empty_synced, listViewContainer, false);
                listViewContainer.addView(emptySyncedView);
                listView.setEmptyView(emptySyncedView);
                break;
        }

        // initLoader reuses a surviving loader with this id if there is one, and otherwise calls
        // onCreateLoader; results arrive in onLoadFinished.
        getLoaderManager().initLoader(LOADER_SUBSCRIBERS, null, mSubscribersLoaderCallbacks);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceivers in onCreate, so the receiver lives exactly as long as the
        // fragment instance.
        unregisterReceivers();
    }

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRetryAddMemberCompleteReceiver,
                new IntentFilter(SubscribeBroadcastHelper.ACTION_RETRY_ADD_MEMBER_COMPLETE));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRetryAddMemberCompleteReceiver);
    }

    /**
     * Loader callbacks that query the member table for this form and feed the result to the
     * adapter.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mSubscribersLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] selectionArgs;
            String selection;
            // Both queries filter on the form id and compare member_status with FAILED. UNSYNCED
            // keeps only rows whose status equals FAILED, and SYNCED keeps every row with any
            // other status.
            switch (mSubscriberState) {
                case UNSYNCED:
                    selection = "member_form_id=? AND member_status=?";
                    selectionArgs = new String[] {mFormId, SubscriberStatus.FAILED.toString()};
                    break;
                case SYNCED:
                default:
                    selection = "member_form_id=? AND member_status!=?";
                    selectionArgs = new String[] {mFormId, SubscriberStatus.FAILED.toString()};
            }

            // No sort order is passed, so rows come back in whatever order the provider returns.
            CursorLoader cursorLoader = new CursorLoader(getActivity(),
                    SubscribeDataContract.MemberTable.CONTENT_URI,
                    SubscribersQuery.PROJECTION,
                    selection,
                    selectionArgs,
                    null);

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor swaps in null, so the adapter reports zero rows and the
            // ListView shows the empty view.
            if (data != null && data.moveToFirst()) {
                mAdapter.swapCursor(data);
            } else {
                mAdapter.swapCursor(null);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor the loader is about to release, so the adapter stops reading from
            // it.
            mAdapter.swapCursor(null);
        }
    };

    /**
     * Binds each cursor row to a SubscriberView. Rows themselves are not selectable; all
     * interaction goes through the buttons inside each view.
     */
    private class SubscribersAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public SubscribersAdapter(Context context) {
            // Flags of 0 switch off the adapter's own requery and content observing; refreshed
            // data comes from the loader instead.
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The root of this layout must be a SubscriberView, because bindView casts it.
            return mInflater.inflate(R.layout.view_subscriber, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column indexes come from SubscribersQuery, so ID reads member_id, not _id.
            String id = cursor.getString(SubscribersQuery.ID);
            long submittedTimestamp = cursor.getLong(SubscribersQuery.SUBMITTED_TIMESTAMP);
            long subscribedTimestamp = cursor.getLong(SubscribersQuery.SUBSCRIBED_TIMESTAMP);
            String mergeFieldsMapValue = cursor.getString(SubscribersQuery.MERGE_FIELDS_MAP);
            String interestCategoriesMapValue = cursor.getString(SubscribersQuery.INTEREST_CATEGORIES_MAP);
            String errorValue = cursor.getString(SubscribersQuery.ERROR);

            // Both map columns hold JSON objects of string to string and are decoded with the same
            // type token. The error column is decoded as an ErrorResponse, which Gson returns as
            // null when the column is null.
            Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> mergeFieldsMap = mGson.fromJson(mergeFieldsMapValue, mapType);
            Map<String, String> interestCategoriesMap = mGson.fromJson(interestCategoriesMapValue, mapType);

            ErrorResponse errorResponse = mGson.fromJson(errorValue, ErrorResponse.class);

            // The email is taken from the merge fields under the DataManager email tag.
            String email = mergeFieldsMap.get(DataManager.MERGE_FIELD_TAG_EMAIL);
            boolean retrying = mRetryingMemberIds.contains(id);
            // Unsynced rows show when the member was submitted; synced rows show when it was
            // subscribed.
            long timestamp = mSubscriberState == SubscriberState.UNSYNCED ? submittedTimestamp : subscribedTimestamp;

            SubscriberView subscriberView = (SubscriberView) view;
            // The payload rides on the view's tag so the button callbacks can recover the member
            // id and maps of the clicked row. Views are recycled, so the tag is rewritten on every
            // bind to match the row currently shown.
            Payload payload = new Payload(id, mergeFieldsMap, interestCategoriesMap);
            subscriberView.setTag(payload);
            subscriberView.setup(mSubscriberState, email, errorResponse, timestamp, retrying);
            subscriberView.setCallbacks(mCallbacks);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Per-row data carried on the view tag for the callbacks: the member id plus the decoded
         * merge-field and interest-category maps.
         */
        private class Payload {
            private String mMemberId;
            private Map<String, String> mMergeFieldsMap;
            private Map<String, String> mInterestCategoriesMap;

            public Payload(String memberId, Map<String, String> mergeFieldsMap, Map<String, String> interestCategoriesMap) {
                mMemberId = memberId;
                mMergeFieldsMap = mergeFieldsMap;
                mInterestCategoriesMap = interestCategoriesMap;
            }

            public String getMemberId() {
                return mMemberId;
            }

            public void setMemberId(String memberId) {
                mMemberId = memberId;
            }

            public Map<String, String> getMergeFieldsMap() {
                return mMergeFieldsMap;
            }

            public void setMergeFieldsMap(Map<String, String> mergeFieldsMap) {
                mMergeFieldsMap = mergeFieldsMap;
            }

            public Map<String, String> getInterestCategoriesMap() {
                return mInterestCategoriesMap;
            }

            public void setInterestCategoriesMap(Map<String, String> interestCategoriesMap) {
                mInterestCategoriesMap = interestCategoriesMap;
            }
        }

        /**
         * One instance serves every row; each handler finds its row by reading the Payload from
         * the view's tag.
         */
        private SubscriberView.Callbacks mCallbacks = new SubscriberView.Callbacks() {
            @Override
            public void onClearClicked(View view) {
                Payload payload = (Payload) view.getTag();
                // need a final reference to the payload value to use it in the onClick() method
                final String memberId = payload.getMemberId();

                // The confirmation dialog puts both its title and its message in a custom title
                // view.
                DialogTitleView dialogTitleView = new DialogTitleView(getActivity());
                dialogTitleView.showSeparator(false);
                dialogTitleView.setTitle(R.string.confirm_clear);
                dialogTitleView.setMessage(R.string.confirm_clear_single_message);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setCustomTitle(dialogTitleView)
                        .setPositiveButton(R.string.ok_allcaps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the OK button clears the member; cancel just dismisses the
                                // dialog.
                                mDataManager.clearMember(memberId);
                                FiBa.log(getActivity(), "Subscriber Cleared");
                            }
                        })
                        .setNegativeButton(R.string.cancel_allcaps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                // The layout helper runs before show and the negative-button helper runs after it,
                // because AlertDialog buttons exist only once the dialog is shown.
                ViewUtils.setupGenericDialogLayout(alertDialog);
                alertDialog.show();
                ViewUtils.setupAlertDialogNegativeButton(alertDialog);
            }

            @Override
            public void onEditClicked(View view, ErrorResponse errorResponse) {
                Payload payload = (Payload) view.getTag();
                String memberId = payload.getMemberId();
                // The child fragment manager ties the edit dialog to this fragment. The row's
                // error response, read from the edit button's tag, is passed into the dialog.
                FragmentManager fragmentManager = getChildFragmentManager();
                EditSubscriberDialogFragment.newInstance(mFormId, memberId, errorResponse).show(fragmentManager, DIALOG_EDIT_SUBSCRIBER);
            }

            @Override
            public void onRetryClicked(View view) {
                FiBa.log(getActivity(), "Retry Failed Subscriber");
                Payload payload = (Payload) view.getTag();
                String memberId = payload.getMemberId();
                Map<String, String> mergeFieldsMap = payload.getMergeFieldsMap();
                Map<String, String> interestCategoriesMap = payload.getInterestCategoriesMap();
                // Starts the retry, then marks the member as retrying and rebinds the rows. Its
                // spinner shows and its buttons stay disabled until RetryAddMemberCompleteReceiver
                // removes the id.
                mDataManager.retryAddMemberAsync(mListInstanceId, mFormId, memberId, mergeFieldsMap, interestCategoriesMap);
                mRetryingMemberIds.add(memberId);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Projection and the column indexes bindView reads; the indexes must stay in step with the
     * PROJECTION order. _id at index 0 is required by CursorAdapter but is never read in bindView.
     */
    private interface SubscribersQuery {

        String[] PROJECTION = {
                "_id",
                "member_id",
                "member_submitted_timestamp",
                "member_subscribed_timestamp",
                "member_merge_fields_map",
                "member_interest_categories_map",
                "member_error"
        };

        int ID = 1;
        int SUBMITTED_TIMESTAMP = 2;
        int SUBSCRIBED_TIMESTAMP = 3;
        int MERGE_FIELDS_MAP = 4;
        int INTEREST_CATEGORIES_MAP = 5;
        int ERROR = 6;
    }

    /**
     * Removes the retrying mark for the member id named in the broadcast and rebinds the rows. An
     * id that is not in the list leaves it unchanged.
     */
    private class RetryAddMemberCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String memberId = intent.getStringExtra(SubscribeBroadcastHelper.EXTRA_MEMBER_ID);
            mRetryingMemberIds.remove(memberId);
            mAdapter.notifyDataSetChanged();
        }
    }
}
