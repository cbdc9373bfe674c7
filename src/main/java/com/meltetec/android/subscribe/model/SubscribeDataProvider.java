/*
 * Exposes a local SQLite cache of eight tables through Android's ContentProvider interface,
 * routing each request by its URI path to one table. A static UriMatcher turns the incoming URI
 * into an integer code, and each CRUD method switches on that code to pick the table name. Reads,
 * deletes and updates go through SelectionBuilder, while inserts call SQLiteDatabase directly.
 * Every write ends by notifying observers of the exact URI it was given, and query registers its
 * cursor on that same URI so that watchers refresh. The nested helper owns the schema and is
 * shared by all methods through one field set in onCreate, and applyBatch wraps a list of
 * operations in one transaction by calling back into these same methods.
 */
package com.meltetec.android.subscribe.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.meltetec.android.chimpbot2.model.SelectionBuilder;

import java.util.ArrayList;

public class SubscribeDataProvider extends ContentProvider {
    /**
     * Log tag for the verbose trace written at the start of query, insert, delete and update.
     */
    private final static String TAG = "SubscribeDataProvider";

    /**
     * Read once, when the static block below registers the paths, so every registered URI uses the
     * contract's authority; a later reassignment would not change the matcher.
     */
    private static String AUTHORITY = SubscribeDataContract.CONTENT_AUTHORITY;
    /**
     * File name handed to the helper; SQLiteOpenHelper creates the file under the app's database
     * directory on first open.
     */
    private static String DATABASE_NAME = "subscribe_data.db";

    /**
     * Single helper shared by every method. It is set in onCreate, which the framework runs before
     * any query or write reaches the provider.
     */
    private SubscribeDataDatabase mDatabaseHelper;

    /**
     * Match codes returned by sUriMatcher; each must be unique and differ from
     * UriMatcher.NO_MATCH. The silent codes sit one above their normal twin (6000/6001, 7000/7001)
     * and select the same table as that twin.
     */
    private static final int LIST_TOTAL_ITEMS = 1000;
    private static final int LIST_INSTANCES = 2000;
    private static final int MERGE_FIELD = 3000;
    private static final int INTEREST_CATEGORY = 4000;
    private static final int INTEREST = 5000;
    private static final int FORM = 6000;
    private static final int SILENT_FORM = 6001;
    private static final int FORM_FIELD = 7000;
    private static final int SILENT_FORM_FIELD = 7001;
    private static final int MEMBER = 8000;


