package com.meltetec.android.subscribe.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.meltetec.android.chimpbot2.model.MergeField;

import java.util.ArrayList;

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
        batch.add(SubscribeOperationHelper.newInsertForFormField("0123456789", zip, 1));
        resolver.applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
        assertEquals("0123456789 02134", read(resolver));

        // The designer's default value for it.
        new DataManager(context).updateFormFieldDefaultValue("0123456789", "ZIP", "00501");
        assertEquals("0123456789 00501", read(resolver));
    }

    private static String read(ContentResolver resolver) {
        Cursor c = resolver.query(SubscribeDataContract.FormFieldTable.CONTENT_URI,
                new String[] {"form_field_form_id", "form_field_default_value"}, null, null, null);
        c.moveToFirst();
        String values = c.getString(0) + " " + c.getString(1);
        c.close();
        return values;
    }
}
