/*
 * Migrates an old Chimpadeedoo account and its saved subscriptions into the subscribe data store,
 * in the background. onHandleIntent runs in a fixed order. It checks connectivity, trades the
 * given apikey for an authorized one, saves the login data, then fetches metadata and account
 * details and inserts the login account. If any of these steps fails, it broadcasts a login error
 * and stops. It then finds the old list by its saved name, creates a migrated form for it, and
 * copies each old subscription on that list into a member row tied to the new form. Every outcome
 * is reported through a local broadcast.
 */
package com.meltetec.chimpadeedoo;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.meltetec.android.chimpbot2.controller.AuthWebService;
import com.meltetec.android.chimpbot2.controller.AuthWebServiceHelper;
import com.meltetec.android.chimpbot2.controller.ConnectionUtils;
import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.chimpbot2.model.AccountDetailsResponse;
import com.meltetec.android.chimpbot2.model.AuthorizedAppsRequest;
import com.meltetec.android.chimpbot2.model.AuthorizedAppsResponse;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.chimpbot2.model.HashUtils;
import com.meltetec.android.chimpbot2.model.LoginAccount;
import com.meltetec.android.chimpbot2.model.MetadataResponse;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebService;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebServiceHelper;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotOperationHelper;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.createform.Form;
import com.meltetec.android.subscribe.createform.FormHelper;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscribeOperationHelper;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.chimpadeedoo.data.ChimpadeedooProvider;
import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit.RetrofitError;

public class MigrationIntentService extends IntentService {
    /**
     * Serves as the log tag and as the worker thread name passed to IntentService.
     */
    private static final String TAG = LogUtils.makeLogTag(MigrationIntentService.class);

    /**
     * Key of the string extra that newIntent sets and getAuthorizedApikey reads.
     */
    private static final String EXTRA_APIKEY = "MigrationIntentService.Apikey";

    /**
     * Built in the constructor and used only to fetch the account metadata.
     */
    private AuthWebService mAuthWebService;
    /**
     * Assigned anew for each handled intent, after the login data has been saved.
     */
    private DataManager mDataManager;
    /**
     * Created in onCreate, because the service Context can't be used yet in the constructor.
     */
    private SharedPreferencesHelper mSharedPreferencesHelper;
    /**
     * Turns the merge field map, interest map and error into the JSON strings stored in each
     * member row.
     */
    private Gson mGson;

    // Projection and columns indices
    private interface ChimpadeedooSubscriptionsQuery {
        /**
         * The index constants below must match the order of these four columns.
         */
        String[] PROJECTION = new String[]{
                "subscription",
                "subscription_status",
                "created_at",
                "uploaded_at"
        };

        /**
         * The column at this index holds a whole Subscription serialized as JSON, which
         * SubscriptionWrapper parses.
         */
        int JSON = 0;
        int STATUS = 1;
        int CREATED_AT = 2;
        int UPLOADED_AT = 3;
    }

    /**
     * Columns of the old lists table, read by getChimpadeedooListId to turn a saved list name into
     * its id.
     */
    private interface ChimpadeedooListsQuery {
        String[] PROJECTION = new String[]{
                "list_id",
                "list_name"
        };
        int ID = 0;
        int NAME = 1;
    }

    private interface FormFieldQuery {
        String[] PROJECTION = new String[]{
                "form_field_id",
                "form_field_value_type"
        };
        /**
         * Limits the rows to the fields of a single form, whose id is bound as the only argument.
         */
        String SELECTION = "form_field_form_id=?";

        int ID = 0;
        int VALUE_TYPE = 1;
    }

    private interface InterestCategoryQuery {
        String[] PROJECTION = new String[]{
                "interest_category_id",
                "interest_category_title",
        };
        /**
         * Limits the rows to interest categories saved under one apikey hash.
         */
        String SELECTION = "apikeyhash=?";

        int ID = 0;
        int TITLE = 1;
    }

    private interface InterestQuery {
        String[] PROJECTION = new String[]{
                "interest_id",
                "interest_name",
        };
        /**
         * Limits the rows to interests saved under one apikey hash.
         */
        String SELECTION = "apikeyhash=?";

        int ID = 0;
        int NAME = 1;
    }

