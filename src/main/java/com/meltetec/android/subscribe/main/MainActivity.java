/*
 * Launcher screen that shows nothing until a sign-in broadcast arrives. onCreate starts a sign-in
 * check unless it is restoring a signed-in state. The local receiver then turns the result into
 * onSignedIn, onNotSignedIn, a new check, or the splash. Once signed in, the accounts loader fills
 * the drawer and picks an account through useAccount, which stores it as the login account and
 * restarts the forms loader with its apikeyhash. The forms cursor feeds parallel id lists to
 * FormsPagerAdapter, whose cards send rename, replicate and delete actions to onFormActionClick;
 * chosen names come back through onFormNameChosen.
 */
package com.meltetec.android.subscribe.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltetec.android.chimpbot2.controller.ChimpBotBroadcastHelper;
import com.meltetec.android.chimpbot2.controller.ServiceUtils;
import com.meltetec.android.chimpbot2.controller.SignInInitIntentService;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.controller.BaseActivity;
import com.meltetec.android.subscribe.createform.CreateFormActivity;
import com.meltetec.android.subscribe.init.SplashActivity;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.onboarding.TooltipsUtils;
import com.meltetec.android.subscribe.settings.SettingsActivity;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.chimpadeedoo.MigrationIntentService;
import com.meltetec.chimpadeedoo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher. It checks the sign-in first: a signed-out install goes to the splash, or first
 * migrates a legacy Chimpadeedoo account. Signed in, it keeps one login account current and pages
 * through the current account's forms, one preview card each. The drawer lists the accounts and
 * opens the settings.
 */