    /**
     * Built with NO_MATCH as the root code, so any URI not registered below matches -1, falls into
     * each switch's default and throws UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only bare table paths are registered, with no "#" or "*" wildcard, so a URI carrying an
        // extra segment matches nothing: a URI ending in form matches FORM, but one ending in
        // form/42 does not.
        sUriMatcher.addURI(AUTHORITY, "list_total_items", LIST_TOTAL_ITEMS);
        sUriMatcher.addURI(AUTHORITY, "list_instance", LIST_INSTANCES);
        sUriMatcher.addURI(AUTHORITY, "merge_field", MERGE_FIELD);
        sUriMatcher.addURI(AUTHORITY, "interest_category", INTEREST_CATEGORY);
        sUriMatcher.addURI(AUTHORITY, "interest", INTEREST);
        sUriMatcher.addURI(AUTHORITY, "form", FORM);
        sUriMatcher.addURI(AUTHORITY, "silent_form", SILENT_FORM);
        sUriMatcher.addURI(AUTHORITY, "form_field", FORM_FIELD);
        sUriMatcher.addURI(AUTHORITY, "silent_form_field", SILENT_FORM_FIELD);
        sUriMatcher.addURI(AUTHORITY, "member", MEMBER);
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file. The database is opened, and created
        // through SubscribeDataDatabase.onCreate if missing, on the first getReadableDatabase or
        // getWritableDatabase call. Returning true reports the provider as loaded.
        mDatabaseHelper = new SubscribeDataDatabase(getContext(), DATABASE_NAME);
        return true;
    }

    /**
     * Resolves the table from the URI, lets SelectionBuilder apply the caller's selection,
     * projection and sort order, and returns a cursor registered for change notifications. Only
     * the codes listed in the switch are readable; any other code, including silent_form, reaches
     * default and throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query(uri=" + uri + ")");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        Cursor c;

        // The table names in these cases must match the CREATE TABLE names in
        // SubscribeDataDatabase; a mismatch surfaces only when the query runs.
        switch (match) {
            case LIST_TOTAL_ITEMS:
                builder.table("list_total_items").where(selection, selectionArgs);
                break;

            case LIST_INSTANCES:
                builder.table("list_instance").where(selection, selectionArgs);
                break;

            case MERGE_FIELD:
                builder.table("merge_field").where(selection, selectionArgs);
                break;

            case INTEREST_CATEGORY:
                builder.table("interest_category").where(selection, selectionArgs);
                break;

            case INTEREST:
                builder.table("interest").where(selection, selectionArgs);
                break;

            case FORM:
                builder.table("form").where(selection, selectionArgs);
                break;

            case FORM_FIELD:
                builder.table("form_field").where(selection, selectionArgs);
                break;

            // Reads the same form_field table as FORM_FIELD; the two codes differ only in which
            // URI the returned cursor watches.
            case SILENT_FORM_FIELD:
                builder.table("form_field").where(selection, selectionArgs);
                break;

            case MEMBER:
                builder.table("member").where(selection, selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Runs the query assembled in the switch, applying the caller's projection and sort order.
        c = builder.query(db, projection, sortOrder);
        Context ctx = getContext();
        assert ctx != null;
        // Ties the cursor to the request URI, so a later notifyChange on that same URI from
        // insert, update or delete tells the cursor's observers the data changed. The assert above
        // only checks when assertions are enabled; otherwise a null context throws
        // NullPointerException on this line.
        c.setNotificationUri(ctx.getContentResolver(), uri);
        return c;
    }

    /**
     * Returns null for every URI, so no MIME type is reported to callers of getType.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts values into the table chosen by the URI and returns that table's content URI with
     * the new row id appended. insertOrThrow raises SQLException on failure instead of returning
     * -1, so a failed insert never yields a URI ending in "/-1" and sends no notification. The log
     * line calls values.toString(), so null values throw NullPointerException before the database
     * is touched. Silent URIs have no case here and throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Uri result;

        assert db != null;
        final int match = sUriMatcher.match(uri);
        long newId;
        switch (match) {
            case LIST_TOTAL_ITEMS:
                // _id is INTEGER PRIMARY KEY, which aliases SQLite's rowid, so newId is the _id
                // given to the row; for example newId 42 yields the ListTotalItemsTable content
                // URI followed by "/42". Because apikeyhash is UNIQUE in this table, a second row
                // with the same hash throws SQLiteConstraintException here.
                newId = db.insertOrThrow("list_total_items", null, values);
                result = Uri.parse(SubscribeDataContract.ListTotalItemsTable.CONTENT_URI + "/" + newId);
                break;

            case LIST_INSTANCES:
                newId = db.insertOrThrow("list_instance", null, values);
                result = Uri.parse(SubscribeDataContract.ListInstanceTable.CONTENT_URI + "/" + newId);
                break;

            case MERGE_FIELD:
                newId = db.insertOrThrow("merge_field", null, values);
                result = Uri.parse(SubscribeDataContract.MergeFieldTable.CONTENT_URI + "/" + newId);
                break;

            case INTEREST_CATEGORY:
                newId = db.insertOrThrow("interest_category", null, values);
                result = Uri.parse(SubscribeDataContract.InterestCategoryTable.CONTENT_URI + "/" + newId);
                break;

            case INTEREST:
                newId = db.insertOrThrow("interest", null, values);
                result = Uri.parse(SubscribeDataContract.InterestTable.CONTENT_URI + "/" + newId);
                break;

            case FORM:
                newId = db.insertOrThrow("form", null, values);
                result = Uri.parse(SubscribeDataContract.FormTable.CONTENT_URI + "/" + newId);
                break;

            case FORM_FIELD:
                newId = db.insertOrThrow("form_field", null, values);
                result = Uri.parse(SubscribeDataContract.FormFieldTable.CONTENT_URI + "/" + newId);
                break;

            case MEMBER:
                newId = db.insertOrThrow("member", null, values);
                result = Uri.parse(SubscribeDataContract.MemberTable.CONTENT_URI + "/" + newId);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Context ctx = getContext();
        assert ctx != null;
        // Notifies observers of the request URI, and observers registered with
        // notifyForDescendants on a parent URI; the false argument asks for no network sync.
        ctx.getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    /**
     * Deletes the rows of the URI's table that match the caller's selection and returns the count
     * reported by SelectionBuilder. Observers are notified even when that count is 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(TAG, "delete(uri=" + uri + ")");
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        int count;

        assert db != null;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case LIST_TOTAL_ITEMS:
                count = builder.table("list_total_items").where(selection, selectionArgs).delete(db);
                break;

            case LIST_INSTANCES:
                count = builder.table("list_instance").where(selection, selectionArgs).delete(db);
                break;

            case MERGE_FIELD:
                count = builder.table("merge_field").where(selection, selectionArgs).delete(db);
                break;

            case INTEREST_CATEGORY:
                count = builder.table("interest_category").where(selection, selectionArgs).delete(db);
                break;

            case INTEREST:
                count = builder.table("interest").where(selection, selectionArgs).delete(db);
                break;

            case FORM:
                count = builder.table("form").where(selection, selectionArgs).delete(db);
                break;

            case FORM_FIELD:
                count = builder.table("form_field").where(selection, selectionArgs).delete(db);
                break;

            case MEMBER:
                count = builder.table("member").where(selection, selectionArgs).delete(db);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Context ctx = getContext();
        assert ctx != null;
        ctx.getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Accepts only the form, form_field and member tables and their silent variants; other
     * registered URIs such as merge_field reach default and throw. The returned count comes from
     * SelectionBuilder, and the URI is notified even when no row changed. values.toString() in the
     * log means null values throw NullPointerException first.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int count;

        // The silent URIs write to the same tables; only the notified URI differs.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case FORM:
                count = builder.table("form").where(selection, selectionArgs).update(db, values);
                break;

            case SILENT_FORM:
                count = builder.table("form").where(selection, selectionArgs).update(db, values);
                break;

            case FORM_FIELD:
                count = builder.table("form_field").where(selection, selectionArgs).update(db, values);
                break;

            case SILENT_FORM_FIELD:
                count = builder.table("form_field").where(selection, selectionArgs).update(db, values);
                break;

            case MEMBER:
                count = builder.table("member").where(selection, selectionArgs).update(db, values);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Context ctx = getContext();
        assert ctx != null;
        // For a silent URI this goes to the silent path, so observers of the plain form or
        // form_field URI, including cursors returned by query for those URIs, are not refreshed.
        ctx.getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Applies the operations in list order inside one SQLite transaction and returns their results
     * in that order; an empty list commits nothing and returns a zero-length array. Each apply
     * calls back into this provider's insert, update or delete, which get the database from the
     * same helper. The helper returns the same open database, so those writes join this
     * transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and i lets an operation resolve back-references only to earlier
                // operations, since later slots are still null. Each call also sends its own
                // change notification as it runs, before the commit.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation has returned. If any throws, this is skipped and
            // endTransaction in finally rolls back all writes of the batch before the exception
            // propagates.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }



    /**
     * Creates the eight tables on first open and, on a version change, drops and recreates them
     * all. The schema declares no foreign keys between the tables.
     */
    private static class SubscribeDataDatabase extends SQLiteOpenHelper {