    /**
     *
     * @param context Context to create intent
     * @param apikey Apikey to migrate
     * @return New migration intent service intent
     */
    public static Intent newIntent(Context context, String apikey) {
        // The apikey travels as a string extra, so onHandleIntent reads it back through
        // getAuthorizedApikey.
        Intent intent = new Intent(context, MigrationIntentService.class);
        intent.putExtra(EXTRA_APIKEY, apikey);
        return intent;
    }

    public MigrationIntentService() {
        super(TAG);

        // If the process dies before onHandleIntent returns, the system delivers the intent again
        // and the migration starts over.
        setIntentRedelivery(true);

        // These need no Context, so they can be made here, before onCreate.
        mAuthWebService = AuthWebServiceHelper.createAuthWebService();
        mGson = new Gson();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSharedPreferencesHelper = new SharedPreferencesHelper(this);
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // When offline it broadcasts a network error, which differs from the login error, and
        // nothing is saved.
        if (!ConnectionUtils.isConnected(this)) {
            Log.e(TAG, "While migrating: Network error");
            Intent networkErrorIntent = SubscribeBroadcastHelper.newMigrationNetworkErrorIntent();
            LocalBroadcastManager.getInstance(this).sendBroadcast(networkErrorIntent);
            return;
        }

        // An empty result means the authorized-apps call failed.
        final String apikey = getAuthorizedApikey(intent);
        if (TextUtils.isEmpty(apikey)) {
            Answers.getInstance().logCustom(new CustomEvent("Migrated Account")
                    .putCustomAttribute("Success", Boolean.toString(false))
                    .putCustomAttribute("Error", "Authorized app request failed"));
            FiBa.log(this, "Migrated Account");
            Log.e(TAG, "While migrating: Error calling authorized apps endpoint");
            onLoginError();
            return;
        }

        // The apikey has the form token-datacenter. For example, "abc-us5" gives the token "abc"
        // at index 0 and the datacenter "us5" at index 1.
        final String[] apikeyParts = apikey.split("-");
        final String datacenter = apikeyParts[1];
        final String apikeyhash = HashUtils.hashApikey(apikey);

        // Saved before any network call that follows, so it stays stored even when a later step
        // fails and returns.
        mSharedPreferencesHelper.setLoginAccountData(apikeyhash, datacenter, apikey);

        mDataManager = new DataManager(this);

        // Create login account from metadata
        LoginAccount loginAccount;
        try {
            // Only the token part, without the datacenter, is sent as the bearer credential.
            MetadataResponse response = mAuthWebService.getMetadata("Bearer " + apikeyParts[0]);
            // The login account starts from the metadata; account details are added to it below.
            loginAccount = new LoginAccount(apikey, "YOUR_CLIENT_ID", response);
        } catch (RetrofitError e) {
            Answers.getInstance().logCustom(new CustomEvent("Migrated Account")
                    .putCustomAttribute("Success", Boolean.toString(false))
                    .putCustomAttribute("Error", "Fetch account metadata failed"));
            Log.e(TAG, "While migrating: Error fetching account metadata", e);
            onLoginError();
            return;
        }

        // Batch operations for the login account
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

        // Add account details to login account and add operation to batch operations
        try {
            // Account details are set on the login account before its insert operation is built,
            // so the row carries both.
            MailChimpWebService mailChimpWebService = MailChimpWebServiceHelper.createMailChimpWebService(datacenter, apikey);
            AccountDetailsResponse accountDetailsResponse = mailChimpWebService.getAccountDetails();
            loginAccount.setAccountDetailsResponse(accountDetailsResponse);

            ContentProviderOperation operation = ChimpBotOperationHelper.newInsertForLoginAccount(loginAccount);
            batchOperations.add(operation);
        } catch (RetrofitError e) {
            Answers.getInstance().logCustom(new CustomEvent("Migrated Account")
                    .putCustomAttribute("Success", Boolean.toString(false))
                    .putCustomAttribute("Error", "Fetch account details failed"));
            Log.e(TAG, "While migrating: Error fetching account details", e);
            onLoginError();
            return;
        }

        // Insert login account into db
        try {
            // The batch holds only the login account insert, applied under the ChimpBot authority.
            getContentResolver().applyBatch(ChimpBotContract.CONTENT_AUTHORITY, batchOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "While migrating: Error inserting login/accounts into db", e);
            onLoginError();
            return;
        }

        // Set only after the login account insert succeeds. Failures in the form and subscription
        // steps below do not clear it.
        mSharedPreferencesHelper.setMigrated(true);

        // Success is recorded here, before any form or subscription data has been copied.
        Answers.getInstance().logCustom(new CustomEvent("Migrated Account")
                .putCustomAttribute("Success", Boolean.toString(true))
                .putCustomAttribute("Error", "None"));

        // Create migrated form
        final String formId = FormHelper.generateFormId();
        // The old preferences give the list by name; getChimpadeedooListId turns that name into an
        // id.
        ChimpadeedooPreferences chimpadeedooPreferences = mSharedPreferencesHelper.getChimpadeedooPreferences();
        String chimpadeedooList = chimpadeedooPreferences.getLists();
        String listId = getChimpadeedooListId(chimpadeedooList);

        // With no matching list, the account alone counts as migrated and success is broadcast.
        if (TextUtils.isEmpty(listId)) {
            Log.i(TAG, "Chimpadeedoo list not found");
            onSuccess();
            return;
        }

        // An invalid list also ends with success, and no form is created.
        boolean isValidList = mDataManager.isListValid(listId);

        if (!isValidList) {
            Log.i(TAG, "List is not valid");
            onSuccess();
            return;
        }

        // Fetched under the new formId, because createFormFieldIdToValueTypeMap later reads the
        // form field table by that same id.
        mDataManager.fetchFormFields(listId, formId);

        Form form = FormHelper.migrateChimpadeedooForm(this, formId, listId, chimpadeedooPreferences);
        ArrayList<ContentProviderOperation> opers = new ArrayList<>();
        ContentProviderOperation operation = SubscribeOperationHelper.newInsertForForm(apikeyhash, form);
        opers.add(operation);

        // A failed form insert is only logged. Subscriptions are still copied under formId.
        try {
            getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, opers);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error creating migrated form", e);
        }

