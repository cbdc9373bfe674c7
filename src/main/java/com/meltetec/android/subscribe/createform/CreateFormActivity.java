/*
 * Runs the create-form flow: it counts the user's list instances, shows an empty-state fragment or
 * the list chooser, records the list and form picked through ChooseListInstanceFragment, and
 * creates the form when ConfigureInterestsFragment reports the create click. A cursor loader reads
 * the total count for the current apikeyhash, and the result is posted through a Handler so the
 * fragment transaction runs in a later message rather than inside onLoadFinished. The picked
 * CreateFormData survives recreation, and Back from the configure step or Up deletes its form
 * fields. A local broadcast from the list-instance refresh service hides the progress overlay.
 */
package com.meltetec.android.subscribe.createform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.chimpbot2.controller.ServiceUtils;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.controller.BaseActivity;
import com.meltetec.android.subscribe.main.RefreshListInstancesIntentService;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.chimpadeedoo.R;

import java.io.Serializable;

public class CreateFormActivity extends BaseActivity implements ChooseListInstanceFragment.OnConfigureFormListener, ConfigureInterestsFragment.OnCreateFormClickListener {
    private static final int LOADER_LIST_TOTAL_ITEMS = 1;
    private static final String EXTRA_FORM_NAME = "CreateFormActivity.FormName";
    /**
     * Holds the id of the form to replicate; null when the three-argument newIntent is used.
     */
    private static final String EXTRA_SOURCE_FORM_ID = "CreateFormActivity.ReplicatedFormId";
    private static final String EXTRA_CURRENT_FORM_COUNT = "CreateFormActivity.CurrentFormCount";
    private static final String SAVED_CREATE_FORM_DATA = "CreateFormActivity.CreateFormData";
    private static final String TAG_EMPTY_LIST_INSTANCES = "CreateFormActivity.EmptyListInstances";
    private static final String TAG_CHOOSE_LIST_INSTANCE = "CreateFormActivity.ChooseListInstance";
    private String mApikeyhash;
    private TotalItemsHandler mTotalItemsHandler;
    private DataManager mDataManager;
    private ViewGroup mProgressContainer;
    /**
     * Set by onConfigureForm, null until then and cleared by deleteFormFields.
     */
    private CreateFormData mCreateFormData;
    private String mFormName;
    private String mSourceFormId;
    /**
     * -1 when the intent carries no count.
     */
    private int mCurrentFormCount;

    public static Intent newIntent(Context context, String formName, String sourceFormId, int currentFormCount) {
        Intent intent = new Intent(context, CreateFormActivity.class);
        intent.putExtra(EXTRA_FORM_NAME, formName);
        intent.putExtra(EXTRA_SOURCE_FORM_ID, sourceFormId);
        intent.putExtra(EXTRA_CURRENT_FORM_COUNT, currentFormCount);
        return intent;
    }

    public static Intent newIntent(Context context, String formName, int currentFormCount) {
        // Passing a null source form id makes isReplicatedForm false, so a default form is
        // created.
        return newIntent(context, formName, null, currentFormCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_form);

        mTotalItemsHandler = new TotalItemsHandler();
        mDataManager = new DataManager(this);
        mApikeyhash = mDataManager.getApikeyhash();
        Intent intent = getIntent();
        mFormName = intent.getStringExtra(EXTRA_FORM_NAME);
        mSourceFormId = intent.getStringExtra(EXTRA_SOURCE_FORM_ID);
        mCurrentFormCount = intent.getIntExtra(EXTRA_CURRENT_FORM_COUNT, -1);
        if (savedInstanceState != null) {
            // Restoring the picked list and form lets onCreateFormClicked work after recreation.
            mCreateFormData = (CreateFormData) savedInstanceState.getSerializable(SAVED_CREATE_FORM_DATA);
        }
        mProgressContainer = (ViewGroup) findViewById(R.id.activity_create_form_progress_container);
        // initLoader reuses an existing loader after recreation instead of querying again.
        getSupportLoaderManager().initLoader(LOADER_LIST_TOTAL_ITEMS, null, mListTotalItemsLoaderCallbacks);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshListInstancesCompleteReceiver,
                new IntentFilter(SubscribeBroadcastHelper.ACTION_REFRESH_LIST_INSTANCES_COMPLETE));

