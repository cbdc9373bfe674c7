/*
 * Writes the old tables at Database.DATABASE_NAME by hand and sets their version. It then opens
 * the file through Database so the upgrade runs, and reads the data back through the content
 * provider, Database's getters and shared preferences. Version 2 has a groups table and version 1
 * does not.
 */
package com.meltetec.chimpadeedoo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.meltetec.api.MergeVar;
import com.meltetec.api.model.list.InterestGroup;
import com.meltetec.chimpadeedoo.data.ChimpadeedooProvider;
import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Subscription;
import com.meltetec.chimpadeedoo.model.Text;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * A database of the predecessor's version 2 keeps its lists, fields, groups, texts and
     * subscriptions when the app opens it.
     */
    @Test
    public void versionTwoStoreIsUpgradedWithItsData() {
        Context context = RuntimeEnvironment.getApplication();
        // The old tables are created at the very path Database opens, so the Database made below
        // finds them.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(Database.DATABASE_NAME), null);
        old.execSQL("create table lists (_id integer primary key, list_id text, list_name text)");
        old.execSQL("create table fields (_id integer primary key, list text, field text)");
        old.execSQL("create table groups (_id integer primary key, list text, interest_group text)");
        old.execSQL("create table subscriptions (subscription_id integer primary key, subscription text,"
                + " subscription_status text, created_at datetime, uploaded datetime)");
        old.execSQL("create table texts (text_name text, text text)");
        old.execSQL("insert into lists (list_id, list_name) values ('L1', 'Club')");
        // The field JSON uses type "text" and required true, which come back below as
        // MergeFieldType.TEXT and isRequired.
        old.execSQL("insert into fields (list, field) values ('L1', '{\"tag\":\"FNAME\",\"name\":\"First\","
                + "\"type\":\"text\",\"required\":true,\"show\":false,\"order\":2}')");
        old.execSQL("insert into groups (list, interest_group) values ('L1', '{\"id\":7,\"name\":\"Genres\","
                + "\"form_field\":\"checkboxes\",\"display_order\":1,\"show\":true,"
                + "\"options\":[{\"bit\":\"1\",\"name\":\"Fiction\"}]}')");
        old.execSQL("insert into subscriptions values (9, '{\"email\":\"ann@example.com\",\"list_id\":\"L1\","
                + "\"merge_fields\":[{\"key\":\"FNAME\",\"value\":\"Ann\"}]}', 'FAILED', '2015-06-01 10:00:00',"
                + " '2015-06-02 11:00:00')");
        // Each text row holds JSON keyed by text_name.
        old.execSQL("insert into texts values ('Title', '{\"name\":\"TITLE\",\"text\":\"Hello\",\"color\":-16777216}')");
        // This stored version is what the upgrade starts from; test two sets 1 instead.
        old.setVersion(2);
        // Closed so Database can open the file itself.
        old.close();

        Database database = new Database(context);
        // Opening the store here runs the upgrade before any read below.
        database.getWritableDatabase();

        // Lists are read through the provider, so the upgraded rows must be visible at
        // CONTENT_URI_LISTS.
        Cursor lists = context.getContentResolver().query(ChimpadeedooProvider.CONTENT_URI_LISTS,
                new String[]{"list_name"}, "list_id=?", new String[]{"L1"}, null);
        lists.moveToFirst();
        assertEquals("Club", lists.getString(0));
        List<MergeVar> fields = database.getMergeVarsAsList("L1");
        assertEquals("FNAME", fields.get(0).getTag());
        assertEquals(MergeVar.MergeFieldType.TEXT, fields.get(0).getFieldType());
        assertEquals(true, fields.get(0).isRequired());
        List<InterestGroup> groups = database.getGroupsAsList("L1");
        assertEquals("Fiction", groups.get(0).getOptions().get(0).getName());
        List<Subscription> subscriptions = database.getAllSubscriptions();
        // The subscription keeps its old id 9 and its merge fields.
        assertEquals(9, subscriptions.get(0).id);
        assertEquals("Ann", subscriptions.get(0).mergeFields.get(0).value);
        // The Title text is read from shared preferences under ChimpadeedooKeys.TITLE, and its
        // name is "title" although the stored JSON said "TITLE".
        Text title = Serializer.fromJson(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(ChimpadeedooKeys.TITLE, null), Text.class);
        assertEquals("title", title.name);
        assertEquals("Hello", title.text);
    }

    /**
     * A database of version 1, made before the groups table, keeps its lists when the app opens it.
     */
    @Test
    public void versionOneStoreWithoutGroupsIsUpgraded() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(Database.DATABASE_NAME), null);
        old.execSQL("create table lists (_id integer primary key, list_id text, list_name text)");
        old.execSQL("create table fields (_id integer primary key, list text, field text)");
        old.execSQL("create table subscriptions (subscription_id integer primary key, subscription text,"
                + " subscription_status text, created_at datetime, uploaded datetime)");
        old.execSQL("create table texts (text_name text, text text)");
        old.execSQL("insert into lists (list_id, list_name) values ('L1', 'Club')");
        old.setVersion(1);
        old.close();

        Database database = new Database(context);
        database.getWritableDatabase();

        Cursor lists = context.getContentResolver().query(ChimpadeedooProvider.CONTENT_URI_LISTS,
                new String[]{"list_name"}, "list_id=?", new String[]{"L1"}, null);
        lists.moveToFirst();
        assertEquals("Club", lists.getString(0));
        // Without a groups table, the upgrade gives the list no groups rather than failing.
        assertEquals(0, database.getGroupsAsList("L1").size());
    }
}
