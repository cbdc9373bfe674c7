/*
 * Persists mailing lists, their merge fields and interest groups, and queued subscriptions through
 * an SQLite helper plus a set of read and write methods. Schema creation and migration run
 * directly against the SQLiteDatabase passed to the helper callbacks, while the public data
 * methods go through the ContentResolver and the provider URIs and call notifyChange after each
 * write so observers re-query. Field and group rows are replaced per list with a delete followed
 * by a bulk insert, then edited one row at a time; reads return them sorted by display_order and
 * rebuilt from their stored JSON. Subscriptions are kept as Gson JSON beside a status column that
 * queries and deletes filter on.
 */
package com.meltetec.chimpadeedoo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.google.gson.Gson;
import com.meltetec.api.MergeVar;
import com.meltetec.api.model.list.InterestGroup;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Subscription;
import com.meltetec.chimpadeedoo.model.Text;
import com.makario.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import static com.meltetec.chimpadeedoo.data.ChimpadeedooProvider.CONTENT_URI_GROUPS;
import static com.meltetec.chimpadeedoo.data.ChimpadeedooProvider.CONTENT_URI_LISTS;
import static com.meltetec.chimpadeedoo.data.ChimpadeedooProvider.CONTENT_URI_MERGES;
import static com.meltetec.chimpadeedoo.data.ChimpadeedooProvider.CONTENT_URI_SUBSCRIPTIONS;

public class Database extends SQLiteOpenHelper {

    /**
     * Log tag shared by the error and warning messages written from this class.
     */
    private static final String TAG = "Database";

    /**
     * Also the on-disk database name handed to SQLiteOpenHelper, so changing it makes the helper
     * open a different, empty database.
     */
    public static final String DATABASE_NAME = "chimpadeedoo";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
     * the migration in onUpgrade is keyed to versions below 3.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Table names; the Upgrader renames each of these to an old_ prefixed copy before recreating
     * it, so its raw queries depend on these exact strings.
     */
    public static final String LIST_TABLE = "lists";
    public static final String MERGES_TABLE = "fields";
    public static final String GROUPS_TABLE = "groups";
    public static final String SUBSCRIPTION_TABLE = "subscriptions";
    
    /**
     * Row id column shared by every table; for subscriptions it doubles as the id copied into
     * Subscription.id.
     */
    public static final String _ID = "_id";

    /**
     * The pattern matches the text SQLite writes for CURRENT_TIMESTAMP, so both the column default
     * and values formatted here parse back through getSubscriptionAt; Locale.US keeps the digits
     * ASCII whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // Database creation SQL statement
    private static final String CREATE_FIELD_TABLE = "create table " + MERGES_TABLE
            + " (" + _ID + " integer primary key not null, " + Cols.Merges.NAME + " text not null,"
            + Cols.Merges.TAG + " text not null,"
            + Cols.Merges.REQUIRED + " int not null,"
            + Cols.Merges.ORDER + " int not null,"
            + Cols.Merges.IS_SHOWN + " int not null,"
            + Cols.Merges.LIST + " text not null,"
            + Cols.Merges.JSON + " text not null);";

    /**
     * Groups keep the whole serialized InterestGroup in the JSON column, plus the id and name
     * copied out of it so rows can be matched without parsing; list holds the owning list id as
     * plain text with no foreign key.
     */
    private static final String CREATE_GROUPS_TABLE = "create table "
            + GROUPS_TABLE + " (" + _ID
            + " integer primary key not null, "
            + Cols.Groups.ID + " integer not null, "
            + Cols.Groups.NAME + " text not null, "
            + Cols.Groups.LIST + " text not null, "
            + Cols.Groups.ORDER + " integer not null, "
            + Cols.Groups.IS_SHOWN + " integer not null, "
            + Cols.Groups.JSON + " text not null);";