        /**
         * Raising this number makes the helper call onUpgrade on the next open of an existing
         * file, which here discards all cached rows.
         */
        public static final int DATABASE_VERSION = 1;

        /**
         * Each type and constraint fragment starts with a space so it can follow a column name
         * directly; for example "apikeyhash" + TYPE_TEXT + UNIQUE gives "apikeyhash TEXT UNIQUE".
         */
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_INTEGER = " INTEGER";
        private static final String TYPE_REAL = " REAL";
        private static final String PRIMARY_KEY = " PRIMARY KEY";
        private static final String UNIQUE = " UNIQUE";
        /**
         * Placed only between column definitions. The last column of each statement omits it so
         * the closing ")" follows directly, as in "total_items INTEGER)".
         */
        private static final String COMMA_SEP = ",";

        /**
         * Allows one row per hash, because the UNIQUE constraint rejects a second row with the
         * same apikeyhash. _id is filled automatically when the caller does not supply it.
         */
        private static final String SQL_CREATE_LIST_TOTAL_ITEMS =
                "CREATE TABLE " + "list_total_items" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP +
                        "apikeyhash"  + TYPE_TEXT  + UNIQUE + COMMA_SEP +
                        "total_items"  + TYPE_INTEGER +
                        ")";

        /**
         * Flattens a list record's contact, campaign-default and stats groups into prefixed
         * columns, with rates as REAL and counts as INTEGER. apikeyhash is not unique here, so
         * many rows may share one hash.
         */
        private static final String SQL_CREATE_LIST_INSTANCE =
                "CREATE TABLE " + "list_instance" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "apikeyhash"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_id"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_name"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_permission_reminder"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_use_archive_bar"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_instance_notify_on_subscribe"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_notify_on_unsubscribe"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_date_created"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_list_rating"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_instance_email_type_option"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_instance_subscribe_url_short"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_subscribe_url_long"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_beamer_address"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_visibility"  + TYPE_TEXT  + COMMA_SEP +
                        "list_instance_modules"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_company"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_address1"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_address2"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_city"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_state"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_zip"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_country"  + TYPE_TEXT  + COMMA_SEP +
                        "list_contact_phone"  + TYPE_TEXT  + COMMA_SEP +
                        "list_campaign_defaults_from_name"  + TYPE_TEXT  + COMMA_SEP +
                        "list_campaign_defaults_from_email"  + TYPE_TEXT  + COMMA_SEP +
                        "list_campaign_defaults_subject"  + TYPE_TEXT  + COMMA_SEP +
                        "list_campaign_defaults_language"  + TYPE_TEXT  + COMMA_SEP +
                        "list_stats_member_count"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_unsubscribe_count"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_cleaned_count"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_member_count_since_send" + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_unsubscribe_count_since_send"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_cleaned_count_since_send"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_campaign_count"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_campaign_last_sent"  + TYPE_TEXT  + COMMA_SEP +
                        "list_stats_merge_field_count"  + TYPE_INTEGER  + COMMA_SEP +
                        "list_stats_avg_sub_rate"  + TYPE_REAL  + COMMA_SEP +
                        "list_stats_avg_unsub_rate"  + TYPE_REAL  + COMMA_SEP +
                        "list_stats_target_sub_rate"  + TYPE_REAL  + COMMA_SEP +
                        "list_stats_open_rate"  + TYPE_REAL  + COMMA_SEP +
                        "list_stats_click_rate"  + TYPE_REAL  + COMMA_SEP +
                        "list_stats_last_sub_date"  + TYPE_TEXT  + COMMA_SEP +
                        "list_stats_last_unsub_date" + TYPE_TEXT +
                        ")";

