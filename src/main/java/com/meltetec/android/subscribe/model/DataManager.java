/*
 * Keeps the app's local store of lists, forms, form fields and subscribers in step with the remote
 * list service, and runs the form designer's edits and the subscriber export and clear actions.
 * Calls that reach the service go through mMailChimpWebService, built once from the stored dc and
 * key, and their results are written through the content resolver under
 * SubscribeDataContract.CONTENT_AUTHORITY, mostly as ContentProviderOperation batches. A
 * subscriber is first stored locally as FAILED and is only switched to SUCCESS after the service
 * accepts it, so retry, export and clear all tell synced from unsynced rows by member_status. Most
 * public methods start a new Thread, and results reach the UI through content notifications or
 * LocalBroadcastManager intents rather than return values.
 */
package com.meltetec.android.subscribe.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.chimpbot2.model.Interest;
import com.meltetec.android.chimpbot2.model.InterestCategoriesResponse;
import com.meltetec.android.chimpbot2.model.InterestCategory;
import com.meltetec.android.chimpbot2.model.InterestsResponse;
import com.meltetec.android.chimpbot2.model.ListInstance;
import com.meltetec.android.chimpbot2.model.ListsResponse;
import com.meltetec.android.chimpbot2.model.MemberRequest;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.chimpbot2.model.MergeFieldsResponse;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebService;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.createform.Form;
import com.meltetec.android.subscribe.createform.FormHelper;
import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.OptInType;
import com.meltetec.android.subscribe.designer.formfieldsettings.FormFieldsSettingsActivity;
import com.meltetec.android.subscribe.form.FormFieldType;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.model.SubscribeDataContract.FormFieldTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.FormTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.InterestCategoryTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.MemberTable;
import com.meltetec.android.subscribe.utils.CryptoUtils;
import com.meltetec.chimpadeedoo.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit.RetrofitError;

import static com.meltetec.android.chimpbot2.controller.LogUtils.makeLogTag;
import static com.meltetec.android.chimpbot2.model.api.MailChimpWebServiceHelper.createMailChimpWebService;
import static com.meltetec.android.subscribe.SubscribeBroadcastHelper.newClearIntent;
import static com.meltetec.android.subscribe.SubscribeBroadcastHelper.newExportCompleteIntent;
import static com.meltetec.android.subscribe.SubscribeBroadcastHelper.newExportErrorIntent;
import static com.meltetec.android.subscribe.SubscribeBroadcastHelper.newRetryAddMemberCompleteIntent;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newDeleteForFormField;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newDeleteForInterest;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newDeleteForInterestCategory;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newDeleteForListInstances;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newDeleteForListTotalItems;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newDeleteForMergeField;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForForm;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForFormField;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForInterest;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForInterestCategory;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForListInstances;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForListTotalItems;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newInsertForMergeField;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newSilentUpdateConfigureFormField;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newUpdateResetConfiguredDefaultValues;
import static com.meltetec.android.subscribe.model.SubscribeOperationHelper.newUpdateResetConfiguredVisibility;
import static com.meltetec.android.subscribe.utils.FormatUtils.commaCombine;

/**
 * Each instance holds the application context, one Gson, one preferences helper and one web
 * service client, and shares them with every background thread it starts; the threads are not
 * joined, so the order in which two async calls reach the database is not fixed by this class.
 */
public class DataManager {

    /**
     * Key under which the email value sits in every merge field value map; addEmail gives the
     * synthetic email field this tag, and addMember and retryAddMemberImpl read the address back
     * with it.
     */
    public static final String MERGE_FIELD_TAG_EMAIL = "EMAIL";
    /**
     * JSON text of an empty list; cleanUpEmptyValues treats a value equal to it like an empty
     * string and drops that key.
     */
    public static final String EMPTY_LIST_VALUE = "[]";
    /**
     * Number of lists asked for in one request, both for the first page in refreshListInstances
     * and for each later page in fetchListInstancesAsync.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Count passed to getMergeFields with offset 0, so only this many merge fields of a list are
     * fetched in fetchFormFields.
     */
    private static final int MAX_MERGE_FIELDS = 30;
    /**
     * Used as the count both for interest categories of a list and for interests within each
     * category in fetchFormFields.
     */
    private static final int MAX_INTERESTS = 60;
    private static final String TAG = makeLogTag(DataManager.class);
    /**
     * Compared with the whole detail text of an HTTP error body; only an exact match makes
     * handleAddMemberErrorImpl log each listed error as its own event.
     */
    private static final String INVALID_MERGE_FIELDS_ERROR = "Your merge fields were invalid.";
    private Context mContext;
    private MailChimpWebService mMailChimpWebService;
    private Gson mGson;
    private SharedPreferencesHelper mSharedPreferencesHelper;

    /**
     * Takes the application context so the threads started later do not hold on to the caller's
     * context. The dc and key are read once here, so a web service client built with old
     * credentials stays in this instance even if the stored values change; a new DataManager picks
     * them up.
     */
    public DataManager(Context context) {
        mContext = context.getApplicationContext();
        mGson = new Gson();
        mSharedPreferencesHelper = new SharedPreferencesHelper(mContext);
        String dc = mSharedPreferencesHelper.getDc();
        String apikey = mSharedPreferencesHelper.getApikey();
        mMailChimpWebService = createMailChimpWebService(dc, apikey);
    }

    public String getApikeyhash() {
        return mSharedPreferencesHelper.getApikeyhash();
    }

    public String getDc() {
        return mSharedPreferencesHelper.getDc();
    }

    /**
     * Runs refreshListInstances on a new thread and returns at once; the outcome reaches observers
     * only through the content changes on the list tables.
     */
    public void refreshListInstancesAsync() {
        new Thread() {
            @Override
            public void run() {
                refreshListInstances();
            }
        }.start();
    }

    /**
     * Fetches the first page of lists and replaces every stored list row and the stored total for
     * the current key hash in one applyBatch call. The two delete operations are placed before the
     * inserts so the result holds exactly this page; later pages are added on top by
     * fetchListInstancesAsync. On a service error nothing is written and only change notifications
     * go out.
     */
    public void refreshListInstances() {
        String apikeyhash = mSharedPreferencesHelper.getApikeyhash();
        ListsResponse listsResponse;
        try {
            listsResponse = mMailChimpWebService.getLists(0, PAGE_SIZE);
        } catch (RetrofitError e) {
            // Nothing changes, but the list screens that wait for this refresh are woken.
            mContext.getContentResolver().notifyChange(SubscribeDataContract.ListInstanceTable.CONTENT_URI, null);
            mContext.getContentResolver().notifyChange(SubscribeDataContract.ListTotalItemsTable.CONTENT_URI, null);
            return;
        }
        // The total count saved beside the rows lets readers compare it with how many rows are
        // stored; with 120 lists and PAGE_SIZE 50, one refresh stores 50 rows and a total of 120.
        List<ListInstance> listInstances = listsResponse.getListInstances();
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(newDeleteForListInstances(apikeyhash));
        batch.add(newDeleteForListTotalItems(apikeyhash));
        batch.add(newInsertForListTotalItems(apikeyhash, listsResponse.getTotalItems()));
        for (ListInstance listInstance : listInstances) {
            batch.add(newInsertForListInstances(apikeyhash, listInstance));
        }
        // A provider failure is only logged, so the caller cannot tell an empty result from a
        // failed write.
        try {
            mContext.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error inserting list instances into db", e);
        }
    }

    /**
     * Appends one more page of lists starting at offset, without deleting anything, so it only
     * makes sense after refreshListInstances has set up the first page; with PAGE_SIZE 50, offset
     * 50 fetches lists 51 to 100. A service error ends the thread with no write and no
     * notification.
     */
    public void fetchListInstancesAsync(final int offset) {
        new Thread() {
            @Override
            public void run() {
                String apikeyhash = mSharedPreferencesHelper.getApikeyhash();
                ListsResponse listsResponse;
                try {
                    listsResponse = mMailChimpWebService.getLists(offset, PAGE_SIZE);
                } catch (RetrofitError e) {
                    return;
                }
                List<ListInstance> listInstances = listsResponse.getListInstances();
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                for (ListInstance listInstance : listInstances) {
                    batch.add(newInsertForListInstances(apikeyhash, listInstance));
                }
                try {
                    mContext.getContentResolver()
                            .applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error inserting list instances into db", e);
                }
            }
        }.start();
    }

    /**
     * Runs fetchFormFields on a new thread; see that method for what is replaced.
     */
    public void fetchFormFieldsAsync(final String listInstanceId, final String formId) {
        new Thread() {
            @Override
            public void run() {
                fetchFormFields(listInstanceId, formId);
            }
        }.start();
    }