        // Progress is shown only if the list-instance refresh service is already running when the
        // activity is created, until the service announces its end.
        if(isRefreshListInstancesIntentServiceRunning()) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshListInstancesCompleteReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_CREATE_FORM_DATA, mCreateFormData);
    }

    @Override
    public void onBackPressed() {
        ChooseListInstanceFragment chooseListInstanceFragment = findChooseListInstanceFragment();
        if (chooseListInstanceFragment != null) {
            // True means a child page was popped; the abandoned form's fields are deleted and the
            // activity stays open, otherwise default Back handling runs.
            boolean result = chooseListInstanceFragment.popChildBackStack();

            if (result) {
                deleteFormFields();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up always discards the pending form's fields before navigating.
        deleteFormFields();

        return super.onSupportNavigateUp();
    }

    @Override
    public void onConfigureForm(String listInstanceId, String listName, String formId) {
        mCreateFormData = new CreateFormData(listInstanceId, listName, formId);
    }

    @Override
    public void onCreateFormClicked(boolean forceGroups) {
        // mCreateFormData is read without a null check, so onConfigureForm must have run or the
        // data must have been restored.
        String listInstanceId = mCreateFormData.getListInstanceId();
        String listName = mCreateFormData.getListName();
        String formId = mCreateFormData.getFormId();

        // A non-empty source id replicates that form; for example newIntent(context, name, 3)
        // passes null, so the default branch runs and the event is logged with Count 3.
        if (isReplicatedForm()) {
            mDataManager.createReplicateFormAsync(listInstanceId, listName, mSourceFormId, formId, mFormName);
            // forceGroups is only reported to analytics here; it is not passed to DataManager.
            Answers.getInstance().logCustom(new CustomEvent("Replicated Form")
                    .putCustomAttribute("Forced Groups", Boolean.toString(forceGroups))
                    .putCustomAttribute("Count", mCurrentFormCount));
        } else {
            mDataManager.createDefaultFormAsync(listInstanceId, listName, formId, mFormName);
            Answers.getInstance().logCustom(new CustomEvent("Created Form")
                    .putCustomAttribute("Forced Groups", Boolean.toString(forceGroups))
                    .putCustomAttribute("Count", mCurrentFormCount));
        }
        Toast.makeText(this, R.string.form_created_message, Toast.LENGTH_SHORT).show();
        // Finishing here does not call deleteFormFields, so the configured fields are kept.
        finish();
    }

    private boolean isReplicatedForm() {
        // TextUtils.isEmpty is true for both null and an empty string.
        return !TextUtils.isEmpty(mSourceFormId);
    }

    private boolean isRefreshListInstancesIntentServiceRunning(){
        return ServiceUtils.isRunning(this, RefreshListInstancesIntentService.class.getName());
    }

    private void deleteFormFields() {
        // The null check plus clearing the field means a second Back or Up deletes nothing more.
        if (mCreateFormData != null) {
            mDataManager.deleteFormFieldsAsync(mCreateFormData.getFormId());
            mCreateFormData = null;
        }
    }

    private void initEmptyListInstances() {
        EmptyListInstancesFragment emptyListInstancesFragment = findEmptyListInstancesFragment();
        // Adds the empty-state fragment only if it is absent, so repeated zero counts do not
        // replace it.
        if (emptyListInstancesFragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_create_form_content_container, EmptyListInstancesFragment.newInstance(), TAG_EMPTY_LIST_INSTANCES)
                    .commit();
        }
    }

    private void initChooseListInstance(int totalItems) {
        ChooseListInstanceFragment chooseListInstanceFragment = findChooseListInstanceFragment();
        // Replaces the chooser when absent or when its count differs; a chooser built with 3 gets
        // replaced when 4 arrives, while another 3 keeps it.
        if (chooseListInstanceFragment == null || chooseListInstanceFragment.getTotalItems() != totalItems) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_create_form_content_container, ChooseListInstanceFragment.newInstance(totalItems), TAG_CHOOSE_LIST_INSTANCE)
                    .commit();
        }
    }

    private EmptyListInstancesFragment findEmptyListInstancesFragment() {
        return (EmptyListInstancesFragment) getSupportFragmentManager().findFragmentByTag(TAG_EMPTY_LIST_INSTANCES);
    }

    private ChooseListInstanceFragment findChooseListInstanceFragment() {
        return (ChooseListInstanceFragment) getSupportFragmentManager().findFragmentByTag(TAG_CHOOSE_LIST_INSTANCE);
    }

    private class TotalItemsHandler extends Handler {
        private static final int TOTAL_ITEMS_MESSAGE = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TOTAL_ITEMS_MESSAGE:
                    int totalItems = msg.arg1;
                    // A zero count, including an empty cursor, leads to the empty state.
                    if (totalItems == 0) {
                        initEmptyListInstances();
                    } else {
                        initChooseListInstance(totalItems);
                    }
                    break;
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mListTotalItemsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = ListTotalItemsQuery.SELECTION;
            String[] selectionArgs = new String[]{mApikeyhash};
            return new CursorLoader(CreateFormActivity.this, SubscribeDataContract.ListTotalItemsTable.CONTENT_URI, null, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor sends nothing; an empty cursor sends 0.
            if (data != null) {
                int totalItems = 0;
                if (data.moveToFirst()) {
                    // Reads column index 2 of the row; with a null projection this depends on the
                    // table's column order.
                    totalItems = data.getInt(ListTotalItemsQuery.TOTAL_ITEMS);
                }
                // The count travels in arg1; arg2 is unused.
                Message message = mTotalItemsHandler.obtainMessage(TotalItemsHandler.TOTAL_ITEMS_MESSAGE, totalItems, 0);
                mTotalItemsHandler.sendMessage(message);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    private BroadcastReceiver mRefreshListInstancesCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the overlay whether or not onCreate showed it.
            mProgressContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Selection and column index shared by the total-items loader.
     */
    private interface ListTotalItemsQuery {
        String SELECTION = "apikeyhash=?";
        int TOTAL_ITEMS = 2;
    }

    /**
     * Serializable so it can be stored in the saved-state bundle; its fields are set only by the
     * constructor.
     */
    private static class CreateFormData implements Serializable {
        private String mListInstanceId;
        private String mListName;
        private String mFormId;

        public CreateFormData(String listInstanceId, String listName, String formId) {
            mListInstanceId = listInstanceId;
            mListName = listName;
            mFormId = formId;
        }

        public String getListInstanceId() {
            return mListInstanceId;
        }

        public String getListName() {
            return mListName;
        }

        public String getFormId() {
            return mFormId;
        }
    }
}