        private static final String SQL_CREATE_MERGE_FIELD =
                "CREATE TABLE " + "merge_field" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "apikeyhash"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_merge_id"  + TYPE_INTEGER  + COMMA_SEP +
                        "merge_field_tag"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_name"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_type"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_required"  + TYPE_INTEGER  + COMMA_SEP +
                        "merge_field_default_value"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_public"  + TYPE_INTEGER  + COMMA_SEP +
                        "merge_field_display_order"  + TYPE_INTEGER  + COMMA_SEP +
                        "merge_field_options"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_help_text"  + TYPE_TEXT  + COMMA_SEP +
                        "merge_field_list_id" + TYPE_TEXT +
                        ")";

        /**
         * interest_category_display_order is declared TEXT, so SQLite compares it as text when
         * sorting and "10" sorts before "9". The interest table's display order is INTEGER and
         * sorts numerically.
         */
        private static final String SQL_CREATE_INTEREST_CATEGORY =
                "CREATE TABLE " + "interest_category" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "apikeyhash"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_category_list_id"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_category_id"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_category_title"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_category_display_order"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_category_type" + TYPE_TEXT +
                        ")";

        private static final String SQL_CREATE_INTEREST =
                "CREATE TABLE " + "interest" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "apikeyhash"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_category_id"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_list_id"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_id"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_name"  + TYPE_TEXT  + COMMA_SEP +
                        "interest_display_order" + TYPE_INTEGER +
                        ")";

        /**
         * form_id is not declared UNIQUE, so several rows may carry the same form_id; only _id is
         * guaranteed distinct.
         */
        private static final String SQL_CREATE_FORM =
                "CREATE TABLE " + "form" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "apikeyhash"  + TYPE_TEXT  + COMMA_SEP +
                        "form_id"  + TYPE_TEXT  + COMMA_SEP +
                        "form_list_instance_id"  + TYPE_TEXT  + COMMA_SEP +
                        "form_list_name"  + TYPE_TEXT  + COMMA_SEP +
                        "form_name"  + TYPE_TEXT  + COMMA_SEP +
                        "form_landscape_alignment"  + TYPE_TEXT  + COMMA_SEP +
                        "form_logo_path"  + TYPE_TEXT  + COMMA_SEP +
                        "form_logo_visibility"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_title_text"  + TYPE_TEXT  + COMMA_SEP +
                        "form_title_text_font"  + TYPE_TEXT  + COMMA_SEP +
                        "form_title_text_color"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_message_text"  + TYPE_TEXT  + COMMA_SEP +
                        "form_message_text_font"  + TYPE_TEXT  + COMMA_SEP +
                        "form_message_text_color"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_background_color"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_original_background_file_path"  + TYPE_TEXT  + COMMA_SEP +
                        "form_background_alpha"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_background_blur"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_button_text"  + TYPE_TEXT  + COMMA_SEP +
                        "form_button_text_font"  + TYPE_TEXT  + COMMA_SEP +
                        "form_button_text_color"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_button_background_color"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_opt_in_type"  + TYPE_TEXT  + COMMA_SEP +
                        "form_created_timestamp" + TYPE_INTEGER +
                        ")";

