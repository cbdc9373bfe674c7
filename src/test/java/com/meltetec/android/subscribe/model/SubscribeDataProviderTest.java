package com.meltetec.android.subscribe.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscribeDataProviderTest {

    @Test
    public void textColumnsKeepNumberLikeValuesAsWritten() {
        Robolectric.buildContentProvider(SubscribeDataProvider.class)
                .create(SubscribeDataContract.CONTENT_AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("form_field_id", "007");
        values.put("form_field_default_value", "02134");
        values.put("form_field_display_order", 1);
        resolver.insert(SubscribeDataContract.FormFieldTable.CONTENT_URI, values);

        Cursor c = resolver.query(SubscribeDataContract.FormFieldTable.SILENT_CONTENT_URI,
                new String[] {"form_field_id", "form_field_default_value"}, null, null, null);
        c.moveToFirst();
        assertEquals("007", c.getString(0));
        assertEquals("02134", c.getString(1));
        c.close();
    }
}