    /**
     * Uses the single-list request as a probe: any RetrofitError, whether an HTTP error for an
     * unknown id or a network failure while offline, gives false, so false does not prove the list
     * is gone.
     */
    public boolean isListValid(final String listInstanceId) {
        boolean result = false;
        try {
            mMailChimpWebService.getList(listInstanceId);
            result = true;
        } catch (RetrofitError e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Rebuilds the stored merge fields, interest categories and interests of one list, and the
     * form fields of one form, from the service. It makes two requests plus one interest request
     * per category, for example four requests for a list with two categories, and all of them
     * happen before any write. Merge fields become form fields first, then categories, and display
     * orders are numbered across both groups.
     */
    public void fetchFormFields(final String listInstanceId, final String formId) {
        String apikeyhash = mSharedPreferencesHelper.getApikeyhash();
        List<MergeField> mergeFields;
        List<InterestCategory> interestCategories;
        List<Interest> allInterests = new ArrayList<Interest>();
        Map<InterestCategory, List<Interest>> interestsMap = new HashMap<InterestCategory, List<Interest>>();
        // Every request sits in one try, so a failure on any of them returns before the batch is
        // built and the stored rows stay as they were.
        try {
            MergeFieldsResponse mergeFieldsResponse = mMailChimpWebService
                    .getMergeFields(listInstanceId, 0, MAX_MERGE_FIELDS);
            InterestCategoriesResponse interestCategoryResponse = mMailChimpWebService
                    .getInterestCategories(listInstanceId, 0, MAX_INTERESTS);
            interestCategories = interestCategoryResponse.getInterestCategories();
            // Each category's interests go both into the flat list, for the interest table, and
            // into the map, so the form field row built for the category gets its own choices.
            for (InterestCategory interestCategory : interestCategories) {
                InterestsResponse interestsResponse = mMailChimpWebService
                        .getInterests(listInstanceId, interestCategory.getId(), 0, MAX_INTERESTS);
                List<Interest> interests = interestsResponse.getInterests();
                allInterests.addAll(interests);
                interestsMap.put(interestCategory, interests);
            }

            mergeFields = mergeFieldsResponse.getMergeFields();
        } catch (RetrofitError e) {
            return;
        }
        // The email field is added after the fetch and before sorting, because the service's merge
        // field list does not hold it here and it must take part in the display order numbering.
        addEmail(listInstanceId, mergeFields);
        // Collections.sort is stable, so the email field inserted at index 0 with display order 1
        // stays ahead of any fetched field that also has order 1.
        Collections.sort(mergeFields, new Comparator<MergeField>() {
            @Override
            public int compare(MergeField lhs, MergeField rhs) {
                return lhs.getDisplayOrder() - rhs.getDisplayOrder();
            }
        });
        Collections.sort(interestCategories, new Comparator<InterestCategory>() {
            @Override
            public int compare(InterestCategory lhs, InterestCategory rhs) {
                return lhs.getDisplayOrder() - rhs.getDisplayOrder();
            }
        });
        // The four deletes come first in the same batch so the inserts that follow replace, rather
        // than add to, the rows of this list and form.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(newDeleteForMergeField(apikeyhash, listInstanceId));
        batch.add(newDeleteForInterestCategory(apikeyhash, listInstanceId));
        batch.add(newDeleteForInterest(apikeyhash, listInstanceId));
        batch.add(newDeleteForFormField(formId));
        // A running counter gives the form fields consecutive orders across both groups: an email
        // field, two merge fields and one category get orders 0, 1, 2 and 3, whatever display
        // orders the service reported.
        int displayOrder = 0;
        for (MergeField mergeField : mergeFields) {
            batch.add(newInsertForMergeField(apikeyhash, mergeField));
            batch.add(newInsertForFormField(formId, mergeField, displayOrder));
            displayOrder++;
        }
        for (InterestCategory interestCategory : interestCategories) {
            batch.add(newInsertForInterestCategory(apikeyhash, interestCategory));
            // interestsMap is read with the same InterestCategory instances that were put in it
            // while fetching, so every category finds its own interests.
            batch.add(newInsertForFormField(formId, interestCategory, interestsMap.get(interestCategory), displayOrder));
            displayOrder++;
        }
        // Interests are inserted after all categories, in the order the categories were fetched,
        // not in the sorted order.
        for (Interest interest : allInterests) {
            batch.add(newInsertForInterest(apikeyhash, interest));
        }
        try {
            mContext.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error inserting form fields into db", e);
        }
    }

    /**
     * Deletes every form field row of the form in a single-operation batch; the list's merge
     * field, category and interest rows are not touched.
     */
    public void deleteFormFieldsAsync(final String formId) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                batch.add(newDeleteForFormField(formId));
                try {
                    mContext.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error deleting form fields from db", e);
                }
            }
        }.start();
    }

    /**
     * Each map entry pairs a form field id with a JSON list of chosen values, for example
     * "[\"a\",\"b\"]". The JSON is parsed only to check that the list has at least one item; the
     * original string, not a re-serialised one, is what gets written.
     */
    public void configureFormAsync(final String formId, final Map<String, String> interestsValuesMap) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                Type valueInterestsType = new TypeToken<List<String>>() {
                }.getType();
                for (Map.Entry<String, String> entry : interestsValuesMap.entrySet()) {
                    String id = entry.getKey();
                    String value = entry.getValue();
                    List<String> values = mGson.fromJson(value, valueInterestsType);
                    // An empty list leaves the field's stored value as it was rather than clearing
                    // it.
                    if (values.size() > 0) {
                        batch.add(newSilentUpdateConfigureFormField(formId, id, value));
                    }
                }
                try {
                    mContext.getContentResolver()
                            .applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error updating form field value", e);
                }
            }
        }.start();
    }

    /**
     * Builds one batch that first resets the configured default values of the form, then sets each
     * interest category form field's visibility from the list's stored category types.
     */
    public void resetConfiguredFormFieldsAsync(final String listInstanceId, final String formId) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                // The default value reset is added before the query so it runs even when the list
                // has no stored categories.
                batch.add(newUpdateResetConfiguredDefaultValues(formId));

                String[] selectionArgs = { listInstanceId };
                Cursor c = mContext.getContentResolver()
                        .query(InterestCategoryTable.CONTENT_URI,
                                InterestCategoryVisibilityQuery.PROJECTION,
                                InterestCategoryVisibilityQuery.SELECTION, selectionArgs, null);
                // The loop runs getCount times from the first row, calling moveToNext at the end
                // of each pass, so every category row of the list is read exactly once.
                if ((c != null) && (c.moveToFirst())) {
                    for (int i = 0; i < c.getCount(); i++) {
                        String id = c.getString(InterestCategoryVisibilityQuery.INTEREST_CATEGORY_ID);
                        String typeValue = c.getString(InterestCategoryVisibilityQuery.INTEREST_CATEGORY_TYPE);
                        InterestCategory.Type type = InterestCategory.Type.fromServerValue(typeValue);
                        // A category whose server type is HIDDEN starts hidden (0); every other
                        // type starts visible (1).
                        int visibility = (type == InterestCategory.Type.HIDDEN) ? 0 : 1;
                        batch.add(newUpdateResetConfiguredVisibility(formId, id, visibility));
                        c.moveToNext();
                    }
                }
                if (c != null) {
                    c.close();
                }

                try {
                    mContext.getContentResolver()
                            .applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error resetting interest category form fields", e);
                }
            }
        }.start();
    }

    /**
     * Builds the default form for the list through FormHelper and inserts it as one row under the
     * current key hash; form fields are not created here.
     */
    public void createDefaultFormAsync(final String listInstanceId, final String listName,
                                       final String formId, final String formName) {
        new Thread() {
            @Override
            public void run() {
                String apikeyhash = mSharedPreferencesHelper.getApikeyhash();
                Form form = FormHelper
                        .createDefaultForm(mContext, listInstanceId, listName, formId, formName);
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                batch.add(newInsertForForm(apikeyhash, form));
                try {
                    mContext.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error creating form", e);
                }
            }
        }.start();
    }

    /**
     * Creates a new default form, then copies the design columns of the source form onto it. The
     * insert is applied before the source is read, so the later update has a row to match. If the
     * source form is not found, the new form keeps every default value.
     */
    public void createReplicateFormAsync(final String listInstanceId, final String listName,
                                         final String sourceFormId, final String formId, final String formName) {
        new Thread() {
            @Override
            public void run() {
                // Create form
                String apikeyhash = mSharedPreferencesHelper.getApikeyhash();
                Form form = FormHelper
                        .createDefaultForm(mContext, listInstanceId, listName, formId, formName);
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                batch.add(newInsertForForm(apikeyhash, form));
                try {
                    mContext.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error creating form", e);
                }

                // Replicate
                String[] selectionArgs = { sourceFormId };
                // FormQuery reads only design columns; columns outside its projection, such as the
                // form name and opt-in type, keep the values the default form was given.
                Cursor c = mContext.getContentResolver()
                        .query(FormTable.CONTENT_URI, FormQuery.PROJECTION, FormQuery.SELECTION,
                                selectionArgs, null);
                if ((c != null) && (c.moveToFirst())) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("form_landscape_alignment", c.getString(FormQuery.LANDSCAPE_ALIGNMENT));
                    contentValues.put("form_logo_path", c.getString(FormQuery.LOGO_PATH));
                    contentValues.put("form_logo_visibility", c.getInt(FormQuery.LOGO_VISIBILITY));
                    contentValues.put("form_title_text", c.getString(FormQuery.TITLE_TEXT));
                    contentValues.put("form_title_text_font", c.getString(FormQuery.TITLE_TEXT_FONT));
                    contentValues.put("form_title_text_color", c.getInt(FormQuery.TITLE_TEXT_COLOR));
                    contentValues.put("form_message_text", c.getString(FormQuery.MESSAGE_TEXT));
                    contentValues.put("form_message_text_font", c.getString(FormQuery.MESSAGE_TEXT_FONT));
                    contentValues.put("form_message_text_color", c.getInt(FormQuery.MESSAGE_TEXT_COLOR));
                    contentValues.put("form_background_color", c.getInt(FormQuery.BACKGROUND_COLOR));
                    contentValues.put("form_original_background_file_path", c.getString(FormQuery.ORIGINAL_BACKGROUND_FILE_PATH));
                    contentValues.put("form_background_alpha", c.getInt(FormQuery.BACKGROUND_ALPHA));
                    contentValues.put("form_background_blur", c.getInt(FormQuery.BACKGROUND_BLUR));
                    contentValues.put("form_button_text", c.getString(FormQuery.BUTTON_TEXT));
                    contentValues.put("form_button_text_font", c.getString(FormQuery.BUTTON_TEXT_FONT));
                    contentValues.put("form_button_text_color", c.getInt(FormQuery.BUTTON_TEXT_COLOR));
                    contentValues.put("form_button_background_color", c.getInt(FormQuery.BUTTON_BACKGROUND_COLOR));
                    // The creation time is set to now rather than copied, so the copy is dated
                    // when it is made, not when its source was.
                    contentValues.put("form_created_timestamp", System.currentTimeMillis());
                    String[] updateSelectionArgs = { formId };
                    // The update is addressed to FormTable.CONTENT_URI, not the silent URI that
                    // updateFormSilent uses.
                    mContext.getContentResolver()
                            .update(FormTable.CONTENT_URI, contentValues,
                                    "form_id=?", updateSelectionArgs);
                }
                if (c != null) {
                    c.close();
                }
            }
        }.start();
    }

    /**
     * Writes the design values of a fresh default form over an existing form row. Title, message
     * and button texts, the name and the opt-in type are not in the values set, so they keep what
     * the user entered.
     */
    public void resetFormAsync(final String formId) {
        new Thread() {
            @Override
            public void run() {
                Form form = FormHelper.createDefaultForm(mContext, formId);

                ContentValues contentValues = new ContentValues();
                // Alignment is stored by its toString form and logo visibility by getValue,
                // matching how setLandscapeAlignment and setLogoVisibility store them.
                contentValues.put("form_landscape_alignment", form.getLandscapeAlignment().toString());
                contentValues.put("form_logo_path", form.getLogoPath());
                contentValues.put("form_logo_visibility", form.getLogoVisibility().getValue());
                contentValues.put("form_title_text_font", form.getTitleTextFont());
                contentValues.put("form_title_text_color", form.getTitleTextColor());
                contentValues.put("form_message_text_font", form.getMessageTextFont());
                contentValues.put("form_message_text_color", form.getMessageTextColor());
                contentValues.put("form_background_color", form.getBackgroundColor());
                contentValues.put("form_original_background_file_path", form.getOriginalBackgroundFilePath());
                contentValues.put("form_background_alpha", form.getBackgroundAlpha());
                contentValues.put("form_background_blur", form.getBackgroundBlur());
                contentValues.put("form_button_text_font", form.getButtonTextFont());
                contentValues.put("form_button_text_color", form.getButtonTextColor());
                contentValues.put("form_button_background_color", form.getButtonBackgroundColor());
                String[] updateSelectionArgs = { formId };
                mContext.getContentResolver()
                        .update(FormTable.CONTENT_URI, contentValues,
                                "form_id=?", updateSelectionArgs);
            }
        }.start();
    }

    /**
     * Removes only the form row; the form's fields and members are removed separately, through
     * deleteFormFieldsAsync and deleteSubsAsync.
     */
    public void deleteFormAsync(final String formId) {
        new Thread() {
            @Override
            public void run() {
                String selection = "form_id=?";
                String[] selectionArgs = { formId };
                mContext.getContentResolver()
                        .delete(FormTable.CONTENT_URI, selection, selectionArgs);
            }
        }.start();
    }

    /**
     * Deletes every stored member of the form, synced or not, with no broadcast and no count;
     * clearAll does the same delete but also reports the count.
     */
    public void deleteSubsAsync(final String formId) {
        new Thread() {
            @Override
            public void run() {
                String selection = "member_form_id=?";
                String[] selectionArgs = { formId };
                mContext.getContentResolver()
                        .delete(MemberTable.CONTENT_URI, selection, selectionArgs);
            }
        }.start();
    }

    /**
     * The new name goes through updateFormSilent, as do the title, message and button text setters
     * further down.
     */
    public void renameFormName(final String formId, final String formName) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_name", formName);
                updateFormSilent(formId, contentValues);
            }
        }.start();
    }

    /**
     * The colour, font, logo and alignment setters go through updateForm and
     * FormTable.CONTENT_URI, unlike the text setters that use the silent path.
     */
    public void setFormTitleTextColor(final String formId, final int color) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_title_text_color", color);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setFormMessageTextColor(final String formId, final int color) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_message_text_color", color);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setFormButtonTextColor(final String formId, final int color) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_button_text_color", color);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setFormButtonBackgroundColor(final String formId, final int color) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_button_background_color", color);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setFormBackgroundColor(final String formId, final int color) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_background_color", color);
                updateFormSilent(formId, contentValues);
            }
        }.run();
    }

    /**
     * Fonts are stored as the given string as it is; nothing here checks that the font exists.
     */
    public void setFormTitleFont(final String formId, final String font) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_title_text_font", font);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setFormMessageFont(final String formId, final String font) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_message_text_font", font);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setFormButtonFont(final String formId, final String font) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_button_text_font", font);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    /**
     * Writes through updateFormSilent on a new thread; the same holds for setButtonTextSilent and
     * setMessageTextSilent.
     */
    public void setTitleTextSilent(final String formId, final String titleText) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_title_text", titleText);
                updateFormSilent(formId, contentValues);
            }
        }.start();
    }

    public void setButtonTextSilent(final String formId, final String buttonText) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_button_text", buttonText);
                updateFormSilent(formId, contentValues);
            }
        }.start();
    }

    public void setMessageTextSilent(final String formId, final String messageText) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_message_text", messageText);
                updateFormSilent(formId, contentValues);
            }
        }.start();
    }

    /**
     * Stored as landscapeAlignment.toString(), the same form resetFormAsync writes from the
     * default form.
     */
    public void setLandscapeAlignment(final String formId, final LandscapeAlignment landscapeAlignment) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_landscape_alignment", landscapeAlignment.toString());
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setLogoVisibility(final String formId, final LogoVisibility logoVisibility) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_logo_visibility", logoVisibility.getValue());
                updateForm(formId, contentValues);
            }
        }.start();
    }

    public void setLogoImage(final String formId, final String filePath) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_logo_path", filePath);
                updateForm(formId, contentValues);
            }
        }.start();
    }

    /**
     * The logo path is set to an empty string instead of null, the same way
     * deleteFormOriginalBackgroundImage clears the background path.
     */
    public void deleteLogoImage(final String formId) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_logo_path", "");
                updateForm(formId, contentValues);
            }
        }.start();
    }

    /**
     * Records one subscriber for a form and sends it to the service on a new thread. The member
     * row is inserted as FAILED with an empty error before the request, and only a successful PUT
     * switches it to SUCCESS. A failed request, or a thread that never gets that far, leaves the
     * row FAILED, where retry, export of unsynced members and clearUnsynced find it.
     */
    public void addMember(final String formId, final String listInstanceId,
                          final Map<String, String> mergeFieldsValuesMap, final Map<String, String> interestsValuesMap) {
        new Thread() {
            @Override
            public void run() {
                // Both maps are copied inside the thread, so cleanUpEmptyValues does not change
                // the caller's maps.
                Map<String, String> localInterestsValuesMap = new HashMap<String, String>(interestsValuesMap);
                Map<String, String> localMergeFieldsValuesMap = new HashMap<String, String>(mergeFieldsValuesMap);
                cleanUpEmptyValues(localInterestsValuesMap);
                cleanUpEmptyValues(localMergeFieldsValuesMap);
                // prepareMergeFields reads the form's field types from the database, so the form
                // fields must already be stored for typed values to be converted.
                Map<String, Object> preparedMergeFieldsValuesMap = prepareMergeFields(formId, localMergeFieldsValuesMap);
                // A random UUID is the local key of the row and is the only handle the update
                // after the request and handleAddMemberError use to find it.
                String memberId = UUID.randomUUID().toString();
                String mergeFieldsValuesMapValue = mGson.toJson(localMergeFieldsValuesMap);
                String interestsValuesMapValue = mGson.toJson(localInterestsValuesMap);

                ContentValues insertContentValues = new ContentValues();
                insertContentValues.put("member_id", memberId);
                insertContentValues.put("member_form_id", formId);
                insertContentValues.put("member_submitted_timestamp", System.currentTimeMillis());
                insertContentValues.put("member_merge_fields_map", mergeFieldsValuesMapValue);
                insertContentValues.put("member_interest_categories_map", interestsValuesMapValue);
                // The status is FAILED from the start, so a row whose request never finishes still
                // counts as unsynced.
                insertContentValues.put("member_status", SubscriberStatus.FAILED.toString());
                insertContentValues.put("member_error", mGson.toJson(new ErrorResponse()));
                mContext.getContentResolver()
                        .insert(MemberTable.CONTENT_URI, insertContentValues);

                MemberRequest memberRequest = new MemberRequest();
                // May be null if the map has no EMAIL key; the value is used both in the request
                // body and, hashed, as the member path.
                String email = localMergeFieldsValuesMap.get(MERGE_FIELD_TAG_EMAIL);
                OptInType optInType = fetchOptInType(formId);
                Map<String, Boolean> extractedInterestsMap = createExtractedInterestsMap(localInterestsValuesMap);
                String statusServerValue;
                // SINGLE opt-in subscribes the member directly; DOUBLE and any other value fall to
                // the pending status.
                switch (optInType) {
                    case SINGLE:
                        statusServerValue = MemberRequest.Status.SUBSCRIBED.getServerValue();
                        break;
                    default:
                        // Intentional fall-through
                    case DOUBLE:
                        statusServerValue = MemberRequest.Status.PENDING.getServerValue();
                        break;
                }
                memberRequest.setEmailAddress(email);
                memberRequest.setStatusIfNew(statusServerValue);
                memberRequest.setMergeFields(preparedMergeFieldsValuesMap);
                memberRequest.setInterests(extractedInterestsMap);

                try {
                    // The member is addressed by the MD5 of the email, and the request is a PUT,
                    // so sending the same address again targets the same remote member.
                    mMailChimpWebService.putMember(listInstanceId,
                            CryptoUtils.generateMD5(email), memberRequest);
                    String selection = "member_id=?";
                    String[] selectionArgs = { memberId };
                    // The error column is reset to the JSON of an empty ErrorResponse, the same
                    // value the row started with.
                    ContentValues successContentValues = new ContentValues();
                    successContentValues.put("member_subscribed_timestamp", System.currentTimeMillis());
                    successContentValues.put("member_status", SubscriberStatus.SUCCESS.toString());
                    successContentValues.put("member_error", mGson.toJson(new ErrorResponse()));
                    mContext.getContentResolver()
                            .update(MemberTable.CONTENT_URI, successContentValues,
                                    selection, selectionArgs);
                    Answers.getInstance().logCustom(new CustomEvent("Subscribe Recorded")
                            .putCustomAttribute("Success",
                                    Boolean.toString(true))
                            .putCustomAttribute("Error", "None"));
                    FiBa.log(mContext, "Subscribe Recorded");
                } catch (RetrofitError e) {
                    handleAddMemberError(memberId, e);
                    Log.e(TAG, "Error PUTting member");
                }
            }
        }.start();
    }

    /**
     * Rewrites the stored value maps of an existing member row without sending anything to the
     * service and without changing its status or timestamps.
     */
    public void editMember(final String memberId,
                           final Map<String, String> mergeFieldsValuesMap, final Map<String, String> interestsValuesMap) {
        // Copied and emptied on the calling thread before the thread starts, so later changes to
        // the caller's maps do not reach the stored values.
        final Map<String, String> localMergeFieldsValuesMap = new HashMap<String, String>(mergeFieldsValuesMap);
        final Map<String, String> localInterestsValuesMap = new HashMap<String, String>(interestsValuesMap);
        cleanUpEmptyValues(localMergeFieldsValuesMap);
        cleanUpEmptyValues(localInterestsValuesMap);
        new Thread() {
            @Override
            public void run() {
                String mergeFieldsValuesMapValue = mGson.toJson(localMergeFieldsValuesMap);
                String interestsValuesMapValue = mGson.toJson(localInterestsValuesMap);

                ContentValues contentValues = new ContentValues();
                contentValues.put("member_merge_fields_map", mergeFieldsValuesMapValue);
                contentValues.put("member_interest_categories_map", interestsValuesMapValue);

                String selection = "member_id=?";
                String[] selectionArgs = { memberId };
                mContext.getContentResolver()
                        .update(MemberTable.CONTENT_URI, contentValues, selection, selectionArgs);
            }
        }.start();
    }

    /**
     * Runs retryAddMember on a new thread and then broadcasts a completion intent for the member,
     * whether the retry succeeded or failed.
     */
    public void retryAddMemberAsync(final String listInstanceId, final String formId, final String memberId,
                                    final Map<String, String> mergeFieldsValuesMap, final Map<String, String> interestsValuesMap) {
        new Thread() {
            @Override
            public void run() {
                retryAddMember(listInstanceId, formId, memberId, mergeFieldsValuesMap,
                        interestsValuesMap);

                // The intent carries only the member id; a receiver has to read the row to learn
                // the new status or error.
                Intent intent = newRetryAddMemberCompleteIntent(memberId);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }.start();
    }

        /**
         * Does the same retry as retryAddMember on the calling thread, so the caller must not be
         * on the main thread, where Android rejects network calls. Only the names of the logged
         * events differ.
         */
        public void retryAddMemberAuto(final String listInstanceId, String formId, final String memberId,
                                    final Map<String, String> mergeFieldsValuesMap, final Map<String, String> interestsValuesMap) {
                boolean success =retryAddMemberImpl(listInstanceId, formId, memberId, mergeFieldsValuesMap, interestsValuesMap);
                if (success) {
                    Answers.getInstance().logCustom(new CustomEvent("Auto-Retry Subscribe Recorded")
                            .putCustomAttribute("Success", Boolean.toString(true))
                            .putCustomAttribute("Error", "None"));
                }
                FiBa.log(mContext, "Auto-Retried Failed Subscriber", "Success", success);
    }


    /**
     * Retries on the calling thread and logs the outcome: an Answers event only on success, and
     * FiBa.log with the success flag in both cases.
     */
    public void retryAddMember(final String listInstanceId, String formId, final String memberId,
                               final Map<String, String> mergeFieldsValuesMap, final Map<String, String> interestsValuesMap) {
            boolean success = retryAddMemberImpl(listInstanceId, formId, memberId, mergeFieldsValuesMap, interestsValuesMap);
        if (success) {
            Answers.getInstance().logCustom(new CustomEvent("Retry Subscribe Recorded")
                    .putCustomAttribute("Success", Boolean.toString(true))
                    .putCustomAttribute("Error", "None"));
        }
        FiBa.log(mContext, "Retried Failed Subscriber", "Success", success);
    }

    /**
     * Sends a stored member again and returns whether the service accepted it. Unlike addMember,
     * the maps are used as given, with no cleanUpEmptyValues step, so values are sent as stored.
     * The opt-in type is read from the form at retry time, not from when the member was recorded.
     */
    private boolean retryAddMemberImpl(final String listInstanceId, String formId, final String memberId,
                                    final Map<String, String> mergeFieldsValuesMap, final Map<String, String> interestsValuesMap) {
        MemberRequest memberRequest = new MemberRequest();
        String email = mergeFieldsValuesMap.get(MERGE_FIELD_TAG_EMAIL);
        // As in addMember, the form's opt-in decides whether the member confirms first.
        String statusServerValue = (fetchOptInType(formId) == OptInType.SINGLE ? MemberRequest.Status.SUBSCRIBED
                : MemberRequest.Status.PENDING).getServerValue();
        Map<String, Boolean> extractedInterestsMap = createExtractedInterestsMap(interestsValuesMap);
        Map<String, Object> preparedMergeFieldsValuesMap = prepareMergeFields(formId, mergeFieldsValuesMap);
        memberRequest.setEmailAddress(email);
        memberRequest.setStatusIfNew(statusServerValue);
        memberRequest.setMergeFields(preparedMergeFieldsValuesMap);
        memberRequest.setInterests(extractedInterestsMap);

        // On success the row turns SUCCESS and its error is emptied; on failure only member_error
        // changes, so the row stays FAILED and can be retried again.
        boolean success;
        try {
            mMailChimpWebService.putMember(listInstanceId,
                    CryptoUtils.generateMD5(email), memberRequest);
            String selection = "member_id=?";
            String[] selectionArgs = { memberId };
            ContentValues successContentValues = new ContentValues();
            successContentValues.put("member_subscribed_timestamp", System.currentTimeMillis());
            successContentValues.put("member_status", SubscriberStatus.SUCCESS.toString());
            successContentValues.put("member_error", mGson.toJson(new ErrorResponse()));
            mContext.getContentResolver()
                    .update(MemberTable.CONTENT_URI, successContentValues,
                            selection, selectionArgs);
            success = true;
        } catch (RetrofitError e) {
            handleRetryAddMemberError(memberId, e);
            Log.e(TAG, "Error retrying PUTting member", e);
            success = false;
        }
        return success;
    }

    /**
     * Turns the string values of a member into the typed values the service expects, by looking up
     * each field's value type among the form's merge field rows. A field whose value type
     * fromValue rejects is left out of the result, so it is not sent at all.
     */
    private Map<String, Object> prepareMergeFields(String formId,
                                                   Map<String, String> mergeFieldsValuesMap) {
        // The loop iterates over a private copy and reads values from that copy, so the caller's
        // map is never read during iteration of another map.
        Map<String, String> duplicateMergeFieldsValuesMap = new HashMap<String, String>(mergeFieldsValuesMap);
        Map<String, Object> objectMap = new HashMap<String, Object>();
        Map<String, String> mergeFieldValueTypeMap = createMergeFieldValueTypeMap(formId);
        Type multiChoiceValueType = new TypeToken<List<String>>() {
        }.getType();

        for (Map.Entry<String, String> entry : duplicateMergeFieldsValuesMap.entrySet()) {
            String id = entry.getKey();
            String mergeFieldValueType = mergeFieldValueTypeMap.get(id);
            FormFieldValueType formFieldValueType;
            try {
                formFieldValueType = FormFieldValueType.fromValue(mergeFieldValueType);
            } catch (IllegalArgumentException e) {
                // Fields without a known value type are left out
                continue;
            }
            switch (formFieldValueType) {
                // A number is sent as a Double; "12.5" becomes 12.5, while text that does not
                // parse, such as "abc", is sent as the integer 0 instead of failing the request.
                case NUMBER:
                    String numberValue = duplicateMergeFieldsValuesMap.get(id);
                    try {
                        objectMap.put(id, Double.parseDouble(numberValue));
                    } catch (NumberFormatException e) {
                        objectMap.put(id, 0);
                    }
                    break;
                // Choice values are stored as JSON lists and sent as one text joined by
                // commaCombine; a stored "[\"Red\",\"Blue\"]" is sent as the single value
                // commaCombine builds from Red and Blue.
                case RADIO:
                case DROPDOWN:
                case CHECKBOXES:
                    String multiChoiceValue = duplicateMergeFieldsValuesMap.get(id);
                    String formattedMergeField = commaCombine((List<String>)
                            mGson.fromJson(multiChoiceValue, multiChoiceValueType));
                    objectMap.put(id, formattedMergeField);
                    break;
                // An address is stored as Address JSON and sent wrapped in MailChimpAddress, so
                // the service gets an object rather than text.
                case ADDRESS:
                    String addressValue = duplicateMergeFieldsValuesMap.get(id);
                    Address address = mGson.fromJson(addressValue, Address.class);
                    MailChimpAddress mailChimpAddress = new MailChimpAddress(address);
                    objectMap.put(id, mailChimpAddress);
                    break;
                // A birthday is stored as Birthday JSON and sent as that object's toString text.
                case BIRTHDAY:
                    String birthdayValue = duplicateMergeFieldsValuesMap.get(id);
                    objectMap.put(id, mGson.fromJson(birthdayValue, Birthday.class).toString());
                    break;
                // Every other value type is sent as the stored string with no conversion.
                default:
                    objectMap.put(id, duplicateMergeFieldsValuesMap.get(id));
                    break;
            }
        }

        return objectMap;
    }

    /**
     * Stores the error for the member through handleAddMemberErrorImpl and logs a failed
     * "Subscribe Recorded" event with the error detail; the success path of addMember logs the
     * same event name with Success true.
     */
    private void handleAddMemberError(String memberId, RetrofitError retrofitError) {
        ErrorResponse errorResponse = handleAddMemberErrorImpl(memberId, retrofitError);
        Answers.getInstance().logCustom(new CustomEvent("Subscribe Recorded")
                .putCustomAttribute("Success", Boolean.toString(false))
                .putCustomAttribute("Error", errorResponse.getDetail()));
    }

    /**
     * Same as handleAddMemberError but under the "Retry Subscribe Recorded" event name used by
     * retryAddMember.
     */
    private void handleRetryAddMemberError(String memberId, RetrofitError retrofitError) {
        ErrorResponse errorResponse = handleAddMemberErrorImpl(memberId, retrofitError);
        Answers.getInstance().logCustom(new CustomEvent("Retry Subscribe Recorded")
                .putCustomAttribute("Success", Boolean.toString(false))
                .putCustomAttribute("Error", errorResponse.getDetail()));
    }

    /**
     * Builds an ErrorResponse from a failed request, writes it as JSON to the member's error
     * column and returns it for logging. The member's status is not changed here.
     */
    private ErrorResponse handleAddMemberErrorImpl(String memberId, RetrofitError retrofitError) {
        ErrorResponse errorResponse = new ErrorResponse();
        RetrofitError.Kind kind = retrofitError.getKind();
        // Only NETWORK and HTTP are handled; any other kind stores an ErrorResponse with no
        // detail.
        switch (kind) {
            case NETWORK:
                String networkErrorMessage = mContext.getString(R.string.network_error_message);
                errorResponse.setDetail(networkErrorMessage);
                break;
            // For HTTP errors the response body is parsed as ErrorResponse, and a missing detail
            // is filled with a general message picked by the number of listed errors.
            case HTTP:
                try {
                    // A parse failure throws a RuntimeException that the catch below logs;
                    // errorResponse then remains the empty one made at the top of the method.
                    errorResponse = (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
                    // An empty body parses to null: it is handled as a body without details.
                    if (errorResponse == null) {
                        errorResponse = new ErrorResponse();
                    }
                    List<ErrorResponse.Error> errors = errorResponse.getErrors();
                    String detail = errorResponse.getDetail();
                    // With no detail and no listed errors the unspecified message is stored; with
                    // one or more listed errors the multiple errors message is stored instead, and
                    // the listed errors stay in the stored JSON.
                    if (TextUtils.isEmpty(detail)) {
                        if (errors.size() == 0) {
                            String unspecifiedErrorMessage = mContext.getString(R.string.unspecified_error);
                            errorResponse.setDetail(unspecifiedErrorMessage);
                        } else {
                            String multipleErrors = mContext.getString(R.string.multiple_errors);
                            errorResponse.setDetail(multipleErrors);
                        }
                    } else if (detail.equals(INVALID_MERGE_FIELDS_ERROR)) {
                        for (ErrorResponse.Error error : errors) {
                            Answers.getInstance().logCustom(new CustomEvent("Error Detail: " + INVALID_MERGE_FIELDS_ERROR)
                                    .putCustomAttribute("Error", error.getMessage()));
                        }
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Couldn't parse body as ErrorResponse", e);
                }
                break;
        }
        // This write happens for every kind of error, so the member row always ends with the
        // newest error after a failed attempt.
        String selection = "member_id=?";
        String[] selectionArgs = { memberId };
        ContentValues errorContentValues = new ContentValues();
        errorContentValues.put("member_error", mGson.toJson(errorResponse));
        mContext.getContentResolver()
                .update(MemberTable.CONTENT_URI, errorContentValues,
                        selection, selectionArgs);

        return errorResponse;
    }

    /**
     * Deletes one member row by its local id; nothing is sent to the service, so a synced member
     * stays subscribed remotely.
     */
    public void clearMember(final String memberId) {
        new Thread() {
            @Override
            public void run() {
                String selection = "member_id=?";
                String[] selectionArgs = { memberId };
                mContext.getContentResolver()
                        .delete(MemberTable.CONTENT_URI, selection, selectionArgs);
            }
        }.start();
    }

    /**
     * A null state exports every member of the form; exportSynced and exportUnsynced pass a state
     * that narrows the query.
     */
    public void exportAll(final String formId) {
        export(formId, null);
    }

    public void exportSynced(final String formId) {
        export(formId, SubscriberState.SYNCED);
    }

    public void exportUnsynced(String formId) {
        export(formId, SubscriberState.UNSYNCED);
    }

    /**
     * Writes the export on a new thread and reports through a local broadcast: a completion intent
     * with the file, or an error intent. An IOException from creating or writing the file is
     * turned into the error intent.
     */
    private void export(final String formId, final SubscriberState subscriberState) {
        new Thread() {
            @Override
            public void run() {
                try {
                    exportToCSV();
                } catch (IOException e) {
                    Intent intent = newExportErrorIntent();
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }

            // Reads the form's fields in display order to make the columns, writes a heading row,
            // then one row per matching member. Each member row has one cell per column in the
            // same order, so a value missing for a member leaves an empty cell between commas
            // rather than shifting later columns.
            private void exportToCSV() throws IOException {
                // Build export fields list
                String[] exportFieldQuerySelectionArgs = { formId };
                // Sorting by display order makes the column order match the form's field order.
                Cursor exportFieldCursor = mContext.getContentResolver()
                        .query(FormFieldTable.CONTENT_URI, ExportFieldQuery.PROJECTION,
                                ExportFieldQuery.SELECTION, exportFieldQuerySelectionArgs,
                                "form_field_display_order");
                // A form with no stored fields creates no file and goes straight to the error
                // intent in the outer else.
                if ((exportFieldCursor != null) && exportFieldCursor.moveToFirst()) {
                    List<ExportField> exportFields = new ArrayList<ExportField>();
                    while (!exportFieldCursor.isAfterLast()) {
                        String id = exportFieldCursor.getString(ExportFieldQuery.ID);
                        String typeValue = exportFieldCursor.getString(ExportFieldQuery.TYPE);
                        String name = exportFieldCursor.getString(ExportFieldQuery.NAME);
                        String valueTypeValue = exportFieldCursor.getString(ExportFieldQuery.VALUE_TYPE);
                        FormFieldType formFieldType = FormFieldType.fromValue(typeValue);
                        FormFieldValueType formFieldValueType = FormFieldValueType.fromValue(valueTypeValue);
                        ExportField exportField = new ExportField(id, formFieldType, name, formFieldValueType);
                        exportFields.add(exportField);
                        exportFieldCursor.moveToNext();
                    }
                    // Create the file
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "Chimpadeedoo_export_" + System.currentTimeMillis() + ".csv");
                    // The file is named with the current time in milliseconds in the external
                    // storage root, so each export makes a new file.
                    FileWriter fileWriter = new FileWriter(file);
                    // Create headings
                    StringBuilder stringBuilder = new StringBuilder();
                    // Headings go through csvValue, so a field name containing a comma is quoted
                    // and stays one column.
                    for (ExportField exportField : exportFields) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(",");
                        }
                        String name = exportField.getName();
                        stringBuilder.append(csvValue(name));
                    }
                    fileWriter.append(stringBuilder.toString() + "\n");

                    // Build subscriber list
                    String selection;
                    String[] selectionArgs;
                    // The same three selections are used by clear: no state means every member of
                    // the form, SYNCED means status other than FAILED, and UNSYNCED means status
                    // FAILED.
                    if (subscriberState == null) {
                        selection = "member_form_id=?";
                        selectionArgs = new String[] { formId };
                    } else if (subscriberState == SubscriberState.SYNCED) {
                        selection = "member_form_id=? AND member_status!=?";
                        selectionArgs = new String[] { formId, SubscriberStatus.FAILED.toString() };
                    } else {
                        selection = "member_form_id=? AND member_status=?";
                        selectionArgs = new String[] { formId, SubscriberStatus.FAILED.toString() };
                    }
                    Cursor subscriberCursor = mContext.getContentResolver()
                            .query(MemberTable.CONTENT_URI, ExportQuery.PROJECTION, selection,
                                    selectionArgs, null);
                    // If no member matches, the file has already been created with its heading
                    // row; it is closed and an error intent is sent instead of a completion
                    // intent.
                    if ((subscriberCursor != null) && subscriberCursor.moveToFirst()) {
                        while (!subscriberCursor.isAfterLast()) {
                            String mergeFieldsMapValue = subscriberCursor
                                    .getString(ExportQuery.MERGE_FIELDS_MAP);
                            String interestCategoriesMapValue = subscriberCursor
                                    .getString(ExportQuery.INTEREST_CATEGORIES_MAP);

                            Type mapType = new TypeToken<Map<String, String>>() {
                            }.getType();
                            Type choicesValueType = new TypeToken<List<String>>() {
                            }.getType();
                            // Both maps come from the JSON written by addMember or editMember,
                            // keyed by form field id, with each value a string.
                            Map<String, String> mergeFieldsMap = mGson
                                    .fromJson(mergeFieldsMapValue, mapType);
                            Map<String, String> interestCategoriesMap = mGson
                                    .fromJson(interestCategoriesMapValue, mapType);

                            // Loop through subscriber values
                            stringBuilder = new StringBuilder();
                            for (int i = 0; i < exportFields.size(); i++) {
                                ExportField exportField = exportFields.get(i);
                                if (i > 0) {
                                    stringBuilder.append(",");
                                }
                                String id = exportField.getId();
                                FormFieldType formFieldType = exportField.getFormFieldType();
                                FormFieldValueType formFieldValueType = exportField
                                        .getFormFieldValueType();
                                // Merge field columns read from the merge field map and interest
                                // category columns from the interest map, both by the form field
                                // id.
                                switch (formFieldType) {
                                    case MERGE_FIELD:
                                        String mergeFieldValue = mergeFieldsMap.get(id);
                                        // An empty or missing value writes nothing, leaving the
                                        // cell empty; a value type not named in the inner switch
                                        // also writes nothing.
                                        if (!TextUtils.isEmpty(mergeFieldValue)) {
                                            switch (formFieldValueType) {
                                                case NUMBER:
                                                    // Intentional fall-through
                                                case TEXT:
                                                    // Intentional fall-through
                                                case PHONE:
                                                    // Intentional fall-through
                                                case URL:
                                                    // Intentional fall-through
                                                case IMAGE_URL:
                                                    // Intentional fall-through
                                                case ZIP:
                                                    stringBuilder.append(csvValue(mergeFieldValue));
                                                    break;
                                                case RADIO:
                                                    // Intentional fall-through
                                                case DROPDOWN:
                                                    // Intentional fall-through
                                                case CHECKBOXES:
                                                    // Choice values are JSON lists; createChoicesValue
                                                    // joins them with commas and quotes the result when
                                                    // there is more than one item.
                                                    List<String> interests = mGson
                                                            .fromJson(mergeFieldValue,
                                                                    choicesValueType);
                                                    String mergeFieldsChoicesValue = createChoicesValue(
                                                            interests);
                                                    stringBuilder.append(mergeFieldsChoicesValue);
                                                    break;
                                                // Address and birthday values are JSON objects
                                                // written as their toString text, then quoted by
                                                // csvValue if needed.
                                                case ADDRESS:
                                                    stringBuilder.append(csvValue(mGson
                                                            .fromJson(mergeFieldValue,
                                                                    Address.class).toString()));
                                                    break;
                                                case BIRTHDAY:
                                                    stringBuilder.append(csvValue(mGson
                                                            .fromJson(mergeFieldValue,
                                                                    Birthday.class).toString()));
                                                    break;
                                                case DATE:
                                                    stringBuilder.append(csvValue(mergeFieldValue));
                                                    break;
                                            }
                                        }
                                        break;
                                    case INTEREST_CATEGORY:
                                        String interestsValue = interestCategoriesMap.get(id);
                                        if (!TextUtils.isEmpty(interestsValue)) {
                                            List<String> interests = mGson
                                                    .fromJson(interestsValue, choicesValueType);
                                            String interestChoicesValue = createChoicesValue(interests);
                                            stringBuilder.append(interestChoicesValue);
                                        }
                                        break;
                                }
                            }
                            // Each row is written as soon as it is built, so memory use does not
                            // grow with the number of members.
                            fileWriter.append(stringBuilder.toString() + "\n");
                            subscriberCursor.moveToNext();
                        }
                        // The completion intent is sent only after the writer is flushed and
                        // closed, so a receiver finds the whole file.
                        fileWriter.flush();
                        fileWriter.close();
                        Intent intent = newExportCompleteIntent(file);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        exportFieldCursor.close();
                        subscriberCursor.close();
                    } else {
                        // This branch also closes the field cursor, which the success branch above
                        // closes after the broadcast.
                        fileWriter.close();
                        exportFieldCursor.close();
                        if (subscriberCursor != null) {
                            subscriberCursor.close();
                        }
                        Intent intent = newExportErrorIntent();
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                } else {
                    // Reached when the form has no fields; the field cursor may be null here, so
                    // it is checked before closing.
                    if (exportFieldCursor != null) {
                        exportFieldCursor.close();
                    }
                    Intent intent = newExportErrorIntent();
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * Deletes every member of the form and broadcasts how many rows went; clearSynced and
     * clearUnsynced narrow the delete by status.
     */
    public void clearAll(String formId) {
        clear(formId, null);
    }

    public void clearSynced(String formId) {
        clear(formId, SubscriberState.SYNCED);
    }

    public void clearUnsynced(String formId) {
        clear(formId, SubscriberState.UNSYNCED);
    }

    /**
     * Deletes on a new thread with the same status selections export uses, then broadcasts the
     * deleted row count, which is 0 when nothing matched.
     */
    private void clear(final String formId, final SubscriberState subscriberState) {
        new Thread() {
            @Override
            public void run() {
                String selection;
                String[] selectionArgs;
                // No state selects every member; SYNCED selects those not FAILED and UNSYNCED
                // those FAILED, so the two together cover every member of the form.
                if (subscriberState == null) {
                    selection = "member_form_id=?";
                    selectionArgs = new String[] { formId };
                } else if (subscriberState == SubscriberState.SYNCED) {
                    selection = "member_form_id=? AND member_status!=?";
                    selectionArgs = new String[] { formId, SubscriberStatus.FAILED.toString() };
                } else {
                    selection = "member_form_id=? AND member_status=?";
                    selectionArgs = new String[] { formId, SubscriberStatus.FAILED.toString() };
                }
                // Only local rows are deleted; nothing is sent to the service.
                int count = mContext.getContentResolver()
                        .delete(MemberTable.CONTENT_URI, selection, selectionArgs);
                Intent intent = newClearIntent(count);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Joins choices into one CSV cell: an empty list gives an empty cell, ["Red"] gives Red, and
     * ["Red","Blue"] gives "Red,Blue" in quotes because the joined text holds a comma. An empty
     * list skips csvValue entirely.
     */
    private String createChoicesValue(List<String> choices) {
        StringBuilder stringBuilder = new StringBuilder();
        String mergeFieldsChoicesValue;
        if (choices.size() == 0) {
            mergeFieldsChoicesValue = "";
        } else {
            if (choices.size() == 1) {
                String interest = choices.get(0);
                stringBuilder.append(interest);
            } else {
                for (int i = 0; i < choices.size(); i++) {
                    if (i > 0) {
                        stringBuilder.append(",");
                    }
                    String interest = choices.get(i);
                    stringBuilder.append(interest);
                }
            }
            mergeFieldsChoicesValue = csvValue(stringBuilder.toString());
        }

        return mergeFieldsChoicesValue;
    }

    /**
     * A CSV field: a value holding a comma, a double quote or a line break is wrapped in double
     * quotes, with its own double quotes doubled; any other value is written as it is.
     */
    public static String csvValue(String value) {
        // For example a,b becomes "a,b", and say "hi" becomes "say ""hi""" inside quotes; plain
        // text such as Bob comes back unchanged.
        if (value.contains(",") || value.contains("\"") || value.contains("\r") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Removes in place every key whose value is null, empty or exactly "[]"; a list holding only
     * empty strings, such as "[\"\"]", is kept.
     */
    private void cleanUpEmptyValues(Map<String, String> valuesMap) {
        // Keys are gathered first and removed after the loop, because removing from the map while
        // iterating over its entry set throws ConcurrentModificationException.
        List<String> emptyKeys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : valuesMap.entrySet()) {
            String value = entry.getValue();
            if (TextUtils.isEmpty(value) || value.equals(EMPTY_LIST_VALUE)) {
                emptyKeys.add(entry.getKey());
            }
        }

        for (String key : emptyKeys) {
            valuesMap.remove(key);
        }
    }

    /**
     * Maps each merge field form field id of the form to its stored value type string, for
     * prepareMergeFields. Rows of other form field types, such as interest categories, are
     * excluded by the selection.
     */
    private Map<String, String> createMergeFieldValueTypeMap(String formId) {
        String[] selectionArgs = { formId, FormFieldType.MERGE_FIELD.toString() };

        Cursor c = mContext.getContentResolver()
                .query(FormFieldTable.CONTENT_URI, MergeFieldValueTypeMapQuery.PROJECTION,
                        MergeFieldValueTypeMapQuery.SELECTION, selectionArgs, null);
        Map<String, String> mergeFieldValueTypeMap;
        if ((c != null) && c.moveToFirst()) {
            mergeFieldValueTypeMap = new HashMap<String, String>();
            while (!c.isAfterLast()) {
                String id = c.getString(MergeFieldValueTypeMapQuery.ID);
                String valueType = c.getString(MergeFieldValueTypeMapQuery.VALUE_TYPE);
                mergeFieldValueTypeMap.put(id, valueType);
                c.moveToNext();
            }
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            // With no matching rows an immutable empty map is returned, so every field then falls
            // into the unknown type path of prepareMergeFields.
            mergeFieldValueTypeMap = Collections.emptyMap();
        }

        return mergeFieldValueTypeMap;
    }

    /**
     * Reads the stored opt-in type of the form; a form with no row gives DOUBLE, so members of an
     * unknown form are sent as pending.
     */
    private OptInType fetchOptInType(String formId) {
        String[] selectionArgs = { formId };
        Cursor c = mContext.getContentResolver()
                .query(FormTable.CONTENT_URI, OptInTypeQuery.PROJECTION, OptInTypeQuery.SELECTION,
                        selectionArgs, null);
        OptInType type;
        if ((c != null) && c.moveToFirst()) {
            String optInTypeValue = c.getString(OptInTypeQuery.OPT_IN_TYPE);
            c.close();
                // The stored text comes from updateFormSettings, which writes
                // optInType.toString(); fromValue decides what other stored texts give.
                type = OptInType.fromValue(optInTypeValue);
        } else {
            if (c != null) {
                c.close();
            }
            type = OptInType.DOUBLE;
        }

        return type;
    }

    /**
     * Flattens every category's JSON list of interest ids into one map of id to true, the shape
     * the request's interests field takes; {"cat1":"[\"a\",\"b\"]","cat2":"[\"c\"]"} gives
     * {a:true, b:true, c:true}. Interests not chosen are not sent as false.
     */
    private Map<String, Boolean> createExtractedInterestsMap(Map<String, String> interestsValuesMap) {
        Map<String, Boolean> extractedInterestsMap = new HashMap<String, Boolean>();
        Type valueType = new TypeToken<List<String>>() {
        }.getType();
        for (Map.Entry<String, String> entry : interestsValuesMap.entrySet()) {
            String value = entry.getValue();

            // Each value must be a JSON list; addMember removes empty and "[]" values before
            // calling this.
            List<String> interests = mGson.fromJson(value, valueType);
            for (String interest : interests) {
                extractedInterestsMap.put(interest, true);
            }
        }


        return extractedInterestsMap;
    }

    /**
     * Unlike the other setters this one starts no thread, so the update runs on the calling thread
     * through updateFormSilent.
     */
    public void setFormOriginalBackgroundImage(final String formId, final String filePath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("form_original_background_file_path", filePath);

        updateFormSilent(formId, contentValues);
    }

    public void setFormBackgroundAlpha(final String formId, final int alpha) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_background_alpha", alpha);
                updateFormSilent(formId, contentValues);
            }

        }.run();
    }

    public void setFormBackgroundBlur(final String formId, final int blur) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_background_blur", blur);
                updateFormSilent(formId, contentValues);
            }

        }.run();
    }

    /**
     * Clearing the background image also puts alpha and blur back to the BackgroundSingleton
     * defaults, so a new image does not inherit settings made for the old one.
     */
    public void deleteFormOriginalBackgroundImage(final String formId) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_original_background_file_path", "");
                contentValues.put("form_background_alpha", BackgroundSingleton.DEFAULT_ALPHA);
                contentValues.put("form_background_blur", BackgroundSingleton.DEFAULT_BLUR);
                updateFormSilent(formId, contentValues);
            }
        }.run();
    }

    /**
     * Updates one form field of one form; the flag is stored as 1 for required and 0 for not.
     */
    public void setFormFieldRequired(final String formId, final String formFieldId,
                                     final boolean required) {
        new Thread() {
            @Override
            public void run() {
                String selection = "form_field_form_id=? AND form_field_id=?";
                String[] selectionArgs = { formId, formFieldId };

                ContentValues contentValues = new ContentValues();
                contentValues.put("form_field_required", required ? 1 : 0);
                mContext.getContentResolver()
                        .update(FormFieldTable.CONTENT_URI, contentValues, selection, selectionArgs);
            }
        }.run();
    }

    /**
     * Stored as 1 for visible and 0 for hidden, the same encoding resetConfiguredFormFieldsAsync
     * writes for interest categories.
     */
    public void setFormFieldVisibility(final String formId, final String formFieldId,
                                       final boolean visible) {
        new Thread() {
            @Override
            public void run() {
                String selection = "form_field_form_id=? AND form_field_id=?";
                String[] selectionArgs = { formId, formFieldId };

                ContentValues contentValues = new ContentValues();
                contentValues.put("form_field_visible", visible ? 1 : 0);
                mContext.getContentResolver()
                        .update(FormFieldTable.CONTENT_URI, contentValues, selection, selectionArgs);
            }
        }.run();
    }

    /**
     * The value string is stored as given; for choice fields this is the JSON list text the other
     * methods parse.
     */
    public void updateFormFieldDefaultValue(final String formId, final String formFieldId,
                                            final String value) {
        new Thread() {
            @Override
            public void run() {
                String selection = "form_field_form_id=? AND form_field_id=?";
                String[] selectionArgs = { formId, formFieldId };

                ContentValues contentValues = new ContentValues();
                contentValues.put("form_field_default_value", value);
                mContext.getContentResolver()
                        .update(FormFieldTable.CONTENT_URI, contentValues, selection, selectionArgs);
            }
        }.run();
    }

    /**
     * Sets each form field's display order to its position in the given list, all in one batch;
     * for fields [a, b, c] the stored orders become 0, 1 and 2. Fields of the form not in the list
     * keep their old orders.
     */
    public void updateDisplayOrders(final String formId, final List<FormFieldsSettingsActivity.FormField> formFields) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                // Each update matches on both form id and field id, so a field id shared with
                // another form is not changed there.
                for (int i = 0; i < formFields.size(); i++) {
                    FormFieldsSettingsActivity.FormField formField = formFields.get(i);
                    String id = formField.getId();
                    String selection = "form_field_form_id=? AND form_field_id=?";
                    String[] selectionArgs = { formId, id };
                    ContentProviderOperation contentProviderOperation = ContentProviderOperation
                            .newUpdate(FormFieldTable.CONTENT_URI)
                            .withSelection(selection, selectionArgs)
                            .withValue("form_field_display_order", i)
                            .build();
                    batch.add(contentProviderOperation);
                }
                try {
                    mContext.getContentResolver()
                            .applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error updating display orders", e);
                }
            }
        }.run();
    }

    /**
     * The opt-in type is stored by toString and read back through OptInType.fromValue in
     * fetchOptInType when a member is sent.
     */
    public void updateFormSettings(final String formId, final OptInType optInType) {
        new Thread() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("form_opt_in_type", optInType.toString());
                updateFormSilent(formId, contentValues);
            }
        }.run();
    }

    /**
     * Updates the form row through FormTable.CONTENT_URI; the values may hold any subset of form
     * columns.
     */
    private void updateForm(String formId, ContentValues contentValues) {
        String selection = "form_id=?";
        String[] selectionArgs = { formId };

        mContext.getContentResolver()
                .update(FormTable.CONTENT_URI, contentValues,
                        selection, selectionArgs);
    }

    /**
     * Same update as updateForm but sent to FormTable.SILENT_CONTENT_URI; callers pick between the
     * two per column as listed above.
     */
    private void updateFormSilent(String formId, ContentValues contentValues) {
        String selection = "form_id=?";
        String[] selectionArgs = { formId };

        mContext.getContentResolver()
                .update(FormTable.SILENT_CONTENT_URI, contentValues,
                        selection, selectionArgs);
    }

    /**
     * Builds the email merge field that the fetched list does not contain here, and puts it first
     * in the list that fetchFormFields then sorts and stores.
     */
    private void addEmail(String listId, List<MergeField> mergeFields) {
        MergeField emailMergeField = new MergeField();
        String name = mContext.getString(R.string.email_address);
        emailMergeField.setTag(MERGE_FIELD_TAG_EMAIL);
        emailMergeField.setName(name);
        emailMergeField.setType(MergeField.Type.TEXT.getServerValue());
        emailMergeField.setPublic(true);
        // Display order 1 places the field among the fetched fields when sorted; since it sits at
        // index 0 and the sort is stable, it stays before any other field with order 1.
        emailMergeField.setDisplayOrder(1);
        emailMergeField.setRequired(true);
        emailMergeField.setListId(listId);

        // The list is changed in place, so the caller's mergeFields holds the email field after
        // this call.
        mergeFields.add(0, emailMergeField);
    }

    /**
     * One export column: the form field id used to look up a member's value, whether it reads the
     * merge field or interest map, the heading text, and the value type that picks the cell
     * format.
     */
    private class ExportField {
        private String mId;
        private FormFieldType mFormFieldType;
        private String mName;
        private FormFieldValueType mFormFieldValueType;

        public ExportField(String id, FormFieldType formFieldType, String name,
                           FormFieldValueType formFieldValueType) {
            mId = id;
            mFormFieldType = formFieldType;
            mName = name;
            mFormFieldValueType = formFieldValueType;
        }

        public String getId() {
            return mId;
        }

        public FormFieldType getFormFieldType() {
            return mFormFieldType;
        }

        public String getName() {
            return mName;
        }

        public FormFieldValueType getFormFieldValueType() {
            return mFormFieldValueType;
        }
    }

    /**
     * The index constants of each query interface below must match the position of their column in
     * that interface's PROJECTION.
     */
    private interface ExportQuery {
        String[] PROJECTION = { "member_merge_fields_map",
                "member_interest_categories_map" };

        int MERGE_FIELDS_MAP = 0;
        int INTEREST_CATEGORIES_MAP = 1;
    }

    /**
     * Selects all form fields of one form; export sorts them by display order.
     */
    private interface ExportFieldQuery {
        String SELECTION = "form_field_form_id=?";
        String[] PROJECTION = { "form_field_id", "form_field_type", "form_field_name",
                "form_field_value_type"};

        int ID = 0;
        int TYPE = 1;
        int NAME = 2;
        int VALUE_TYPE = 3;
    }

    /**
     * Filtered by form id and form field type, so only merge field rows reach
     * createMergeFieldValueTypeMap.
     */
    private interface MergeFieldValueTypeMapQuery {
        String SELECTION = "form_field_form_id=? AND form_field_type=?";
        String[] PROJECTION = { "form_field_id", "form_field_value_type" };

        int ID = 0;
        int VALUE_TYPE = 1;
    }

    private interface OptInTypeQuery {
        String SELECTION = "form_id=?";
        String[] PROJECTION = { "form_opt_in_type" };

        int OPT_IN_TYPE = 0;
    }

    /**
     * The design columns createReplicateFormAsync copies; a column left out here is not copied to
     * the new form.
     */
    private interface FormQuery {
        String SELECTION = "form_id=?";
        String[] PROJECTION = { "form_landscape_alignment",
                "form_logo_path", "form_logo_visibility", "form_title_text",
                "form_title_text_font", "form_title_text_color",
                "form_message_text", "form_message_text_font",
                "form_message_text_color", "form_background_color",
                "form_original_background_file_path",
                "form_background_alpha", "form_background_blur",
                "form_button_text", "form_button_text_font",
                "form_button_text_color", "form_button_background_color" };

        int LANDSCAPE_ALIGNMENT = 0;
        int LOGO_PATH = 1;
        int LOGO_VISIBILITY = 2;
        int TITLE_TEXT = 3;
        int TITLE_TEXT_FONT = 4;
        int TITLE_TEXT_COLOR = 5;
        int MESSAGE_TEXT = 6;
        int MESSAGE_TEXT_FONT = 7;
        int MESSAGE_TEXT_COLOR = 8;
        int BACKGROUND_COLOR = 9;
        int ORIGINAL_BACKGROUND_FILE_PATH = 10;
        int BACKGROUND_ALPHA = 11;
        int BACKGROUND_BLUR = 12;
        int BUTTON_TEXT = 13;
        int BUTTON_TEXT_FONT = 14;
        int BUTTON_TEXT_COLOR = 15;
        int BUTTON_BACKGROUND_COLOR = 16;
    }

    /**
     * Selects the stored interest categories of one list so resetConfiguredFormFieldsAsync can set
     * each one's default visibility from its type.
     */
    private interface InterestCategoryVisibilityQuery {
        String SELECTION = "interest_category_list_id=?";
        String[] PROJECTION = { "interest_category_id", "interest_category_type" };

        int INTEREST_CATEGORY_ID = 0;
        int INTEREST_CATEGORY_TYPE = 1;
    }
}