        /**
         * Unlike the earlier tables, form_field and member have no apikeyhash column, so a
         * selection on apikeyhash against either one fails with a no-such-column error.
         */
        private static final String SQL_CREATE_FORM_FIELD =
                "CREATE TABLE " + "form_field" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "form_field_form_id"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_id"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_type"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_name"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_choices"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_default_value"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_value_type"  + TYPE_TEXT  + COMMA_SEP +
                        "form_field_display_order"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_field_required"  + TYPE_INTEGER  + COMMA_SEP +
                        "form_field_visible" + TYPE_INTEGER +
                        ")";

        /**
         * The two map columns are single TEXT values, so any map stored there must be serialized
         * by the caller into a string.
         */
        private static final String SQL_CREATE_MEMBER =
                "CREATE TABLE " + "member" + " (" +
                        "_id" + " INTEGER" + PRIMARY_KEY + COMMA_SEP  +
                        "member_id"  + TYPE_TEXT  + COMMA_SEP +
                        "member_form_id"  + TYPE_TEXT  + COMMA_SEP +
                        "member_submitted_timestamp"  + TYPE_INTEGER  + COMMA_SEP +
                        "member_subscribed_timestamp"  + TYPE_INTEGER  + COMMA_SEP +
                        "member_merge_fields_map"  + TYPE_TEXT  + COMMA_SEP +
                        "member_interest_categories_map"  + TYPE_TEXT  + COMMA_SEP +
                        "member_status"  + TYPE_TEXT  + COMMA_SEP +
                        "member_error" + TYPE_TEXT +
                        ")";

        /**
         * IF EXISTS lets onUpgrade run without error even when a table was never created.
         */
        private static final String SQL_DELETE_LIST_TOTAL_ITEMS =
                "DROP TABLE IF EXISTS " + "list_total_items";
        private static final String SQL_DELETE_LIST_INSTANCE =
                "DROP TABLE IF EXISTS " + "list_instance";
        private static final String SQL_DELETE_MERGE_FIELD =
                "DROP TABLE IF EXISTS " + "merge_field";
        private static final String SQL_DELETE_INTEREST_CATEGORY =
                "DROP TABLE IF EXISTS " + "interest_category";
        private static final String SQL_DELETE_INTEREST =
                "DROP TABLE IF EXISTS " + "interest";
        private static final String SQL_DELETE_FORM =
                "DROP TABLE IF EXISTS " + "form";
        private static final String SQL_DELETE_FORM_FIELD =
                "DROP TABLE IF EXISTS " + "form_field";
        private static final String SQL_DELETE_MEMBER =
                "DROP TABLE IF EXISTS " + "member";

        /**
         * Passes null as the CursorFactory, so default cursors are used, and DATABASE_VERSION as
         * the schema version the helper compares on open.
         */
        public SubscribeDataDatabase(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * Called once, when the database file is first created. SQLiteOpenHelper runs it inside a
         * transaction, so a failing statement leaves no partial schema.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LIST_TOTAL_ITEMS);
            db.execSQL(SQL_CREATE_LIST_INSTANCE);
            db.execSQL(SQL_CREATE_MERGE_FIELD);
            db.execSQL(SQL_CREATE_INTEREST_CATEGORY);
            db.execSQL(SQL_CREATE_INTEREST);
            db.execSQL(SQL_CREATE_FORM);
            db.execSQL(SQL_CREATE_FORM_FIELD);
            db.execSQL(SQL_CREATE_MEMBER);
        }

        /**
         * Ignores oldVersion and newVersion: every upgrade drops all eight tables and rebuilds
         * them through onCreate, so the cache restarts empty. It runs on the next open after
         * DATABASE_VERSION increases.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_LIST_TOTAL_ITEMS);
            db.execSQL(SQL_DELETE_LIST_INSTANCE);
            db.execSQL(SQL_DELETE_MERGE_FIELD);
            db.execSQL(SQL_DELETE_INTEREST_CATEGORY);
            db.execSQL(SQL_DELETE_INTEREST);
            db.execSQL(SQL_DELETE_FORM);
            db.execSQL(SQL_DELETE_FORM_FIELD);
            db.execSQL(SQL_DELETE_MEMBER);
            onCreate(db);
        }
    }
}
