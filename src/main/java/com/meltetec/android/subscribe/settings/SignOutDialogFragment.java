/*
 * Shows the signed-in accounts as a checklist so the user can pick which ones to sign out of, and
 * hands the choice back to the target fragment. A loader reads the login account table; its
 * callback fills mAvailableApikeyhashes and gives the cursor to SignOutAdapter. Taps on a row or
 * on the "All" row change mLogoutApikeyhashes, and each tap then calls update(), which recomputes
 * the "All" checkbox, enables or disables the sign-out button and rebinds the rows from that set.
 * The primary footer button wraps the chosen set in SignOutData and delivers it through the target
 * fragment's onActivityResult, so the caller must set a target fragment first.
 */
package com.meltetec.android.subscribe.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.android.chimpbot2.controller.SignOutData;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.controller.BaseLegacyDialogFragment;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogFooterView;
import com.meltetec.chimpadeedoo.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Allows the user to select one or more accounts to sign out of.
 * When the user confirms, it will provide this information
 * to the target fragment via onActivityResult(int, int, Intent).
 */
public class SignOutDialogFragment extends BaseLegacyDialogFragment
{
    /**
     * Key under which the SignOutData travels in the result Intent; the receiving fragment reads
     * it back with this key.
     */
    public static final String EXTRA_SIGN_OUT_RESULT = "SignOutDialogFragment.SignOutResult";

    private CheckBox mAllCheckBox;
    private ListView mListView;
    private DialogFooterView mDialogFooterView;

    private SignOutAdapter mAdapter;
    /**
     * Contains {@link String}s of the apikeyhashes for each available (signed in)
     * account.
     */
    private Set<String> mAvailableApikeyhashes;
    /**
     * Contains {@link String}s of the apikeyhashes for each account
     * to sign out of. This is inherently constrained by {@link #mAvailableApikeyhashes}.
     */
    private Set<String> mLogoutApikeyhashes;

