/*
 * Lets the user pick one list and export that list's subscriptions as a CSV file, which is then
 * offered to other apps through a share chooser. Two loaders run side by side: one fills a map
 * from list id to list name, and the other parses each stored subscription's JSON and groups the
 * results by list id. updateAdapter builds the list only once both maps exist, so whichever load
 * finishes second fills the list. Clicking a row records its list id and enables the export
 * button, and the export button writes the CSV and starts sharing.
 */
package com.meltetec.android.subscribe.settings;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.controller.BaseLegacyDialogFragment;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogFooterView;
import com.meltetec.chimpadeedoo.ExportUtils;
import com.meltetec.chimpadeedoo.R;
import com.meltetec.chimpadeedoo.data.ChimpadeedooProvider;
import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Subscription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChimpadeedooExportDialogFragment extends BaseLegacyDialogFragment {


    // Loader ID's
    private static final int LOADER_CHIMPADEEDOO_LISTS = 1;
    /**
     * Distinct ids keep the two loaders apart within the fragment's LoaderManager.
     */
    private static final int LOADER_CHIMPADEEDOO_SUBSCRIPTIONS = 2;

    // UI References
    private ListView mListView;
    private DialogFooterView mDialogFooterView;

    // Selection Tracking
    private String mSelectedListId;

    // Data
    private Map<String, String> mListNameMap;
    /**
     * Subscriptions grouped by list id; a list with no subscriptions has no entry here, which the
     * adapter treats as a disabled row.
     */
    private Map<String, List<Subscription>> mSubscriptionsMap;

    public static ChimpadeedooExportDialogFragment newInstance() {
        ChimpadeedooExportDialogFragment fragment = new ChimpadeedooExportDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_Caribbean_Dialog);
        dialog.setTitle(R.string.export_subscribers);
        ViewUtils.setupGenericDialogLayout(dialog);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_chimpadeedoo_export, container, false);
        mListView = (ListView) rootView.findViewById(R.id.dialog_fragment_chimpadeedoo_export_list);
        mDialogFooterView = (DialogFooterView) rootView.findViewById(R.id.dialog_fragment_chimpadeedoo_export_dialogfooterview);

        // Add the Header View here. Inflate it and pass it in.
        View header = inflater.inflate(R.layout.view_chimpadeedoo_export_subscribers_header, null, false);
        // Added as not selectable, so it takes list position 0 but cannot be clicked, and the
        // adapter rows start after it.
        mListView.addHeaderView(header, null, false);
        mListView.setOnItemClickListener(mOnItemClickListener);

        // Export stays disabled until a list row is clicked, which guarantees mSelectedListId is
        // set before onPrimaryButtonClicked can do anything.
        mDialogFooterView.setPrimaryButtonEnabled(false);
        mDialogFooterView.setOnFooterButtonClickListener(mOnFooterButtonClickListener);

        // initLoader reuses an existing loader with the same id, for example after the view is
        // recreated, and delivers its last result again instead of querying anew.
        getLoaderManager().initLoader(LOADER_CHIMPADEEDOO_LISTS, null, mChimpadeedooListsLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_CHIMPADEEDOO_SUBSCRIPTIONS, null, mChimpadeedooSubscriptionsLoaderCallbacks);

        return rootView;
    }

    // Cancels or exports subscribers
    private DialogFooterView.OnFooterButtonClickListener mOnFooterButtonClickListener = new DialogFooterView.OnFooterButtonClickListener() {
        @Override
        public void onPrimaryButtonClicked() {
            // Export list data
            if (!TextUtils.isEmpty(mSelectedListId)) {
                Answers.getInstance().logCustom(new CustomEvent("Exported Subscribers").putCustomAttribute("Type","Chimpadeedoo"));
                FiBa.log(getActivity(), "Exported Subscribers", "Type", "Chimpadeedoo");
                // Looks up the selected list's grouped subscriptions built by the subscriptions
                // loader.
                List<Subscription> subscriptions = mSubscriptionsMap.get(mSelectedListId);

                // Export the file, then share
                File exportedCSV = ExportUtils.dumpCSV(getActivity(), mSelectedListId, subscriptions);
                if (exportedCSV != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The file is shared by a file URI with the text/csv type through a chooser,
                    // and a toast shows where the file was written.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportedCSV));
                    shareIntent.setType("text/csv");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

                    Toast.makeText(getActivity(), getString(R.string.exported_to_message, exportedCSV.getAbsolutePath()), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.export_failed_message, Toast.LENGTH_LONG).show();
                }

            }
        }

        @Override
        public void onSecondaryButtonClicked() {
            // Cancel Export
            dismiss();
        }

        @Override
        public void onTertiaryButtonClicked() {
            // N/A
        }
    };

    // When choosing the list, enable submit button
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // parent.getAdapter() is the list's header-aware wrapper, so the header offset is
            // accounted for and the item returned is the list id string held by the export
            // adapter.
            mSelectedListId = (String) parent.getAdapter().getItem(position);
            mDialogFooterView.setPrimaryButtonEnabled(true);
        }
    };

    // Chimpadeedoo Lists Loader
    private interface ChimpadeedooListsQuery {
        /**
         * Column indexes follow the order of PROJECTION, so list_id is read at 0 and list_name at
         * 1.
         */
        int ID = 0;
        int NAME = 1;
        String[] PROJECTION = new String[] {"list_id", "list_name"};
    }

    private LoaderManager.LoaderCallbacks<Cursor> mChimpadeedooListsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new CursorLoader(getActivity(),
                    ChimpadeedooProvider.CONTENT_URI_LISTS,
                    ChimpadeedooListsQuery.PROJECTION,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // An empty or null cursor leaves mListNameMap unset, so updateAdapter never builds an
            // adapter and the list stays empty.
            if (cursor != null && cursor.moveToFirst()) {
                // Rebuilt from scratch on each delivered cursor, so lists removed from the
                // provider disappear on the next load.
                mListNameMap = new HashMap<>();
                while (!cursor.isAfterLast()) {
                    String listId = cursor.getString(ChimpadeedooListsQuery.ID);
                    String listName = cursor.getString(ChimpadeedooListsQuery.NAME);
                    mListNameMap.put(listId, listName);
                    cursor.moveToNext();
                }
                updateAdapter();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            /* N/A */
        }
    };

    private interface ChimpadeedooSubscriptionsQuery {
        int JSON = 0;
        String[] PROJECTION = new String[] {"subscription"};
    }

    // Chimpadeedoo Subscriptions Loader
    private LoaderManager.LoaderCallbacks<Cursor> mChimpadeedooSubscriptionsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new CursorLoader(getActivity(),
                    ChimpadeedooProvider.CONTENT_URI_SUBSCRIPTIONS,
                    ChimpadeedooSubscriptionsQuery.PROJECTION,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                mSubscriptionsMap = new HashMap<>();
                // Unlike the lists loader, an empty cursor still yields an empty map: moveToFirst
                // fails, isAfterLast is true, the loop is skipped, and every list then shows as a
                // disabled row.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String json = cursor.getString(ChimpadeedooSubscriptionsQuery.JSON);
                    Subscription subscription = Serializer.fromJson(json, Subscription.class);
                    // Rows whose subscriptions belong to lists A, A and B give A mapped to two
                    // subscriptions and B to one, each list created on its first subscription.
                    List<Subscription> subscriptions = mSubscriptionsMap.get(subscription.listId);
                    if (subscriptions == null) {
                        subscriptions = new ArrayList<>();
                        mSubscriptionsMap.put(subscription.listId, subscriptions);
                    }
                    subscriptions.add(subscription);
                    cursor.moveToNext();
                }
                updateAdapter();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private void updateAdapter() {
        // Called from both load callbacks, so the load order does not matter; the first callback
        // does nothing and the second builds the adapter.
        if (mListNameMap != null && mSubscriptionsMap != null) {
            ChimpadeedooExportAdapter adapter = new ChimpadeedooExportAdapter(getActivity(), mListNameMap, mSubscriptionsMap);
            mListView.setAdapter(adapter);
        }
    }

    private static class ChimpadeedooExportAdapter extends ArrayAdapter<String> {

        private Map<String, String> mListsMap;
        private Map<String, List<Subscription>> mSubscriptionsMap;

        public ChimpadeedooExportAdapter(Context context, Map<String, String> listsMap, Map<String, List<Subscription>> subscriptionsMap) {
            // The items are list ids copied from the name map's key set, so row order follows
            // HashMap iteration rather than names or load order.
            super(context, R.layout.view_chimpadeedoo_export_item_layout, android.R.id.text1, new ArrayList<>(listsMap.keySet()));
            mListsMap = listsMap;
            mSubscriptionsMap = subscriptionsMap;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows for lists without subscriptions report disabled, so the ListView does not
            // deliver item clicks for them and they cannot become the selection.
            String listId = getItem(position);
            List<Subscription> subscriptions = mSubscriptionsMap.get(listId);
            return subscriptions != null && subscriptions.size() > 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and fills text1 with the list id; the
            // cast requires the row layout's root to be ChimpadeedooExportItemLayout.
            ChimpadeedooExportItemLayout chimpadeedooExportItemLayout = (ChimpadeedooExportItemLayout) super.getView(position, convertView, parent);

            String listId = getItem(position);
            String listName = mListsMap.get(listId);
            boolean enabled = isEnabled(position);

            chimpadeedooExportItemLayout.setEnabled(enabled);
            // Replaces the list id written by the base adapter with the list's display name.
            chimpadeedooExportItemLayout.setText(listName);

            // Show a toast if they click a disabled item
            chimpadeedooExportItemLayout.setOnCoverClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), R.string.no_subscriptions_message, Toast.LENGTH_SHORT).show();
                }
            });

            return chimpadeedooExportItemLayout;
        }
    }
}