public class MainActivity extends BaseActivity
    implements FormNameDialogFragment.OnFormNameChosenListener,
               OnMainActionListener {
    /**
     * Array extra written by newIntent and read once in onCreate.
     */
    private static final String EXTRA_UNSYNCED_FORM_IDS = "MainActivity.UnsyncedFormIds";
    /**
     * Keys for the three fields that onSaveInstanceState writes and onCreate restores.
     */
    private static final String SAVED_SIGNED_IN = "MainActivity.SignedIn";
    private static final String SAVED_FORMS_APIKEYHASH = "MainActivity.FormsApikeyhash";
    private static final String SAVED_ACTION_FORM_ID = "MainActivity.ActionFormId";
    /**
     * Fragment tag of the form-name dialog.
     */
    private static final String DIALOG_FORM_NAME = "MainActivity.FormName";
    /**
     * Key passed to TooltipsUtils for the forms-list tooltips.
     */
    private static final String TOOLTIP_FORMS_LIST = "SharedPreferencesHelper.TooltipFormsList";

    /**
     * Positions of the actions in R.array.form_actions. The array and these values must keep the
     * same order.
     */
    private static final int FORM_ACTION_RENAME = 0;
    private static final int FORM_ACTION_REPLICATE = 1;
    private static final int FORM_ACTION_DELETE = 2;

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them.
     */
    private static final int LOADER_ACCOUNTS = 1;
    private static final int LOADER_FORMS = 2;

    /**
     * Gap between cards, converted to pixels in onCreate.
     */
    private static final float PAGE_MARGIN_DP = 24;

    private SharedPreferencesHelper mSharedPreferencesHelper;
    private DrawerLayout mDrawerLayout;
    private ListView mAccountsListView;
    private SimpleCursorAdapter mAccountsAdapter;
    private ToggleTouchViewPager mViewPager;
    private FormsPagerAdapter mFormsPagerAdapter;
    private View mProgressBar;

    /**
     * Forms with failed subscribers, when opened from the notification, else null.
     */
    private String[] mUnsyncedFormIds;
    /**
     * True only on a fresh launch with unsynced ids. It is cleared after the first forms load, so
     * later reloads never move the pager.
     */
    private boolean mShouldShowUnsyncedForm;
    /**
     * Saved across recreation; when true, onCreate skips the sign-in check and reattaches the
     * loaders.
     */
    private boolean mSignedIn;
    /**
     * True between onResume and onPause. onSignedIn shows the tooltips only while this is true,
     * and otherwise onResume shows them.
     */
    private boolean mResumed;
    /**
     * The account whose forms the forms loader queries.
     */
    private String mFormsApikeyhash;
    /**
     * The form that the open rename, replicate or delete action is for.
     */
    private String mActionFormId;
    /**
     * Parallel lists: index i of each holds the form id and list instance id at pager position i.
     * onFormsLoadFinished replaces them with new lists rather than editing them, so its equals
     * check compares the old and new snapshots.
     */
    private List<String> mFormIds = new ArrayList<>();
    private List<String> mListInstanceIds = new ArrayList<>();

    /**
     * unsyncedFormIds may be null; onCreate then reads a null array and treats it as no unsynced
     * forms.
     */
    public static Intent newIntent(Context context, String[] unsyncedFormIds) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_UNSYNCED_FORM_IDS, unsyncedFormIds);
        return intent;
    }

    /**
     * _id is needed by the cursor adapter. APIKEYHASH, APIKEY and DC are read by index in
     * useAccount, and NAME is the column shown in the drawer list.
     */
    private interface AccountsQuery {
        String[] PROJECTION = new String[] {
            "_id",
            "apikeyhash",
            "apikey",
            "metadata_dc",
            "account_details_account_name"
        };

        int APIKEYHASH = 1;
        int APIKEY = 2;
        int DC = 3;
        String NAME = "account_details_account_name";
    }

    private interface FormsQuery {
        String[] PROJECTION = new String[] {
            "form_id",
            "form_list_instance_id"
        };

        int FORM_ID = 0;
        int LIST_INSTANCE_ID = 1;

        /**
         * The single argument is mFormsApikeyhash, read when the forms loader is created.
         */
        String SELECTION = "apikeyhash=?";
        // Newest first, so a new form is the first card.
        String SORT_ORDER = "form_created_timestamp DESC";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSharedPreferencesHelper = new SharedPreferencesHelper(this);
        mUnsyncedFormIds = getIntent().getStringArrayExtra(EXTRA_UNSYNCED_FORM_IDS);
        // Only on a fresh launch; after recreation the pager keeps the position it had.
        mShouldShowUnsyncedForm = savedInstanceState == null && mUnsyncedFormIds != null;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(this));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawerlayout);
        mProgressBar = findViewById(R.id.activity_main_progressbar);

        mViewPager = (ToggleTouchViewPager) findViewById(R.id.activity_main_viewpager);
        // The pager blocks every touch until it is made touchable.
        mViewPager.setTouchable(true);
        mViewPager.setPageMargin((int) ViewUtils.dpToPx(this, PAGE_MARGIN_DP));
        mViewPager.setPageTransformer(false, new ShiftRightTransformer());
        mFormsPagerAdapter = new FormsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mFormsPagerAdapter);

        // Starts the create-form name dialog.
        findViewById(R.id.activity_main_create_form_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateForm();
            }
        });

        // Starts with no cursor; the accounts loader swaps one in. The activated item layout
        // together with single choice mode highlights the current account.
        mAccountsAdapter = new SimpleCursorAdapter(this,
                                                   android.R.layout.simple_list_item_activated_1,
                                                   null,
                                                   new String[] { AccountsQuery.NAME },
                                                   new int[] { android.R.id.text1 },
                                                   0);
        mAccountsListView = (ListView) findViewById(R.id.activity_main_accounts_listview);
        mAccountsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAccountsListView.setAdapter(mAccountsAdapter);
        mAccountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // useAccount positions the adapter's own cursor on the tapped row before reading
                // it.
                useAccount(mAccountsAdapter.getCursor(), position);
                mDrawerLayout.closeDrawers();
            }
        });

        findViewById(R.id.activity_main_settings_drawerperpetualview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // Sign-in and migration results arrive as local broadcasts, all handled by mLocalReceiver.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(ChimpBotBroadcastHelper.ACTION_SIGNED_IN);
        localFilter.addAction(ChimpBotBroadcastHelper.ACTION_NOT_SIGNED_IN);
        localFilter.addAction(ChimpBotBroadcastHelper.ACTION_SIGN_OUT);
        localFilter.addAction(SubscribeBroadcastHelper.ACTION_MIGRATION_COMPLETE);
        localFilter.addAction(SubscribeBroadcastHelper.ACTION_MIGRATION_NETWORK_ERROR);
        localFilter.addAction(SubscribeBroadcastHelper.ACTION_MIGRATION_LOGIN_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, localFilter);
        // Signing out of every account is broadcast globally.
        registerReceiver(mSignOutAllReceiver, new IntentFilter(ChimpBotBroadcastHelper.ACTION_SIGN_OUT_ALL));

        // Restored before the branch below decides whether the sign-in check is needed.
        if (savedInstanceState != null) {
            mSignedIn = savedInstanceState.getBoolean(SAVED_SIGNED_IN);
            mFormsApikeyhash = savedInstanceState.getString(SAVED_FORMS_APIKEYHASH);
            mActionFormId = savedInstanceState.getString(SAVED_ACTION_FORM_ID);
        }

        if (mSignedIn) {
            // Recreated: the loaders still hold their results, so no new check is needed.
            mProgressBar.setVisibility(View.GONE);
            getSupportLoaderManager().initLoader(LOADER_ACCOUNTS, null, mLoaderCallbacks);
            // The forms loader can only be reattached once an account was chosen, because its
            // query argument is mFormsApikeyhash.
            if (mFormsApikeyhash != null) {
                getSupportLoaderManager().initLoader(LOADER_FORMS, null, mLoaderCallbacks);
            }
        } else {
            // No loader is started on this path; onSignedIn starts them when the signed-in
            // broadcast arrives.
            startSignInCheck();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mActionFormId is saved so a restored form-name dialog still renames or replicates the
        // same form.
        outState.putBoolean(SAVED_SIGNED_IN, mSignedIn);
        outState.putString(SAVED_FORMS_APIKEYHASH, mFormsApikeyhash);
        outState.putString(SAVED_ACTION_FORM_ID, mActionFormId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mSignedIn) {
            showFormsListTooltips();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mSignOutAllReceiver);

        // The bitmap cache is dropped only when the activity is really finishing, not when it is
        // recreated.
        if (isFinishing()) {
            BitmapUtils.destroyCache();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onMainNavigationClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMainNavigationClick() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onCreateForm() {
        showFormNameDialog(R.string.create_form,
                           R.string.create_form_message,
                           getString(R.string.new_form_default_name),
                           CreateFormMode.NEW_FORM);
    }

    @Override
    public void onFormNameChosen(String formName, CreateFormMode createFormMode) {
        switch (createFormMode) {
            case NEW_FORM:
                // mFormIds.size() is the current number of forms, passed on to the create screen.
                startActivity(CreateFormActivity.newIntent(this, formName, mFormIds.size()));
                break;
            case REPLICATE_FORM:
                // Replicating passes the source form id that onFormActionClick stored.
                startActivity(CreateFormActivity.newIntent(this, formName, mActionFormId, mFormIds.size()));
                break;
            case RENAME_FORM:
                // The rename is written silently, so the card is renamed here.
                new DataManager(this).renameFormName(mActionFormId, formName);
                // Null when no card for this form is currently held by the fragment manager; the
                // stored rename still applies.
                PreviewFormFragment previewFormFragment = findPreviewFormFragment(mActionFormId);
                if (previewFormFragment != null) {
                    previewFormFragment.renameFormName(formName);
                }
                break;
        }
    }

    private void onFormActionClick(PreviewFormFragment previewFormFragment, int formActionIndex) {
        // Stored before any dialog opens, because the chosen name arrives later in
        // onFormNameChosen, which reads this field.
        mActionFormId = previewFormFragment.getFormId();
        String formName = previewFormFragment.getFormName();

        switch (formActionIndex) {
            case FORM_ACTION_RENAME:
                showFormNameDialog(R.string.rename_form,
                                   R.string.rename_form_message,
                                   formName,
                                   CreateFormMode.RENAME_FORM);
                break;
            case FORM_ACTION_REPLICATE:
                // The suggested name is a formatted string built from the existing form name.
                showFormNameDialog(R.string.replicate_form,
                                   R.string.replicate_form_message,
                                   getString(R.string.replicate_form_default_name, formName),
                                   CreateFormMode.REPLICATE_FORM);
                break;
            case FORM_ACTION_DELETE:
                // The delete confirmation receives the id directly instead of reading the field
                // later.
                showDeleteFormDialog(mActionFormId);
                break;
        }
    }

    private void showFormNameDialog(int titleResId, int messageResId, String defaultFormName, CreateFormMode createFormMode) {
        FormNameDialogFragment.newInstance(getString(titleResId),
                                           getString(messageResId),
                                           defaultFormName,
                                           createFormMode)
            .show(getSupportFragmentManager(), DIALOG_FORM_NAME);
    }

    /**
     * formId is captured as a final value, so the confirm button deletes this form even if
     * mActionFormId changes while the dialog is open.
     */
    private void showDeleteFormDialog(final String formId) {
        DialogTitleView dialogTitleView = new DialogTitleView(this);
        dialogTitleView.showSeparator(false);
        dialogTitleView.setTitle(R.string.delete_form);
        dialogTitleView.setMessage(R.string.delete_form_confirmation_message);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setCustomTitle(dialogTitleView)
            .setPositiveButton(R.string.ok_allcaps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteForm(formId);
                }
            })
            .setNegativeButton(R.string.cancel_allcaps, null)
            .create();
        ViewUtils.setupGenericDialogLayout(alertDialog);
        alertDialog.show();
        ViewUtils.setupAlertDialogNegativeButton(alertDialog);
    }

    /**
     * Deletes the form row and its subscribers, and drops its background from the cache. The
     * forms loader then removes the card.
     */
    private void deleteForm(String formId) {
        DataManager dataManager = new DataManager(this);
        // Both deletes run asynchronously, so the card may still be on screen while the cache is
        // updated below.
        dataManager.deleteFormAsync(formId);
        dataManager.deleteSubsAsync(formId);

        PreviewFormFragment previewFormFragment = findPreviewFormFragment(formId);
        if (previewFormFragment != null) {
            // The card's background bitmap is released before its cache entry is removed.
            previewFormFragment.nullBitmapInBackgroundContainer();
        }
        // onDestroy of a finished instance destroys the cache, so it is set up again here before
        // the entry is removed.
        BitmapUtils.initializeCache();
        BitmapUtils.updateCacheForDeletion(formId);
    }

    private PreviewFormFragment findPreviewFormFragment(String formId) {
        // Scans every fragment in the activity's manager and matches by form id; instanceof also
        // skips null entries, and the result is null when no card matches.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreviewFormFragment
                && TextUtils.equals(formId, ((PreviewFormFragment) fragment).getFormId())) {
                return (PreviewFormFragment) fragment;
            }
        }
        return null;
    }

    private void startSignInCheck() {
        // The outcome is expected on the local sign-in broadcasts registered in onCreate.
        startService(SignInInitIntentService.newIntent(this,
                                                       SplashActivity.REDIRECT_URI,
                                                       SplashActivity.CLIENT_ID,
                                                       SplashActivity.CLIENT_SECRET,
                                                       true));
    }

    private void onSignedIn() {
        mSignedIn = true;
        // The signed-in path hides the progress bar, which the migration path may have shown.
        mProgressBar.setVisibility(View.GONE);
        // The accounts loader picks the current account, which starts the forms loader.
        getSupportLoaderManager().restartLoader(LOADER_ACCOUNTS, null, mLoaderCallbacks);
        if (mResumed) {
            showFormsListTooltips();
        }
    }

    /**
     * A legacy install that is not migrated yet is migrated first; its result comes back through
     * the migration broadcasts. Any other install goes to the sign-in start.
     */
    private void onNotSignedIn() {
        mSignedIn = false;
        String legacyApikey = mSharedPreferencesHelper.getChimpadeedooPreferences().getApikey();
        // Migration needs a stored legacy key and an unfinished migration. An empty key, or a
        // migration already done, goes straight to the splash.
        if (!TextUtils.isEmpty(legacyApikey) && !mSharedPreferencesHelper.isMigrated()) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Avoids starting a second migration while one is already running, such as after
            // recreation.
            if (!ServiceUtils.isRunning(this, MigrationIntentService.class.getName())) {
                startService(MigrationIntentService.newIntent(this, legacyApikey));
            }
        } else {
            startSignIn();
        }
    }

    private void startSignIn() {
        // Clears the task, so that no screen of the signed-out account stays behind the splash.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Makes the account at the cursor position the current one. When it differs from the account
     * shown, its lists are refreshed and its forms loaded.
     */
    private void useAccount(Cursor cursor, int position) {
        // The caller passes a position inside the cursor, and the account values are read from
        // that row.
        cursor.moveToPosition(position);
        String apikeyhash = cursor.getString(AccountsQuery.APIKEYHASH);
        // The login account is written only when it differs, so a reload that keeps the same
        // account writes nothing.
        if (!apikeyhash.equals(mSharedPreferencesHelper.getApikeyhash())) {
            mSharedPreferencesHelper.setLoginAccountData(apikeyhash,
                                                         cursor.getString(AccountsQuery.DC),
                                                         cursor.getString(AccountsQuery.APIKEY));
        }
        // Checking the row highlights the account, whether the user tapped it or the loader chose
        // it.
        mAccountsListView.setItemChecked(position, true);

        // Forms reload only on a real account switch. A new accounts cursor that picks the account
        // already shown leaves the pager untouched.
        if (!apikeyhash.equals(mFormsApikeyhash)) {
            mFormsApikeyhash = apikeyhash;
            startService(RefreshListInstancesIntentService.newIntent(this));
            // restartLoader rather than initLoader, so a new query is built with the new
            // mFormsApikeyhash.
            getSupportLoaderManager().restartLoader(LOADER_FORMS, null, mLoaderCallbacks);
        }
    }

    private void showFormsListTooltips() {
        TooltipsUtils.showTooltipsAttempt(this, getSupportFragmentManager().beginTransaction(), TOOLTIP_FORMS_LIST);
    }

    private boolean isUnsynced(String formId) {
        // Linear search of the notification's ids; false when there are none.
        return mUnsyncedFormIds != null && Arrays.asList(mUnsyncedFormIds).contains(formId);
    }

    private void onFormsLoadFinished(Cursor data) {
        List<String> formIds = new ArrayList<>();
        List<String> listInstanceIds = new ArrayList<>();
        // A null or empty cursor yields empty lists, which removes every card on the next rebuild.
        if (data != null && data.moveToFirst()) {
            do {
                formIds.add(data.getString(FormsQuery.FORM_ID));
                listInstanceIds.add(data.getString(FormsQuery.LIST_INSTANCE_ID));
            } while (data.moveToNext());
        }

        // Design changes also wake this loader, so the cards are rebuilt only when the forms
        // themselves change.
        if (!formIds.equals(mFormIds) || !listInstanceIds.equals(mListInstanceIds)) {
            mFormIds = formIds;
            mListInstanceIds = listInstanceIds;
            // With getItemPosition returning POSITION_NONE, this recreates every card from the new
            // lists.
            mFormsPagerAdapter.notifyDataSetChanged();
        }

        // Opened from the notification: the first form with failed subscribers is shown.
        if (mShouldShowUnsyncedForm) {
            mShouldShowUnsyncedForm = false;
            // Example: with forms [a, b, c] and unsynced ids [c], the pager moves to position 2;
            // if no form matches, it stays where it is.
            for (int i = 0; i < mFormIds.size(); i++) {
                if (isUnsynced(mFormIds.get(i))) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_ACCOUNTS:
                    // Lists every login account, with no selection and no order.
                    return new CursorLoader(MainActivity.this,
                                            ChimpBotContract.LoginAccountTable.buildContentUri(),
                                            AccountsQuery.PROJECTION,
                                            null,
                                            null,
                                            null);
                case LOADER_FORMS:
                    return new CursorLoader(MainActivity.this,
                                            SubscribeDataContract.FormTable.CONTENT_URI,
                                            FormsQuery.PROJECTION,
                                            FormsQuery.SELECTION,
                                            new String[] { mFormsApikeyhash },
                                            FormsQuery.SORT_ORDER);
                default:
                    // Only the two loader ids above are ever requested.
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_ACCOUNTS:
                    // The adapter takes this cursor. The search below moves its position, and
                    // useAccount leaves it on the chosen row.
                    mAccountsAdapter.swapCursor(data);
                    // No rows means signed out; the sign-out broadcasts run the check again.
                    if (data != null && data.moveToFirst()) {
                        // The current account stays current while it is signed in. Otherwise
                        // the first account becomes current.
                        int position = 0;
                        // Example: with accounts x, y, z and stored account y, position becomes 1;
                        // with a stored account matching no row, position stays 0.
                        String currentApikeyhash = mSharedPreferencesHelper.getApikeyhash();
                        do {
                            if (data.getString(AccountsQuery.APIKEYHASH).equals(currentApikeyhash)) {
                                position = data.getPosition();
                                break;
                            }
                        } while (data.moveToNext());
                        useAccount(data, position);
                    }
                    break;
                case LOADER_FORMS:
                    onFormsLoadFinished(data);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == LOADER_ACCOUNTS) {
                // Detaches the cursor from the list when the accounts loader is reset.
                mAccountsAdapter.swapCursor(null);
            }
        }
    };

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ChimpBotBroadcastHelper.ACTION_SIGNED_IN:
                    onSignedIn();
                    break;
                case ChimpBotBroadcastHelper.ACTION_NOT_SIGNED_IN:
                    onNotSignedIn();
                    break;
                case ChimpBotBroadcastHelper.ACTION_SIGN_OUT:
                case SubscribeBroadcastHelper.ACTION_MIGRATION_COMPLETE:
                    // The current account may have changed; the check finds out.
                    startSignInCheck();
                    break;
                default:
                    // A migration that failed goes on to the sign-in start.
                    startSignIn();
                    break;
            }
        }
    };

    private BroadcastReceiver mSignOutAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handled the same way as a single sign-out in mLocalReceiver.
            startSignInCheck();
        }
    };

    /**
     * One preview card per form. Every card is rebuilt when the forms change, because cards do not
     * move between positions.
     */
    private class FormsPagerAdapter extends FragmentStatePagerAdapter {

        public FormsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position indexes the parallel lists of the latest forms snapshot.
            String formId = mFormIds.get(position);
            // The last argument flags forms that appear in the notification's unsynced list.
            return PreviewFormFragment.newInstance(formId,
                                                   mListInstanceIds.get(position),
                                                   false,
                                                   isUnsynced(formId));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also reached for cards restored by the fragment manager, which need their listener
            // again. Each listener knows its own card.
            final PreviewFormFragment previewFormFragment = (PreviewFormFragment) super.instantiateItem(container, position);
            // The listener captures this card object itself, so an action applies to the card that
            // was clicked, not to whatever later sits at that position.
            previewFormFragment.setOnFormActionClickListener(new PreviewFormFragment.OnFormActionClickListener() {
                @Override
                public void onFormActionClick(int formActionIndex) {
                    MainActivity.this.onFormActionClick(previewFormFragment, formActionIndex);
                }
            });
            return previewFormFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes each notifyDataSetChanged discard and
            // recreate all cards.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Zero forms gives an empty pager.
            return mFormIds.size();
        }
    }
}