    /**
     * Creates a new instance of this dialog.
     * @return a new {@link SignOutDialogFragment}
     */
    public static SignOutDialogFragment newInstance()
    {
        return new SignOutDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both sets are created before the loader starts because the load callback and every click
        // handler write into them; they start empty on each onCreate.
        mAvailableApikeyhashes = new HashSet<>();
        mLogoutApikeyhashes = new HashSet<>();

        LoaderManager loaderManager = getLoaderManager();
        // The account rows arrive asynchronously in onLoadFinished of
        // mAccountDetailsLoaderCallbacks, which fills the available set and swaps the cursor into
        // the adapter.
        loaderManager.initLoader(LOADER_ACCOUNT_DETAILS, null,
                mAccountDetailsLoaderCallbacks);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new AppCompatDialog(getActivity(),
                R.style.Theme_Caribbean_Dialog);

        //Used to populate the action bar title
        dialog.setTitle(R.string.sign_out_of_your_accounts_title);
        ViewUtils.setupGenericDialogLayout(dialog);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View parentView = inflater.inflate(R.layout.dialog_fragment_sign_out,
                container, false);

        final ViewGroup allContainer = (ViewGroup) parentView.findViewById(R.id
                .dialog_fragment_sign_out_all_container);
        mAllCheckBox = (CheckBox) parentView.findViewById(R.id
                .dialog_fragment_sign_out_all_checkbox);
        mListView = (ListView) parentView.findViewById(R.id.dialog_fragment_sign_out_list);
        mDialogFooterView = (DialogFooterView) parentView.findViewById(R.id
                .dialog_fragment_sign_out_dialogfooterview);
        mDialogFooterView.setOnFooterButtonClickListener(mOnFooterButtonClickListener);
        // Starts disabled because nothing is chosen yet; update() enables it once
        // mLogoutApikeyhashes holds at least one hash.
        mDialogFooterView.setPrimaryButtonEnabled(false);

        // The adapter starts with no cursor, so the list stays empty until the loader swaps one
        // in.
        mAdapter = new SignOutAdapter(getActivity());

        // The whole "All" row acts as the toggle, not just its checkbox.
        allContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //Toggle
                        mAllCheckBox.setChecked(!mAllCheckBox.isChecked());

                        // Checking "All" copies every available hash into the chosen set, and
                        // unchecking empties it, so any single picks are lost; for example, with 3
                        // accounts of which 1 is chosen, one tap leaves all 3 chosen.
                        if (mAllCheckBox.isChecked())
                        {
                            mLogoutApikeyhashes.addAll(mAvailableApikeyhashes);
                        }
                        else
                        {
                            mLogoutApikeyhashes.clear();
                        }

                        // update() then sets the checkbox again from the sets, so it stays
                        // consistent with the data rather than with the tap.
                        update();
                    }
                });

        mListView.setAdapter(mAdapter);

        return parentView;
    }

    /**
     * Common refresh after any change to mLogoutApikeyhashes; it brings the "All" checkbox, the
     * footer button and the list rows in line with the sets.
     */
    private void update()
    {
        boolean isAll = isAll();
        // Because this is derived, ticking each row by hand also checks "All", for example once 2
        // of 2 accounts are chosen.
        mAllCheckBox.setChecked(isAll);

        //If nothing is checked, disable Sign out button
        boolean isAnyApikeyhashChosen = mLogoutApikeyhashes.size() > 0;
        mDialogFooterView.setPrimaryButtonEnabled(isAnyApikeyhashChosen);

        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Determines whether "All" is selected.
     * @return <code>true</code> if "All" is selected
     */
    private boolean isAll()
    {
        // Compares sizes only, which works because hashes only enter the chosen set from available
        // rows; with no accounts loaded both sizes are 0 and this returns true.
        return mLogoutApikeyhashes.size() == mAvailableApikeyhashes.size();
    }

    /**
     * Loader id, which only has to be unique within this fragment's LoaderManager.
     */
    private static final int LOADER_ACCOUNT_DETAILS = 1;
    private LoaderManager.LoaderCallbacks<Cursor> mAccountDetailsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>()
            {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args)
                {
                    // With no selection, every row of the login account table is returned, limited
                    // to the five projected columns.
                    return new CursorLoader(getActivity(),
                            ChimpBotContract.LoginAccountTable.buildContentUri(),
                            AccountDetailsQuery.PROJECTION,
                            null,
                            null,
                            null
                    );
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data)
                {
                    // A null or empty cursor clears the adapter; in that branch
                    // mAvailableApikeyhashes keeps its earlier contents.
                    if (data != null && data.moveToFirst())
                    {
                        // Cleared before refilling so that accounts gone since the last load drop
                        // out of the available set.
                        mAvailableApikeyhashes.clear();

                        // Walks each row from the first and collects column 1 (apikeyhash); the
                        // set ignores duplicates.
                        for (int i = 0; i < data.getCount(); i++)
                        {
                            String apikeyhash = data.getString(AccountDetailsQuery.APIKEYHASH);
                            mAvailableApikeyhashes.add(apikeyhash);

                            data.moveToNext();
                        }

                        // Rewinds the cursor, which the scan left past its last row, before the
                        // adapter uses it.
                        data.moveToPosition(0);

                        // The loader owns the cursor, so the adapter only swaps it in and does not
                        // close it.
                        mAdapter.swapCursor(data);
                    }
                    else
                    {
                        mAdapter.swapCursor(null);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader)
                {
                    // Drops the adapter's reference when the loader resets, so no row is bound
                    // from a cursor the loader is releasing.
                    mAdapter.swapCursor(null);
                }
            };

    private DialogFooterView.OnFooterButtonClickListener mOnFooterButtonClickListener =
            new DialogFooterView.OnFooterButtonClickListener()
            {
                @Override
                public void onPrimaryButtonClicked()
                {
                    // Analytics
                    FiBa.log(getActivity(),"Disconnected Accounts",
                            "Number of Accounts", mLogoutApikeyhashes.size());

                    // The second argument tells the receiver whether every available account was
                    // chosen.
                    SignOutData signOutData = new SignOutData(mLogoutApikeyhashes, isAll());

                    //Notify the target fragment
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SIGN_OUT_RESULT, signOutData);
                    // Calls the target directly with its request code and RESULT_OK, then the
                    // dialog closes itself.
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_OK, intent);

                    dismiss();
                }

                @Override
                public void onSecondaryButtonClicked()
                {
                    dismiss();
                }

                @Override
                public void onTertiaryButtonClicked()
                {

                }
            };

    /**
     * Binds each account row to a name line, a "login, role" line and a checkbox whose state comes
     * from mLogoutApikeyhashes, not from the view.
     */
    private class SignOutAdapter extends CursorAdapter
    {
        private LayoutInflater mInflater;

        public SignOutAdapter(Context context)
        {
            // The null cursor and 0 flags mean there is no automatic requery; data comes only
            // through swapCursor.
            super(context, null, 0);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return mInflater.inflate(R.layout.list_item_sign_out, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final TextView accountNameTextView = (TextView) view
                    .findViewById(R.id.list_item_sign_out_account_name_textview);
            final TextView userDetailsTextView = (TextView) view
                    .findViewById(R.id.list_item_sign_out_user_details_textview);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_sign_out_checkbox);

            final String apikeyhash = cursor.getString(AccountDetailsQuery.APIKEYHASH);
            final String accountName = cursor.getString(AccountDetailsQuery.ACCOUNT_NAME);
            final String loginName = cursor.getString(AccountDetailsQuery.LOGIN_NAME);
            final String role = cursor.getString(AccountDetailsQuery.ROLE);
            // For example, login "user1" with role "owner" shows as "user1, owner".
            final String userDetails = loginName + ", " + role;

            // The hash is stored on the checkbox so the click listener can tell which account a
            // reused row currently shows.
            checkBox.setTag(apikeyhash);
            checkBox.setChecked(mLogoutApikeyhashes.contains(apikeyhash));

            accountNameTextView.setText(accountName);
            userDetailsTextView.setText(userDetails);

            // One listener instance serves every row; it finds its account through the checkbox
            // tag.
            view.setOnClickListener(mOnLoginAccountClicked);
        }

        private View.OnClickListener mOnLoginAccountClicked
                = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final CheckBox checkBox = (CheckBox) v.findViewById(R.id
                        .list_item_sign_out_checkbox);
                String apikeyhash = (String) checkBox.getTag();

                //Toggle
                checkBox.setChecked(!checkBox.isChecked());

                // The new checkbox state decides whether the hash joins or leaves the chosen set;
                // update() then refreshes "All", the footer button and the rows.
                if (checkBox.isChecked())
                {
                    mLogoutApikeyhashes.add(apikeyhash);
                }
                else
                {
                    mLogoutApikeyhashes.remove(apikeyhash);
                }

                update();
            }

        };
    }

    /**
     * The index constants below must match the column positions in PROJECTION; "_id" is there
     * because CursorAdapter requires it.
     */
    private interface AccountDetailsQuery
    {
        //Projection must have these
        String[] PROJECTION = new String[]
                {
                        "_id", //0
                        "apikeyhash", //1
                        "account_details_account_name", //2
                        "metadata_login_login_name", //3
                        "metadata_role" //4
                };

        int APIKEYHASH = 1;
        int ACCOUNT_NAME = 2;
        int LOGIN_NAME = 3;
        int ROLE = 4;
    }
}
