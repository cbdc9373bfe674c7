/*
 * Runs queries, inserts, updates, deletes and batches on the stored login accounts. Each call
 * turns its URI into a SelectionBuilder through sUriMatcher, adds the caller's selection, and runs
 * it on the database that getDatabase opens lazily; writes then notify observers of the URI.
 * buildUriMatcher must run after AUTHORITY is set and before any call, because match on a null
 * sUriMatcher throws.
 */
package com.meltetec.android.chimpbot2.model.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.meltetec.android.chimpbot2.model.SelectionBuilder;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract.LoginAccountTable;

import java.util.ArrayList;

/**
 * Content provider over the login_account table. Its authority and database name are set by
 * InitHelper.init, which runs after this provider's onCreate, so both are read only on first use.
 */
public class ChimpBotProvider extends ContentProvider {
    /**
     * Static, so all instances in the process share one authority and one database file name.
     */
    public static String AUTHORITY;
    public static String DATABASE_NAME;

    /**
     * Codes from sUriMatcher.match; any other URI gives NO_MATCH, which the default branch and
     * insert reject with UnsupportedOperationException.
     */
    private static final int LOGIN_ACCOUNT = 1000;
    private static final int LOGIN_ACCOUNT_APIKEYHASH = 1001;

    /**
     * Built by buildUriMatcher once AUTHORITY is set, since the authority is not known when the
     * class loads.
     */
    private static UriMatcher sUriMatcher;

    private ChimpBotDatabase mDatabaseHelper;

    public static void buildUriMatcher() {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, ChimpBotContract.PATH_LOGIN_ACCOUNT, LOGIN_ACCOUNT);
        // "*" matches exactly one segment of any text, so any single extra segment is taken as an
        // apikeyhash and two extra segments match nothing.
        sUriMatcher.addURI(AUTHORITY, ChimpBotContract.PATH_LOGIN_ACCOUNT + "/*",
                LOGIN_ACCOUNT_APIKEYHASH);
    }

    /**
     * Opens nothing, because the database name may still be null at this point; getDatabase opens
     * the database on first use.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Creates the helper on first use, after InitHelper.init has named the database file. A null
     * name would give an in-memory database that loses the accounts with the process.
     */
    private synchronized SQLiteDatabase getDatabase() {
        // The method is synchronized because provider calls can arrive on several binder threads;
        // without it two threads could each build a helper.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new ChimpBotDatabase(getContext(), DATABASE_NAME);
        }
        return mDatabaseHelper.getWritableDatabase();
    }

    /**
     * The table URI selects every row; a URI with an apikeyhash as its last segment selects that
     * account only. The segment is read decoded, so a hash ending in "=" matches as stored.
     */
    private SelectionBuilder buildSelection(Uri uri) {
        SelectionBuilder builder = new SelectionBuilder().table(LoginAccountTable.TABLE_NAME);
        switch (sUriMatcher.match(uri)) {
            case LOGIN_ACCOUNT:
                return builder;
            case LOGIN_ACCOUNT_APIKEYHASH:
                return builder.where(LoginAccountTable.COLUMN_NAME_APIKEYHASH + "=?",
                        uri.getLastPathSegment());
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The caller's clause is ANDed after the hash clause, so its arguments follow the hash: a
        // URI ending in abc with selection x=? and arguments [1] runs (<hash column>=?) AND (x=?)
        // with [abc, 1].
        Cursor c = buildSelection(uri).where(selection, selectionArgs)
                .query(getDatabase(), projection, sortOrder);
        // Registers this URI so that notifyChange from insert, update or delete on it makes a
        // loader holding this cursor requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * apikeyhash is UNIQUE, so inserting an account that is already stored replaces its row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI accepts inserts, since the hash comes from values rather than from
        // the path.
        if (sUriMatcher.match(uri) != LOGIN_ACCOUNT) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // REPLACE deletes the row holding the same apikeyhash before inserting, so columns absent
        // from values are not carried over from the old row.
        long id = getDatabase().insertWithOnConflict(LoginAccountTable.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null, false);
        // Appends the row id; buildSelection would read that segment as an apikeyhash, not as an
        // _ID.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = buildSelection(uri).where(selection, selectionArgs)
                .update(getDatabase(), values);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With the table URI and no selection, SelectionBuilder adds no WHERE clause and every
        // stored account is deleted.
        int count = buildSelection(uri).where(selection, selectionArgs).delete(getDatabase());
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Applies every operation in one transaction: if one throws, none of the batch is kept.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                // Each operation gets the results so far, so it can back-reference an earlier
                // result such as an inserted id; its insert, update or delete runs on this same db
                // and joins the open transaction.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on throw alike, and commits only if setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }
    }

    private static class ChimpBotDatabase extends SQLiteOpenHelper {
        /**
         * The version recorded in the file; raising it makes the next open call onUpgrade.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * _ID as INTEGER PRIMARY KEY is SQLite's rowid, the id that insert returns. This column
         * order is the order a null projection returns.
         */
        private static final String SQL_CREATE_LOGIN_ACCOUNT =
                "CREATE TABLE " + LoginAccountTable.TABLE_NAME + " ("
                        + LoginAccountTable._ID + " INTEGER PRIMARY KEY,"
                        + LoginAccountTable.COLUMN_NAME_APIKEYHASH + " TEXT UNIQUE,"
                        + LoginAccountTable.COLUMN_NAME_APIKEY + " TEXT,"
                        + LoginAccountTable.METADATA_DC + " TEXT,"
                        + LoginAccountTable.METADATA_ROLE + " TEXT,"
                        + LoginAccountTable.METADATA_ACCOUNTNAME + " TEXT,"
                        + LoginAccountTable.METADATA_USER_ID + " INTEGER,"
                        + LoginAccountTable.METADATA_LOGIN_URL + " TEXT,"
                        + LoginAccountTable.METADATA_API_ENDPOINT + " TEXT,"
                        + LoginAccountTable.METADATA_LOGIN_EMAIL + " TEXT,"
                        + LoginAccountTable.METADATA_LOGIN_AVATAR + " TEXT,"
                        + LoginAccountTable.METADATA_LOGIN_LOGIN_ID + " INTEGER,"
                        + LoginAccountTable.METADATA_LOGIN_LOGIN_NAME + " TEXT,"
                        + LoginAccountTable.METADATA_LOGIN_LOGIN_EMAIL + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_ACCOUNT_ID + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_ACCOUNT_NAME + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_LAST_LOGIN + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_TOTAL_SUBSCRIBERS + " INTEGER,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_COMPANY + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_ADDRESS_1 + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_ADDRESS_2 + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_CITY + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_STATE + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_ZIP + " TEXT,"
                        + LoginAccountTable.ACCOUNT_DETAILS_CONTACT_COUNTRY + " TEXT)";

        ChimpBotDatabase(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LOGIN_ACCOUNT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops every stored account rather than migrating it, then rebuilds the empty table.
            db.execSQL("DROP TABLE IF EXISTS " + LoginAccountTable.TABLE_NAME);
            onCreate(db);
        }
    }
}