    /**
     * Lists only store the remote list id and display name; _id is a local autoincrementing key
     * unrelated to list_id.
     */
    private static final String CREATE_LIST_TABLE = "create table "
            + LIST_TABLE + " (" + _ID
            + " integer primary key not null, " + Cols.Lists.ID
            + " text not null, " + Cols.Lists.NAME
            + " text not null);";

    /**
     * created_at defaults to CURRENT_TIMESTAMP when an insert omits it, which is the case for rows
     * copied by the Upgrader with a null value.
     */
    private static final String CREATE_SUBSCRIPTION_TABLE = "create table "
            + SUBSCRIPTION_TABLE + " (" + _ID
            + " integer primary key not null, "
            + Cols.Subscriptions.JSON
            + " text not null, "
            + Cols.Subscriptions.STATUS
            + " text, "
            + Cols.Subscriptions.CREATED_AT
            + " datetime default CURRENT_TIMESTAMP,"
            + Cols.Subscriptions.UPLOADED_AT + " uploaded datetime);";

    /**
     * Used only to reach the ContentResolver; every public data method goes through the provider
     * rather than calling getWritableDatabase on this helper.
     */
    private final Context context;

    /**
     * Column names grouped per table; Lists, Groups and Merges all use these constants in both the
     * create statements and the queries, so a rename here changes the schema too.
     */
    public static class Cols {
        public static class Subscriptions {
            public static final String ID = _ID;
            public static final String JSON = "subscription";

            public static final String STATUS = "subscription_status";

            public static final String CREATED_AT = "created_at";
            public static final String UPLOADED_AT = "uploaded_at";

            /**
             * These keys are not columns of the subscriptions table created here.
             */
            public static final String EMAIL = "email";
            public static final String MERGE_FIELDS = "merge_fields";
            public static final String LIST_ID = "list_id";
            public static final String DOUBLE_OPT_IN = "double_opt_in";
            public static final String SEND_WELCOME = "send_welcome";

            public static final String ERROR = "error";

            /**
             * The enum name is what gets stored in the status column and compared in the delete
             * filters, so renaming a constant orphans existing rows.
             */
            public enum Status {PENDING, SUCCESS, FAILED}
        }

        public static class Lists {
            public static final String ID = "list_id";
            public static final String NAME = "list_name";
        }

        public static class Groups {
            public static final String ID = "group_id";
            public static final String NAME = "group_name";
            public static final String LIST = "list";
            public static final String JSON = "interest_group";
            public static final String IS_SHOWN = "is_shown";
            public static final String ORDER = "display_order";
        }

        public static class Merges {
            public static final String ID = "field_id";
            public static final String NAME = "name";
            public static final String TAG = "field_name";
            public static final String LIST = "list";
            public static final String REQUIRED = "required";
            public static final String JSON = "field";
            public static final String IS_SHOWN = "is_shown";
            public static final String ORDER = "display_order";
        }
    }

    /**
     * Plain holder pairing a list id with its display name; the fields are package-private and
     * have no accessors.
     */
    public static class MailChimpList {
        String name, id;