        // Get all old subscriptions
        Cursor cursor = getContentResolver().query(ChimpadeedooProvider.CONTENT_URI_SUBSCRIPTIONS,
                ChimpadeedooSubscriptionsQuery.PROJECTION, null, null, null);
        List<SubscriptionWrapper> subscriptionWrappers = new ArrayList<>();
        // moveToFirst returns false for an empty table, so no wrappers are built.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Create new wrapper object
                SubscriptionWrapper subscriptionWrapper = new SubscriptionWrapper(cursor);

                // Filter by selected list
                Subscription subscription = subscriptionWrapper.getSubscription();
                // Only subscriptions whose list id equals the chosen list are kept.
                if (subscription.listId.equals(listId)) {
                    subscriptionWrappers.add(subscriptionWrapper);
                }

                cursor.moveToNext();
            }
        }
        // The cursor is closed before the inserts; the wrappers already hold the parsed values.
        if (cursor != null) cursor.close();

        // Each kept subscription becomes one member row.
        for (SubscriptionWrapper subscriptionWrapper : subscriptionWrappers) {
            Subscription subscription = subscriptionWrapper.getSubscription();
            ChimpadeedooStatus oldChimpadeedooStatus = subscriptionWrapper.getStatus();
            Long createdAt = subscriptionWrapper.getCreatedAt();
            Long uploadedAt = subscriptionWrapper.getUploadedAt();

            // Value types are read from the form field table for the new form and passed to the
            // converter with the subscription to build the merge field map.
            Map<String, FormFieldValueType> formFieldIdToValueTypeMap =
                    createFormFieldIdToValueTypeMap(formId);
            Map<String, String> mergeFieldsMap = ChimpadeedooConverter.subscriptionToMergeFieldsMap(subscription,
                    formFieldIdToValueTypeMap);
            // These name-to-id maps let the converter match the old interest category and interest
            // names to ids saved under this account.
            Map<String, String> interestCategoryNameToIdMap = createInterestCategoryNameToIdMap(apikeyhash);
            Map<String, String> interestNameToIdMap = createInterestNameToIdMap(apikeyhash);
            Map<String, String> interestCategories = ChimpadeedooConverter
                    .subscriptionToInterestCategoriesMap(subscription, interestCategoryNameToIdMap, interestNameToIdMap);

            // For SUCCESS the error keeps no detail, but it is still serialized into the row.
            ErrorResponse error = new ErrorResponse();

            SubscriberStatus subscriberStatus;
            // PENDING becomes FAILED with the network error message. SUCCESS stays SUCCESS. Any
            // other status becomes FAILED with its stored error text.
            switch (oldChimpadeedooStatus) {
                case PENDING:
                    String networkError = getString(R.string.network_error_message);
                    error.setDetail(networkError);
                    subscriberStatus = SubscriberStatus.FAILED;
                    break;
                case SUCCESS:
                    subscriberStatus = SubscriberStatus.SUCCESS;
                    break;
                default:
                    // A null or empty stored error falls back to the generic unspecified-error
                    // message.
                    if (TextUtils.isEmpty(subscription.error)) {
                        String unexpectedError = getString(R.string.unspecified_error);
                        error.setDetail(unexpectedError);
                    } else {
                        error.setDetail(subscription.error);
                    }
                    subscriberStatus = SubscriberStatus.FAILED;
                    break;
            }

            // Insert subscriber with associated form id
            ContentValues values = new ContentValues();
            // Each migrated member gets a new random id; member_form_id links it to the form
            // created above.
            values.put("member_id", UUID.randomUUID().toString());
            values.put("member_form_id", formId);
            // Both timestamps are epoch values converted from the old date strings.
            values.put("member_submitted_timestamp", createdAt);
            values.put("member_subscribed_timestamp", uploadedAt);
            values.put("member_merge_fields_map", mGson.toJson(mergeFieldsMap));
            values.put("member_interest_categories_map", mGson.toJson(interestCategories));
            values.put("member_status", subscriberStatus.toString());
            values.put("member_error", mGson.toJson(error));

            // Rows are inserted one by one, outside a batch.
            getContentResolver().insert(SubscribeDataContract.MemberTable.CONTENT_URI, values);
        }

        // Success is broadcast after the last member insert.
        onSuccess();
    }

    /**
     * Posts the authorized-apps request with the original apikey's web service. It returns the
     * access token joined to the original datacenter, or "" if the call throws RetrofitError.
     */
    private String getAuthorizedApikey(Intent intent) {
        String apikey = intent.getStringExtra(EXTRA_APIKEY);
        String[] apikeyParts = apikey.split("-");
        // The datacenter comes from the original key and is reused in the returned key.
        String datacenter = apikeyParts[1];
        MailChimpWebService mailChimpWebService = MailChimpWebServiceHelper.createMailChimpWebService(datacenter, apikey);

        AuthorizedAppsRequest authorizedAppsRequest = new AuthorizedAppsRequest("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        String authorizedApikey;
        try {
            AuthorizedAppsResponse authorizedAppsResponse = mailChimpWebService.postAuthorizedApps(authorizedAppsRequest);
            // For example, the token "xyz" with the datacenter "us5" gives "xyz-us5", the same
            // token-datacenter shape that onHandleIntent splits.
            authorizedApikey = authorizedAppsResponse.getAccessToken() + "-" + datacenter;
        } catch (RetrofitError e) {
            Log.i(TAG, "Apikey is invalid");
            authorizedApikey = "";
        }
        return authorizedApikey;
    }

    /**
     * Scans every row of the old lists table and returns the id of the first row whose name
     * matches. It returns "" when no row matches or the cursor is null.
     */
    private String getChimpadeedooListId(String listName) {
        Cursor cursor = getContentResolver().query(ChimpadeedooProvider.CONTENT_URI_LISTS,
                ChimpadeedooListsQuery.PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String listId = cursor.getString(ChimpadeedooListsQuery.ID);
                String name = cursor.getString(ChimpadeedooListsQuery.NAME);
                // The match is an exact, case-sensitive string comparison, and the first matching
                // row wins.
                if (name.equals(listName)) {
                    // The cursor is closed here too, because this early return skips the close
                    // below.
                    cursor.close();
                    return listId;
                }

                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return "";
    }

    /**
     * Every failure from the apikey exchange through the login account insert ends here.
     */
    private void onLoginError() {
        Intent loginErrorIntent = SubscribeBroadcastHelper.newMigrationLoginErrorIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(loginErrorIntent);
    }

    /**
     * Also sent when there is no list to migrate or the list is invalid, not only after a full
     * copy.
     */
    private void onSuccess() {
        Intent completeIntent = SubscribeBroadcastHelper.newMigrationCompleteIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent);
    }

    /**
     * Create form field id to value type map from the form field table.
     */
    private Map<String, FormFieldValueType> createFormFieldIdToValueTypeMap(String formId) {
        // Each value type string is converted with FormFieldValueType.fromValue. If a form field
        // id appears twice, the later row wins.
        Map<String, FormFieldValueType> formFieldIdToValueTypeMap = new HashMap<>();
        String selection = FormFieldQuery.SELECTION;
        String[] selectionArgs = {formId};
        Cursor cursor = getContentResolver().query(SubscribeDataContract.FormFieldTable.CONTENT_URI,
                FormFieldQuery.PROJECTION, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String formFieldId = cursor.getString(FormFieldQuery.ID);
                String formFieldValueTypeValue = cursor.getString(FormFieldQuery.VALUE_TYPE);
                FormFieldValueType formFieldValueType = FormFieldValueType.fromValue(formFieldValueTypeValue);
                formFieldIdToValueTypeMap.put(formFieldId, formFieldValueType);

                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return formFieldIdToValueTypeMap;
    }

    /**
     * Create interest category name to id map from the interest category table.
     */
    private Map<String, String> createInterestCategoryNameToIdMap(String apikeyHash) {
        // Keyed by title. If two categories share a title, the last row read keeps its id.
        Map<String, String> interestCategoryNameToIdMap = new HashMap<>();
        String selection = InterestCategoryQuery.SELECTION;
        String[] selectionArgs = {apikeyHash};
        Cursor cursor = getContentResolver().query(SubscribeDataContract.InterestCategoryTable.CONTENT_URI,
                InterestCategoryQuery.PROJECTION, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String interestCategoryId = cursor.getString(InterestCategoryQuery.ID);
                String interestCategoryTitle = cursor.getString(InterestCategoryQuery.TITLE);
                interestCategoryNameToIdMap.put(interestCategoryTitle, interestCategoryId);

                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return interestCategoryNameToIdMap;
    }

    /**
     * Create interest name to id map from the interest table.
     */
    private Map<String, String> createInterestNameToIdMap(String apikeyHash) {
        // Keyed by interest name alone. If interests in different categories share a name, the
        // last row read wins.
        Map<String, String> interestNameToIdMap = new HashMap<>();
        String selection = InterestQuery.SELECTION;
        String[] selectionArgs = {apikeyHash};
        Cursor cursor = getContentResolver().query(SubscribeDataContract.InterestTable.CONTENT_URI,
                InterestQuery.PROJECTION, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String interestId = cursor.getString(InterestQuery.ID);
                String interestName = cursor.getString(InterestQuery.NAME);
                interestNameToIdMap.put(interestName, interestId);

                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return interestNameToIdMap;
    }

    /**
     * Reads the current row of the old subscriptions cursor and parses it at once, so the values
     * outlive the cursor after it moves on and closes.
     */
    private class SubscriptionWrapper {
        private Subscription mSubscription;
        private ChimpadeedooStatus mChimpadeedooStatus;
        private Long mCreatedAt;
        private Long mUploadedAt;

        /**
         * The cursor must sit on a valid row, with the column order given by
         * ChimpadeedooSubscriptionsQuery.
         */
        public SubscriptionWrapper(Cursor cursor) {
            String subscriptionJson = cursor.getString(ChimpadeedooSubscriptionsQuery.JSON);
            String subscriptionStatusValue = cursor.getString(ChimpadeedooSubscriptionsQuery.STATUS);
            String createdAtValue = cursor.getString(ChimpadeedooSubscriptionsQuery.CREATED_AT);
            String uploadedAtValue = cursor.getString(ChimpadeedooSubscriptionsQuery.UPLOADED_AT);

            mSubscription = Serializer.fromJson(subscriptionJson, Subscription.class);
            // The stored status string is mapped to the old enum that onHandleIntent switches on.
            mChimpadeedooStatus = ChimpadeedooStatus.fromValue(subscriptionStatusValue);
            // Dates are stored as strings in the old table and converted to epoch time here.
            mCreatedAt = FormatUtils.chimpadeedooDateToEpochTime(createdAtValue);
            mUploadedAt = FormatUtils.chimpadeedooDateToEpochTime(uploadedAtValue);
        }

        public Subscription getSubscription() {
            return mSubscription;
        }

        public ChimpadeedooStatus getStatus() {
            return mChimpadeedooStatus;
        }

        public Long getCreatedAt() {
            return mCreatedAt;
        }

        public Long getUploadedAt() {
            return mUploadedAt;
        }
    }
}
