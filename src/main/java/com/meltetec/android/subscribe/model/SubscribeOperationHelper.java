/*
 * Builds Android ContentProviderOperation objects that insert, delete or update rows in the
 * subscribe data tables, for a caller to apply later as a batch; building an operation does not
 * run it. Every insert has a matching delete on the same table, scoped by the account hash, a list
 * id or a form id, so a caller can clear old rows and then insert fresh ones. Nested objects are
 * flattened into prefixed columns, and lists are stored as JSON text through one shared Gson. Form
 * field rows come either from an interest category with its interests or from a merge field. The
 * last three methods later change those rows' default values and visibility.
 */
package com.meltetec.android.subscribe.model;

import android.content.ContentProviderOperation;

import com.google.gson.Gson;
import com.meltetec.android.chimpbot2.model.Interest;
import com.meltetec.android.chimpbot2.model.InterestCategory;
import com.meltetec.android.chimpbot2.model.ListInstance;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.subscribe.controller.Converter;
import com.meltetec.android.subscribe.createform.Form;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldType;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.model.SubscribeDataContract.FormFieldTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.FormTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.InterestCategoryTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.InterestTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.ListInstanceTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.ListTotalItemsTable;
import com.meltetec.android.subscribe.model.SubscribeDataContract.MergeFieldTable;

import java.util.Collections;
import java.util.List;

public class SubscribeOperationHelper {

    /**
     * Shared by every method to turn lists (modules, options, choices, empty defaults) into JSON
     * text columns; it is the only state the class holds.
     */
    private static Gson sGson = new Gson();

    /**
     * This only inserts: clearing an older row for the same hash is left to
     * newDeleteForListTotalItems, placed before it in the batch.
     */
    public static ContentProviderOperation newInsertForListTotalItems(String apikeyhash, int totalItems) {
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(ListTotalItemsTable.CONTENT_URI)
            .withValue("apikeyhash", apikeyhash)
            .withValue("total_items", totalItems)
            .build();
        return op;
    }