        public MailChimpList(String id, String name) {
            this.name = name;
            this.id = id;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public Database(Context ctx) {

        // A null CursorFactory gives the default cursor type; the database file itself is only
        // opened or created on the first getReadableDatabase or getWritableDatabase call.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

        context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Creates the four tables of the current schema; also called after the drop in onUpgrade
        // and by the Upgrader after renaming, so it must only use names that are free at that
        // point.
        db.execSQL(CREATE_FIELD_TABLE);
        db.execSQL(CREATE_GROUPS_TABLE);
        db.execSQL(CREATE_LIST_TABLE);
        db.execSQL(CREATE_SUBSCRIPTION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Versions below 3 are migrated with their data kept; the rename-and-copy path needs every
        // old table to exist, hence the groups table created first for version 1.
        if(oldVersion < 3) {
            // Version 1 had no groups table, and the upgrade renames it.
            if(oldVersion == 1) db.execSQL(CREATE_GROUPS_TABLE);
            new Upgrader().upgrade(db);
        }
        else if(oldVersion == 1 && newVersion == 2) {
            db.execSQL(CREATE_GROUPS_TABLE);
        }
        else {
            // Logs that the database is being upgraded 
            Logger.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // Kills the table and existing data
            db.execSQL("DROP TABLE IF EXISTS " + MERGES_TABLE);
            // The drop runs for all four tables, so any version path that reaches this branch
            // loses lists, fields, groups and queued subscriptions alike.
            db.execSQL("DROP TABLE IF EXISTS " + LIST_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SUBSCRIPTION_TABLE);

            // Recreate the data
            onCreate(db);
        }
    }


    /**
     * The three arrays are parallel: index i of order and shown describes tags[i]. The size check
     * runs before anything is deleted, so a mismatch leaves the stored rows untouched.
     */
    public void insertMergeVars(String listId, MergeVar[] tags, int[] order, boolean[] shown) {
        if(tags.length != order.length || order.length != shown.length) {
            throw new IllegalArgumentException("groups, order, shown must all be the same size!");
        }
        // Example: three tags with order {2, 0, 1} are stored with display_order 2, 0 and 1, so
        // getMergeVarsAsList later returns tags[1], tags[2], tags[0].
        ContentValues[] values = new ContentValues[tags.length];
        for(int i = 0; i < tags.length; i++) {
            ContentValues cv = new ContentValues();
            values[i] = cv;
            cv.put(Cols.Merges.NAME, tags[i].getName());
            cv.put(Cols.Merges.TAG, tags[i].getTag());
            cv.put(Cols.Merges.REQUIRED, tags[i].isRequired());
            // The JSON column is what readers deserialize; name, tag and required are copies kept
            // only so rows can be filtered and matched.
            cv.put(Cols.Merges.JSON, Serializer.toJson(tags[i]));
            cv.put(Cols.Merges.LIST, listId);
            cv.put(Cols.Merges.IS_SHOWN, shown[i] ? 1 : 0);
            cv.put(Cols.Merges.ORDER, order[i]);

        }

        ContentResolver cr = context.getContentResolver();
        // Deleting the list's existing rows first makes this a full replacement, so a field absent
        // from tags disappears rather than keeping stale order or visibility.
        cr.delete(CONTENT_URI_MERGES, Cols.Merges.LIST + "=?", new String[]{listId});
        cr.bulkInsert(CONTENT_URI_MERGES, values);
        // Passing false for syncToNetwork means only local observers are told; the same holds for
        // the other notifyChange calls in these methods.
        cr.notifyChange(CONTENT_URI_MERGES, null, false);
    }

    /**
     * Rows are matched on list and tag, so index is written as the new display_order of that one
     * field; other fields are not renumbered, so two fields can end up sharing an order.
     */
    public void updateMergeOrder(String listId, String tag, int index) {
        String where = Cols.Merges.LIST + "=? AND " + Cols.Merges.TAG + "=?";
        ContentValues cv = new ContentValues();
        cv.put(Cols.Merges.ORDER, index);
        ContentResolver cr = context.getContentResolver();
        cr.update(CONTENT_URI_MERGES, cv, where, new String[]{listId, tag});
        cr.notifyChange(CONTENT_URI_MERGES, null, false);
    }

    /**
     * Visibility is stored as 1 or 0 in the is_shown column; a tag that does not exist for the
     * list updates nothing and raises no error.
     */
    public void updateMergeVisibility(String listId, String tag, boolean isShown) {
        String where = Cols.Merges.LIST + "=? AND " + Cols.Merges.TAG + "=?";
        ContentValues cv = new ContentValues();
        cv.put(Cols.Merges.IS_SHOWN, isShown ? 1 : 0);
        ContentResolver cr = context.getContentResolver();
        cr.update(CONTENT_URI_MERGES, cv, where, new String[]{listId, tag});
        cr.notifyChange(CONTENT_URI_MERGES, null, false);
    }

    /**
     * Reads only the JSON column, ordered by display_order ascending, and rebuilds each MergeVar
     * with the Serializer; an unknown listId yields an empty list.
     */
    public List<MergeVar> getMergeVarsAsList(String listId) {
        List<MergeVar> vars = new ArrayList<MergeVar>();
        Cursor c = context.getContentResolver().query(CONTENT_URI_MERGES,
                new String[] { Cols.Merges.JSON },
                Cols.Merges.LIST + "=?",
                new String[] { listId },
                Cols.Merges.ORDER);
        if(c.moveToFirst()) {
             while(!c.isAfterLast()) {
                 vars.add(Serializer.fromJson(c.getString(0), MergeVar.class));
                 c.moveToNext();
             }
        }
        c.close();
        return vars;
    }

    /**
     * Same replace-by-list pattern as insertMergeVars, with groups, order and shown as parallel
     * arrays checked for equal length before any change.
     */
    public void insertGroups(String listId, InterestGroup[] groups, int[] order, boolean[] shown) {
        if(groups.length != order.length || order.length != shown.length) {
            throw new IllegalArgumentException("groups, order, shown must all be the same size!");
        }
        ContentValues[] values = new ContentValues[groups.length];
        for(int i = 0; i < groups.length; i++) {
            ContentValues cv = new ContentValues();
            values[i] = cv;
            cv.put(Cols.Groups.ID, groups[i].getId());
            cv.put(Cols.Groups.NAME, groups[i].getName());
            cv.put(Cols.Groups.JSON, Serializer.toJson(groups[i]));
            cv.put(Cols.Groups.LIST, listId);
            cv.put(Cols.Groups.IS_SHOWN, shown[i] ? 1 : 0);
            cv.put(Cols.Groups.ORDER, order[i]);
        }

        ContentResolver cr = context.getContentResolver();
        cr.delete(CONTENT_URI_GROUPS, Cols.Groups.LIST + "=?", new String[]{listId});
        cr.bulkInsert(CONTENT_URI_GROUPS, values);
        cr.notifyChange(CONTENT_URI_GROUPS, null, false);
    }

    /**
     * Groups are matched on list and group name rather than group id, so every group of that list
     * sharing the name gets the new order.
     */
    public void updateGroupOrder(String listId, String groupName, int order) {
        String where = Cols.Groups.LIST + "=? AND " + Cols.Groups.NAME + "=?";
        ContentValues cv = new ContentValues();
        cv.put(Cols.Groups.ORDER, order);
        ContentResolver cr = context.getContentResolver();
        cr.update(CONTENT_URI_GROUPS, cv, where, new String[]{listId, groupName});
        cr.notifyChange(CONTENT_URI_GROUPS, null, false);
    }

    /**
     * Like updateGroupOrder, the name is the match key, so the caller must pass the name as
     * stored.
     */
    public void updateGroupVisibility(String listId, String groupName, boolean isShown) {
        String where = Cols.Groups.LIST + "=? AND " + Cols.Groups.NAME + "=?";
        ContentValues cv = new ContentValues();
        cv.put(Cols.Groups.IS_SHOWN, isShown ? 1 : 0);
        ContentResolver cr = context.getContentResolver();
        cr.update(CONTENT_URI_GROUPS, cv, where, new String[]{listId, groupName});
        cr.notifyChange(CONTENT_URI_GROUPS, null, false);
    }

    /**
     * Rebuilds InterestGroup objects from the JSON column in display_order sequence; is_shown is
     * not applied here, so hidden groups are returned too.
     */
    public List<InterestGroup> getGroupsAsList(String listId) {
        List<InterestGroup> groups = new ArrayList<InterestGroup>();
        Cursor c = context.getContentResolver().query(CONTENT_URI_GROUPS,
                new String[] { Cols.Groups.JSON },
                Cols.Groups.LIST + "=?",
                new String[] { listId },
                Cols.Groups.ORDER);
        if(c.moveToFirst()) {
             while(!c.isAfterLast()) {
                 groups.add(Serializer.fromJson(c.getString(0), InterestGroup.class));
                 c.moveToNext();
             }
        }
        c.close();
        return groups;
    }

    /**
     * We really only care if it succeeded or failed at this point
     * 
     * @return whether any rows were deleted
     */
    public boolean deleteAllLists() {

        // A null selection deletes every list row; the count returned by the provider is the only
        // result checked.
        int rowsDeleted = context.getContentResolver().delete(CONTENT_URI_LISTS, null, null);

        // False both when the table was already empty and when nothing matched, so callers cannot
        // tell those apart from this result.
        return rowsDeleted > 0;
    }

    /**
     * Varargs, so calling with no lists still runs the delete and leaves the table empty; merge
     * fields and groups of removed lists are not touched.
     */
    public void insertLists(MailingList...lists) {
        ContentValues[] values = new ContentValues[lists.length];
        for(int i = 0; i < lists.length; i++) {
            ContentValues cv = new ContentValues();
            values[i] = cv;
            cv.put(Cols.Lists.ID, lists[i].getId());
            cv.put(Cols.Lists.NAME, lists[i].getName());
        }

        ContentResolver cr = context.getContentResolver();
        cr.delete(CONTENT_URI_LISTS, null, null);
        cr.bulkInsert(CONTENT_URI_LISTS, values);
        cr.notifyChange(CONTENT_URI_LISTS, null, false);
    }

    /**
     * Projection order matters: getSubscriptionAt reads column 0 as JSON, 1 as id and 2 as
     * created_at.
     */
    public List<Subscription> getAllSubscriptions() {

        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
        Cursor c = context.getContentResolver().query(CONTENT_URI_SUBSCRIPTIONS,
                new String[]{Cols.Subscriptions.JSON, Cols.Subscriptions.ID,
                        Cols.Subscriptions.CREATED_AT, Cols.Subscriptions.UPLOADED_AT},
                null,
                null,
                null);

        try {
            // Iterating by row count rather than moveToNext results means zero rows simply skip
            // the loop even though moveToFirst returned false.
            int numRows = c.getCount();

            c.moveToFirst();

            for (int i = 0; i < numRows; ++i) {
                Subscription subs = getSubscriptionAt(c);
                subscriptions.add(subs);
                c.moveToNext();
            }
        } catch (SQLException e) {
            Logger.e(TAG, e.toString());
        } finally {
            c.close();
        }

        return subscriptions;
    }

    @SuppressWarnings("unused")
    public List<Subscription> getAllPendingSubscriptions() {

        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
        // Filters on the stored status text equal to the PENDING name, which is how
        // insertSubscription and updateSubscription write the status.
        Cursor c = context.getContentResolver().query(CONTENT_URI_SUBSCRIPTIONS,
                new String[]{Cols.Subscriptions.JSON, Cols.Subscriptions.ID,
                        Cols.Subscriptions.CREATED_AT, Cols.Subscriptions.UPLOADED_AT},
                Cols.Subscriptions.STATUS + "=?", new String[]{String.valueOf(Subscription.Status.PENDING)},
                null);
        try {
            int numRows = c.getCount();

            c.moveToFirst();

            for (int i = 0; i < numRows; ++i) {
                Subscription subs = getSubscriptionAt(c);
                subscriptions.add(subs);
                c.moveToNext();
            }

        } catch (SQLException e) {
            Logger.e(TAG, e.toString());
        } finally {
            c.close();
        }

        return subscriptions;
    }

    /**
     * Expects the cursor already positioned on a row with the projection used by the two list
     * queries; uploaded_at at index 3 is not read.
     */
    private Subscription getSubscriptionAt(Cursor c) {

        String json = c.getString(0);
        int id = c.getInt(1);
        String createdAt = c.getString(2);

        // The JSON holds the whole object, so id and createdAt are then overwritten from the
        // columns, which are the values kept current by updateSubscription.
        Subscription subscription = Serializer.fromJson(json, Subscription.class);

        // A null created_at or one that fails to parse leaves createdAt as deserialized from the
        // JSON, with only a warning logged for the parse failure.
        if (createdAt != null) {
            try {
                subscription.createdAt = dateFormat.parse(createdAt);
            } catch (ParseException e) {
                Logger.w("Unparsable date: " + createdAt);
            }
        }

        subscription.id = id;

        return subscription;
    }

    /**
     * Returns the new row's _id, found by querying the URI that the provider's insert returned
     * rather than parsing it.
     */
    public long insertSubscription(Subscription subscription) {

        ContentValues values = new ContentValues();

        Gson gson = new Gson();
        // The whole object is stored as Gson JSON, while status is also written to its own column
        // so queries and deletes can filter without parsing.
        String json = gson.toJson(subscription);
        values.put(Cols.Subscriptions.JSON, json);
        values.put(Cols.Subscriptions.STATUS, subscription.status.toString());
        // created_at is set explicitly here, formatted in the default time zone of
        // SimpleDateFormat, so the column default is not used for these rows.
        values.put(Cols.Subscriptions.CREATED_AT, dateFormat.format(new Date()));

        ContentResolver cr = context.getContentResolver();

        Uri uri = cr.insert(CONTENT_URI_SUBSCRIPTIONS, values);
        cr.notifyChange(CONTENT_URI_SUBSCRIPTIONS, null, false);

        Cursor cursor = cr.query(uri, new String[]{_ID}, null, null, null);

        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Overwrites the JSON, status and created_at of the row whose _id equals subscription.id; an
     * id with no row updates nothing.
     */
    public void updateSubscription(Subscription subscription) {

        ContentValues values = new ContentValues();
        Gson gson = new Gson();
        String json = gson.toJson(subscription);

        values.put(Cols.Subscriptions.JSON, json);
        values.put(Cols.Subscriptions.ID, subscription.id);
        // A null createdAt is replaced with the current time, so saving a subscription read with
        // an unparsable date resets its timestamp.
        values.put(Cols.Subscriptions.CREATED_AT,
                subscription.createdAt == null ? dateFormat.format(new Date()) : dateFormat.format(subscription.createdAt));
        values.put(Cols.Subscriptions.STATUS, subscription.status.toString());

        ContentResolver cr = context.getContentResolver();
        cr.update(CONTENT_URI_SUBSCRIPTIONS, values, Cols.Subscriptions.ID + "=?",
                new String[]{String.valueOf(subscription.id)});
        cr.notifyChange(CONTENT_URI_SUBSCRIPTIONS, null, false);
    }

    /**
     * Removes every subscription regardless of status and reports whether at least one row went.
     */
    public boolean deleteAllSubscriptions() {
        int rowsDeleted = context.getContentResolver().delete(CONTENT_URI_SUBSCRIPTIONS, null, null);

        return rowsDeleted > 0;
    }

    /**
     * Deletes every subscription whose status is FAILED.
     *
     * @return whether or not the method successfully deleted any rows of the subscription table
     */
    public boolean deleteAllFailedSubscriptions() {
        // Matches the status column against the FAILED name; rows with a null status are never
        // matched.
        int rowsDeleted = context.getContentResolver().delete(CONTENT_URI_SUBSCRIPTIONS,
                Cols.Subscriptions.STATUS + "=?", new String[]{String.valueOf(Cols.Subscriptions.Status.FAILED)});

        return rowsDeleted > 0;
    }

    /**
     * Counterpart of deleteAllFailedSubscriptions for SUCCESS rows; PENDING rows are always kept.
     */
    public boolean deleteAllSuccessfulSubscriptions() {
        int rowsDeleted = context.getContentResolver().delete(CONTENT_URI_SUBSCRIPTIONS,
                Cols.Subscriptions.STATUS + "=?", new String[] { String.valueOf(Cols.Subscriptions.Status.SUCCESS) });

        return rowsDeleted > 0;
    }

    /**
     * Inner class so it can call the outer onCreate and reach context; it works on the raw
     * database passed to onUpgrade rather than the provider.
     */
    private class Upgrader {

        private void upgrade(SQLiteDatabase db) {
                // Everything up to setTransactionSuccessful is one transaction, so an exception
                // from any copy step rolls back the renames and new tables together.
                db.beginTransaction();
            try {
                String[] tables = new String[] { LIST_TABLE, MERGES_TABLE, GROUPS_TABLE, SUBSCRIPTION_TABLE };

                for(String table : tables) {
                    // Renaming before onCreate frees the table names; the old_ copies are then
                    // read as the migration source.
                    db.execSQL("ALTER table "+table+" RENAME TO 'old_"+table+"'");
                }

                onCreate(db);

                // Each copy step reads its old_ table and inserts into the freshly created one, so
                // all of them must run after onCreate.
                upgradeLists(db);
                upgradeMergeTags(db);
                upgradeGroups(db);
                upgradeText(db);
                upgradeSubscriptions(db);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

                // Reached only when the transaction block did not throw; subscriptions get no
                // notification here.
                context.getContentResolver().notifyChange(CONTENT_URI_MERGES, null);
                context.getContentResolver().notifyChange(CONTENT_URI_LISTS, null);
                context.getContentResolver().notifyChange(CONTENT_URI_GROUPS, null);
        }

        private void upgradeText(SQLiteDatabase db) {
            Cursor c = null;
            try {
                // Reads the texts table; only rows named Content, Button and Title are passed on,
                // and any other name is skipped.
                c = db.rawQuery("select text, text_name from texts", null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    String name = c.getString(1);
                    JSONObject obj = new JSONObject(c.getString(0));
                    // The name inside the JSON is lowercased before deserializing into Text; a
                    // missing name key throws JSONException.
                    obj.put("name", obj.getString("name").toLowerCase());
                    Text text = Serializer.fromJson(obj.toString(), Text.class);
                    if("Content".equals(name)) {
                        Chimpadeedoo.setDescription(context, text);
                    } else if("Button".equals(name)) {
                        Chimpadeedoo.setButton(context, text);
                    } else if("Title".equals(name)) {
                        Chimpadeedoo.setTitle(context, text);
                    }
                    c.moveToNext();
                }

            } catch(JSONException e) {
                e.printStackTrace();
            } finally {
                if(c != null) c.close();
            }
        }

        private void upgradeSubscriptions(SQLiteDatabase db) {
            Cursor c = null;
            try {
                // Maps old columns to new ones by position: subscription_id becomes _id, keeping
                // ids stable, and the old uploaded column fills uploaded_at.
                c = db.rawQuery("select subscription, subscription_id, subscription_status, created_at, uploaded from old_subscriptions", null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    values.put(Cols.Subscriptions.JSON, c.getString(0));
                    values.put(Cols.Subscriptions.ID, c.getString(1));
                    values.put(Cols.Subscriptions.STATUS, c.getString(2));
                    values.put(Cols.Subscriptions.CREATED_AT, c.getString(3));
                    values.put(Cols.Subscriptions.UPLOADED_AT, c.getString(4));
                    db.insert(SUBSCRIPTION_TABLE, null, values);
                    c.moveToNext();
                }

            } finally {
                if(c != null) c.close();
            }
        }

        private void upgradeLists(SQLiteDatabase db) {
            Cursor c = null;
            try {
                // Copies id and name only; _id values are regenerated by the new table.
                c = db.rawQuery("select list_id, list_name from old_lists", null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    ContentValues cv = new ContentValues();
                    cv.put(Cols.Lists.ID, c.getString(0));
                    cv.put(Cols.Lists.NAME, c.getString(1));
                    db.insert(LIST_TABLE, null, cv);
                    c.moveToNext();
                }

            } finally {
                if(c != null) c.close();
            }
        }

        /**
         * First collects the distinct list ids, then re-queries per list so each inserted row gets
         * its list value from the loop variable.
         */
        private void upgradeMergeTags(SQLiteDatabase db) {
            List<String> lists = new ArrayList<String>();

            Cursor c = null;
            try {
                c = db.rawQuery("select distinct list from old_fields", null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    lists.add(c.getString(0));
                    c.moveToNext();
                }
            } finally {
                if(c != null) c.close();
            }

            for(String list : lists) {
                try {
                    c = db.query("old_fields", new String[] { Cols.Merges.JSON }, Cols.Merges.LIST+"=?",
                            new String[] {list }, null, null, null);
                    c.moveToFirst();
                    while(!c.isAfterLast()) {
                        JSONObject json = new JSONObject(c.getString(0));
                        // Rewrites old keys to the names loadFromJson reads: size gets a string
                        // value, type is copied to field_type and required to req; a missing type
                        // or required throws.
                        json.put("size", json.optString("size"));
                        json.put("field_type", json.getString("type"));
                        json.put("req", json.getBoolean("required"));
                        MergeVar tag = new MergeVar();
                        tag.loadFromJson(json);
                        ContentValues cv = new ContentValues();
                        cv.put(Cols.Merges.NAME, tag.getName());
                        cv.put(Cols.Merges.TAG, tag.getTag());
                        cv.put(Cols.Merges.REQUIRED, tag.isRequired());
                        cv.put(Cols.Merges.JSON, Serializer.toJson(tag));
                        cv.put(Cols.Merges.LIST, list);
                        // Visibility comes from the old show key and order from optInt, which
                        // gives 0 when the key is absent.
                        cv.put(Cols.Merges.IS_SHOWN, json.getBoolean("show") ? 1 : 0);
                        cv.put(Cols.Merges.ORDER, json.optInt("order"));
                        db.insert(MERGES_TABLE, null, cv);

                        System.out.println(json.getBoolean("show"));
                        c.moveToNext();

                    }
                } catch(JSONException e) {
                    throw new RuntimeException(e);
                } finally {
                    c.close();
                }
            }
        }

        private void upgradeGroups(SQLiteDatabase db) {
            List<String> lists = new ArrayList<String>();

            Cursor c = null;
            try {
                c = db.rawQuery("select distinct list from old_groups", null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    lists.add(c.getString(0));
                    c.moveToNext();
                }
            } finally {
                if(c != null) c.close();
            }

            for(String list : lists) {
                try {
                    c = db.query("old_groups", new String[] { Cols.Groups.JSON }, Cols.Groups.LIST+"=?",
                            new String[] {list }, null, null, null);
                    c.moveToFirst();
                    while(!c.isAfterLast()) {
                        JSONObject json = new JSONObject(c.getString(0));
                        // The old options array is moved to the groups key, and putting null
                        // removes options from the object before loadFromJson reads it.
                        json.put("groups", json.optJSONArray("options"));
                        json.put("options", null);
                        InterestGroup group = new InterestGroup();
                        group.loadFromJson(json);
                        ContentValues cv = new ContentValues();
                        cv.put(Cols.Groups.ID, group.getId());
                        cv.put(Cols.Groups.NAME, group.getName());
                        cv.put(Cols.Groups.JSON, Serializer.toJson(group));
                        cv.put(Cols.Groups.LIST, list);
                        cv.put(Cols.Groups.IS_SHOWN, json.getBoolean("show") ? 1 : 0);
                        // Order is taken from the loaded group's display order, not from an order
                        // key in the old JSON as the merge field copy does.
                        cv.put(Cols.Groups.ORDER, group.getDisplayOrder());
                        db.insert(GROUPS_TABLE, null, cv);
                        c.moveToNext();

                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                } finally {
                    c.close();
                }
            }
        }
    }
}
