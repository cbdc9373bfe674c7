/*
 * Checks that rows written through the provider at SubscribeDataContract.CONTENT_AUTHORITY come
 * back unchanged. Each test builds ContentProviderOperation batches with SubscribeOperationHelper,
 * applies them in one applyBatch call, then queries a table's content URI through the same
 * ContentResolver. The third test also changes stored rows through DataManager's async calls, so
 * it waits on AppHost.settle() before each read. read() reports the first form-field row as
 * "formId defaultValue" for the assertions.
 */
package com.meltetec.android.subscribe.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.meltetec.android.chimpbot2.model.Interest;
import com.meltetec.android.chimpbot2.model.InterestCategory;
import com.meltetec.android.chimpbot2.model.ListInstance;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.subscribe.AppHost;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscribeDataProviderTest {

    @Test
    public void textColumnsKeepNumberLikeValuesAsWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // A list's zip code field, stored as DataManager.fetchFormFields stores it, in a form whose
        // id has a leading zero.
        MergeField zip = new MergeField();
        zip.setTag("ZIP");
        zip.setType("zip");
        zip.setDefaultValue("02134");
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // read() looks only at the first row, so this batch inserts a single form field to keep
        // that row the one under test.
        batch.add(SubscribeOperationHelper.newInsertForFormField("0123456789", zip, 1));
        resolver.applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
        // The comparison is on text, so a number-typed column would fail it: "0123456789 02134"
        // would come back as "123456789 2134".
        assertEquals("0123456789 02134", read(resolver));

        // The designer's default value for it.
        new DataManager(context).updateFormFieldDefaultValue("0123456789", "ZIP", "00501");
        assertEquals("0123456789 00501", read(resolver));
    }

    @Test
    public void listsAndTheirMergeFieldsAreReadBackAsTheServiceSentThem() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only the id and the stats counts are asserted below; the contact and campaign_defaults
        // objects are present but empty.
        ListInstance list = new Gson().fromJson("{\"id\": \"b1c2d3e4f5\", \"contact\": {}, \"campaign_defaults\": {},"
                + " \"stats\": {\"member_count\": 12, \"member_count_since_send\": 3}}", ListInstance.class);
        MergeField zip = new MergeField();
        zip.setTag("ZIP");
        zip.setListId("b1c2d3e4f5");
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(SubscribeOperationHelper.newInsertForListInstances("hash", list));
        batch.add(SubscribeOperationHelper.newInsertForMergeField("hash", zip));
        resolver.applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);

        Cursor c = resolver.query(SubscribeDataContract.ListInstanceTable.CONTENT_URI,
                new String[] {"list_stats_member_count", "list_stats_member_count_since_send"}, null, null, null);
        c.moveToFirst();
        // getInt reads both counts back as numbers, and the JSON's 12 and 3 must come back as 12
        // and 3.
        assertEquals("12 3", c.getInt(0) + " " + c.getInt(1));
        c.close();
        c = resolver.query(SubscribeDataContract.MergeFieldTable.CONTENT_URI,
                new String[] {"merge_field_tag"}, "merge_field_list_id=?", new String[] {"b1c2d3e4f5"}, null);
        c.moveToFirst();
        assertEquals("ZIP", c.getString(0));
        c.close();
    }

    @Test
    public void resetClearsConfiguredInterestsOfAFormWhoseListHasNoInterestCategories() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A form field of a category that the list, as stored now, no longer has.
        InterestCategory genres = new Gson().fromJson("{\"id\": \"c100\", \"title\": \"Genres\", \"type\": \"checkboxes\"}",
                InterestCategory.class);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(SubscribeOperationHelper.newInsertForFormField("form-1", genres,
                Collections.<Interest>emptyList(), 0));
        context.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
        DataManager dataManager = new DataManager(context);
        // The map goes from category id to the chosen interest ids as JSON array text, and that
        // text becomes the field's default value. The call is async, so settle() has to run before
        // the read.
        dataManager.configureFormAsync("form-1", Collections.singletonMap("c100", "[\"i101\"]"));
        new AppHost().settle();
        assertEquals("form-1 [\"i101\"]", read(context.getContentResolver()));

        // Because no categories are stored for the list, resetting leaves the field with an empty
        // array, "[]".
        dataManager.resetConfiguredFormFieldsAsync("b1c2d3e4f5", "form-1");
        new AppHost().settle();
        assertEquals("form-1 []", read(context.getContentResolver()));
    }

    /**
     * Returns the first row only. moveToFirst assumes at least one row exists, and the cursor is
     * closed before the joined text is returned.
     */
    private static String read(ContentResolver resolver) {
        Cursor c = resolver.query(SubscribeDataContract.FormFieldTable.CONTENT_URI,
                new String[] {"form_field_form_id", "form_field_default_value"}, null, null, null);
        c.moveToFirst();
        String values = c.getString(0) + " " + c.getString(1);
        c.close();
        return values;
    }
}