    public static ContentProviderOperation newDeleteForListTotalItems(String apikeyhash) {
        // The hash is bound through selectionArgs rather than joined into the string, so its text
        // is matched as a value and never parsed as SQL.
        String selection = "apikeyhash=?";
        String[] selectionArgs = new String[] {apikeyhash};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(ListTotalItemsTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * Flattens one list instance into a single row, with its contact, campaign defaults and stats
     * written to columns prefixed list_contact_, list_campaign_defaults_ and list_stats_. The
     * three nested objects are used without null checks, so a list instance missing any of them
     * throws NullPointerException here, before any operation is built.
     */
    public static ContentProviderOperation newInsertForListInstances(String apikeyhash, ListInstance listInstance) {
        ListInstance.Contact contact = listInstance.getContact();
        ListInstance.CampaignDefaults campaignDefaults = listInstance.getCampaignDefaults();
        ListInstance.Stats stats = listInstance.getStats();

        // Modules are written as JSON text by sGson rather than split into rows; a null modules
        // list becomes the text "null".
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(ListInstanceTable.CONTENT_URI)
            .withValue("apikeyhash", apikeyhash)
            .withValue("list_instance_id", listInstance.getId())
            .withValue("list_instance_name", listInstance.getName())
            .withValue("list_instance_permission_reminder", listInstance.getPermissionReminder())
            .withValue("list_instance_use_archive_bar", listInstance.isUseArchiveBar())
            .withValue("list_instance_notify_on_subscribe", listInstance.getNotifyOnSubscribe())
            .withValue("list_instance_notify_on_unsubscribe", listInstance.getNotifyOnUnsubscribe())
            .withValue("list_instance_date_created", listInstance.getDateCreated())
            .withValue("list_instance_list_rating", listInstance.getListRating())
            .withValue("list_instance_email_type_option", listInstance.isEmailTypeOption())
            .withValue("list_instance_subscribe_url_short", listInstance.getSubscribeUrlShort())
            .withValue("list_instance_subscribe_url_long", listInstance.getSubscribeUrlLong())
            .withValue("list_instance_beamer_address", listInstance.getBeamerAddress())
            .withValue("list_instance_visibility", listInstance.getVisibility())
            .withValue("list_instance_modules", sGson.toJson(listInstance.getModules()))
            .withValue("list_contact_company", contact.getCompany())
            .withValue("list_contact_address1", contact.getAddress1())
            .withValue("list_contact_address2", contact.getAddress2())
            .withValue("list_contact_city", contact.getCity())
            .withValue("list_contact_state", contact.getState())
            .withValue("list_contact_zip", contact.getZip())
            .withValue("list_contact_country", contact.getCountry())
            .withValue("list_contact_phone", contact.getPhone())
            .withValue("list_campaign_defaults_from_name", campaignDefaults.getFromName())
            .withValue("list_campaign_defaults_from_email", campaignDefaults.getFromEmail())
            .withValue("list_campaign_defaults_subject", campaignDefaults.getSubject())
            .withValue("list_campaign_defaults_language", campaignDefaults.getLanguage())
            .withValue("list_stats_member_count", stats.getMemberCount())
            .withValue("list_stats_unsubscribe_count", stats.getUnsubscribedCount())
            .withValue("list_stats_cleaned_count", stats.getCleanedCount())
            .withValue("list_stats_member_count_since_send", stats.getMemberCountSinceSend())
            .withValue("list_stats_unsubscribe_count_since_send", stats.getUnsubscribeCountSinceSend())
            .withValue("list_stats_cleaned_count_since_send", stats.getCleanedCountSinceSend())
            .withValue("list_stats_campaign_count", stats.getCampaignCount())
            .withValue("list_stats_campaign_last_sent", stats.getCampaignLastSent())
            .withValue("list_stats_merge_field_count", stats.getMergeFieldCount())
            .withValue("list_stats_avg_sub_rate", stats.getAvgSubRate())
            .withValue("list_stats_avg_unsub_rate", stats.getAvgUnsubRate())
            .withValue("list_stats_target_sub_rate", stats.getTargetSubRate())
            .withValue("list_stats_open_rate", stats.getOpenRate())
            .withValue("list_stats_click_rate", stats.getClickRate())
            .withValue("list_stats_last_sub_date", stats.getLastSubDate())
            .withValue("list_stats_last_unsub_date", stats.getLastUnsubDate())
            .build();
        return op;
    }

    /**
     * Matches on the hash alone, so it removes every list instance row for that account, whatever
     * its list id.
     */
    public static ContentProviderOperation newDeleteForListInstances(String apikeyhash) {
        String selection = "apikeyhash=?";
        String[] selectionArgs = new String[] {apikeyhash};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(ListInstanceTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * Enum-backed settings are stored as text: alignment and opt-in type through toString(), logo
     * visibility through getValue(). Each getter is dereferenced, so a null alignment, logo
     * visibility or opt-in type throws. The created timestamp is read from the clock now, not from
     * the form, so deleting and reinserting a form gives it a new timestamp.
     */
    public static ContentProviderOperation newInsertForForm(String apikeyhash, Form form) {
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(FormTable.CONTENT_URI)
            .withValue("apikeyhash", apikeyhash)
            .withValue("form_id", form.getId())
            .withValue("form_list_instance_id", form.getListInstanceId())
            .withValue("form_list_name", form.getListName())
            .withValue("form_name", form.getName())
            .withValue("form_landscape_alignment", form.getLandscapeAlignment().toString())
            .withValue("form_logo_path", form.getLogoPath())
            .withValue("form_logo_visibility", form.getLogoVisibility().getValue())
            .withValue("form_title_text", form.getTitleText())
            .withValue("form_title_text_font", form.getTitleTextFont())
            .withValue("form_title_text_color", form.getTitleTextColor())
            .withValue("form_message_text", form.getMessageText())
            .withValue("form_message_text_font", form.getMessageTextFont())
            .withValue("form_message_text_color", form.getMessageTextColor())
            .withValue("form_background_color", form.getBackgroundColor())
            .withValue("form_original_background_file_path", form.getOriginalBackgroundFilePath())
            .withValue("form_background_alpha", form.getBackgroundAlpha())
            .withValue("form_background_blur", form.getBackgroundBlur())
            .withValue("form_button_text", form.getButtonText())
            .withValue("form_button_text_font", form.getButtonTextFont())
            .withValue("form_button_text_color", form.getButtonTextColor())
            .withValue("form_button_background_color", form.getButtonBackgroundColor())
            .withValue("form_opt_in_type", form.getOptInType().toString())
            .withValue("form_created_timestamp", System.currentTimeMillis())
            .build();
        return op;
    }

    /**
     * Matches on form_id alone, not on apikeyhash, so the form is removed whichever account stored
     * it; its field rows stay until newDeleteForFormField runs for the same id.
     */
    public static ContentProviderOperation newDeleteForForm(String formId) {
        String selection = "form_id=?";
        String[] selectionArgs = new String[] {formId};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(FormTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * The options list is stored as JSON text; merge_field_list_id is what newDeleteForMergeField
     * later matches on.
     */
    public static ContentProviderOperation newInsertForMergeField(String apikeyhash, MergeField mergeField) {
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(MergeFieldTable.CONTENT_URI)
            .withValue("apikeyhash", apikeyhash)
            .withValue("merge_field_merge_id", mergeField.getMergeId())
            .withValue("merge_field_tag", mergeField.getTag())
            .withValue("merge_field_name", mergeField.getName())
            .withValue("merge_field_type", mergeField.getType())
            .withValue("merge_field_required", mergeField.isRequired())
            .withValue("merge_field_default_value", mergeField.getDefaultValue())
            .withValue("merge_field_public", mergeField.isPublic())
            .withValue("merge_field_display_order", mergeField.getDisplayOrder())
            .withValue("merge_field_options", sGson.toJson(mergeField.getOptions()))
            .withValue("merge_field_help_text", mergeField.getHelpText())
            .withValue("merge_field_list_id", mergeField.getListId())
            .build();
        return op;
    }

    /**
     * Scoped to both hash and list, so refreshing one list's merge fields leaves the rows of the
     * account's other lists untouched.
     */
    public static ContentProviderOperation newDeleteForMergeField(String apikeyhash, String listInstanceId) {
        String selection = "apikeyhash=? AND merge_field_list_id=?";
        String[] selectionArgs = new String[] {apikeyhash, listInstanceId};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(MergeFieldTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * The list id goes to interest_category_list_id, the column newDeleteForInterestCategory
     * matches on.
     */
    public static ContentProviderOperation newInsertForInterestCategory(String apikeyhash, InterestCategory interestCategory) {
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(InterestCategoryTable.CONTENT_URI)
            .withValue("apikeyhash", apikeyhash)
            .withValue("interest_category_list_id", interestCategory.getListId())
            .withValue("interest_category_id", interestCategory.getId())
            .withValue("interest_category_title", interestCategory.getTitle())
            .withValue("interest_category_display_order", interestCategory.getDisplayOrder())
            .withValue("interest_category_type", interestCategory.getType())
            .build();
        return op;
    }

    /**
     * Removes every category of one list for the account; rows of other lists stay.
     */
    public static ContentProviderOperation newDeleteForInterestCategory(String apikeyhash, String listInstanceId) {
        String selection = "apikeyhash=? AND interest_category_list_id=?";
        String[] selectionArgs = new String[] {apikeyhash, listInstanceId};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(InterestCategoryTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * Each interest keeps both its category id and its list id, but deletion goes by list id only.
     */
    public static ContentProviderOperation newInsertForInterest(String apikeyhash, Interest interest) {
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(InterestTable.CONTENT_URI)
            .withValue("apikeyhash", apikeyhash)
            .withValue("interest_category_id", interest.getCategoryId())
            .withValue("interest_list_id", interest.getListId())
            .withValue("interest_id", interest.getId())
            .withValue("interest_name", interest.getName())
            .withValue("interest_display_order", interest.getDisplayOrder())
            .build();
        return op;
    }

    /**
     * Matches interest_list_id, not the category, so every interest in every category of that list
     * is removed at once.
     */
    public static ContentProviderOperation newDeleteForInterest(String apikeyhash, String listInstanceId) {
        String selection = "apikeyhash=? AND interest_list_id=?";
        String[] selectionArgs = new String[] {apikeyhash, listInstanceId};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(InterestTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * Builds the form field row for an interest category: its interests become the JSON choices,
     * form_field_id is the category id, the default is an empty JSON array and required is always
     * 0.
     */
    public static ContentProviderOperation newInsertForFormField(String formId, InterestCategory interestCategory, List<Interest> interests, int displayOrder) {
        // The conversion rules live in Converter; this method only stores the result as JSON.
        List<FormFieldChoice> formFieldChoices = Converter.interestsToFormFieldChoices(interests);
        FormFieldValueType formFieldValueType = Converter.interestCategoryTypeToFormFieldValueType(interestCategory.getTypeEnum());
        // A HIDDEN category gets visible 0; every other category type gets 1.
        int visible = interestCategory.getTypeEnum() == InterestCategory.Type.HIDDEN ? 0 : 1;
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(FormFieldTable.CONTENT_URI)
            .withValue("form_field_form_id", formId)
            .withValue("form_field_id", interestCategory.getId())
            .withValue("form_field_type", FormFieldType.INTEREST_CATEGORY.toString())
            .withValue("form_field_name", interestCategory.getTitle())
            .withValue("form_field_choices", sGson.toJson(formFieldChoices))
            .withValue("form_field_default_value", sGson.toJson(Collections.emptyList()))
            .withValue("form_field_value_type", formFieldValueType.toString())
            .withValue("form_field_display_order", displayOrder)
            .withValue("form_field_required", 0)
            .withValue("form_field_visible", visible)
            .build();
        return op;
    }

    /**
     * Builds the form field row for a merge field. form_field_id is the merge field's tag, not its
     * merge id, so later updates must pass the tag as the field id. Required and public become 1
     * or 0.
     */
    public static ContentProviderOperation newInsertForFormField(String formId, MergeField mergeField, int displayOrder) {
        FormFieldValueType formFieldValueType = Converter.mergeFieldTypeToFormFieldValueType(mergeField.getTypeEnum());
        String defaultValue = mergeField.getDefaultValue();
        // For DROPDOWN and RADIO the merge field's default is replaced by an empty JSON array
        // "[]", matching the format used for category fields; every other value type keeps the
        // merge field's default text unchanged.
        switch (formFieldValueType) {
            case DROPDOWN:
            case RADIO:
                defaultValue = sGson.toJson(Collections.emptyList());
                break;
        }
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(FormFieldTable.CONTENT_URI)
            .withValue("form_field_form_id", formId)
            .withValue("form_field_id", mergeField.getTag())
            .withValue("form_field_type", FormFieldType.MERGE_FIELD.toString())
            .withValue("form_field_name", mergeField.getName())
            .withValue("form_field_choices", sGson.toJson(mergeField.getOptions()))
            .withValue("form_field_default_value", defaultValue)
            .withValue("form_field_value_type", formFieldValueType.toString())
            .withValue("form_field_display_order", displayOrder)
            .withValue("form_field_required", mergeField.isRequired() ? 1 : 0)
            .withValue("form_field_visible", mergeField.isPublic() ? 1 : 0)
            .build();
        return op;
    }

    /**
     * Removes every field of the form, whether it came from an interest category or from a merge
     * field.
     */
    public static ContentProviderOperation newDeleteForFormField(String formId) {
        String selection = "form_field_form_id=?";
        String[] selectionArgs = new String[] {formId};
        ContentProviderOperation op = ContentProviderOperation
            .newDelete(FormFieldTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .build();
        return op;
    }

    /**
     * Sets one field's default value and hides it (visible 0), matching form id plus field id,
     * which is the category id or the merge tag depending on the field's kind. Unlike the other
     * form field operations here, it targets FormFieldTable.SILENT_CONTENT_URI instead of
     * CONTENT_URI.
     */
    public static ContentProviderOperation newSilentUpdateConfigureFormField(String formId, String id, String value) {
        String selection = "form_field_form_id=? AND form_field_id=?";
        String[] selectionArgs = new String[] {formId, id};
        ContentProviderOperation op = ContentProviderOperation
            .newUpdate(FormFieldTable.SILENT_CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .withValue("form_field_default_value", value)
            .withValue("form_field_visible", 0)
            .build();
        return op;
    }

    /**
     * Resets the default value of every interest category field in the form to
     * DataManager.EMPTY_LIST_VALUE; merge field rows keep their defaults, because of the type
     * condition.
     */
    public static ContentProviderOperation newUpdateResetConfiguredDefaultValues(String formId) {
        String selection = "form_field_form_id=? AND "
            + "form_field_type=?";
        // The type is compared by its toString() text, the same text newInsertForFormField stores
        // in form_field_type.
        String[] selectionArgs = new String[] {formId, FormFieldType.INTEREST_CATEGORY.toString()};
        ContentProviderOperation op = ContentProviderOperation
            .newUpdate(FormFieldTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .withValue("form_field_default_value", DataManager.EMPTY_LIST_VALUE)
            .build();
        return op;
    }

    /**
     * Sets visibility on one interest category field. Because of the type condition, a merge field
     * whose tag equals id is never changed. For example, after
     * newSilentUpdateConfigureFormField(f, "a1", v) hides field a1, calling this with (f, "a1", 1)
     * shows it again only if a1 is a category field.
     */
    public static ContentProviderOperation newUpdateResetConfiguredVisibility(String formId, String id, int visible) {
        String selection = "form_field_form_id=? AND "
            + "form_field_id=? AND "
            + "form_field_type=?";
        String[] selectionArgs = new String[] {formId, id, FormFieldType.INTEREST_CATEGORY.toString()};
        ContentProviderOperation op = ContentProviderOperation
            .newUpdate(FormFieldTable.CONTENT_URI)
            .withSelection(selection, selectionArgs)
            .withValue("form_field_visible", visible)
            .build();
        return op;
    }
}
