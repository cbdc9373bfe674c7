/*
 * Exposes four tables of the legacy database through content URIs built from AUTHORITY and the
 * table names, plus a per-row URI for subscriptions. Each call matches the URI to a code and maps
 * the code to a table, adding an _id condition for a row URI. SelectionBuilder then adds the
 * caller's selection and runs the query, update or delete. Inserts skip the builder and write
 * straight to the table. Queries register the request URI for change notification.
 */
package com.meltetec.chimpadeedoo.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.meltetec.android.chimpbot2.model.SelectionBuilder;
import com.meltetec.chimpadeedoo.Database;

/**
 * Content provider over the legacy Chimpadeedoo database, one path per Database table. Its callers
 * call notifyChange themselves after each write, so it does not.
 */
public class ChimpadeedooProvider extends ContentProvider {
    public static final String AUTHORITY = "com.meltetec.chimpadeedoo.data";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI_LISTS =
            Uri.withAppendedPath(BASE_CONTENT_URI, Database.LIST_TABLE);
    public static final Uri CONTENT_URI_MERGES =
            Uri.withAppendedPath(BASE_CONTENT_URI, Database.MERGES_TABLE);
    public static final Uri CONTENT_URI_GROUPS =
            Uri.withAppendedPath(BASE_CONTENT_URI, Database.GROUPS_TABLE);
    public static final Uri CONTENT_URI_SUBSCRIPTIONS =
            Uri.withAppendedPath(BASE_CONTENT_URI, Database.SUBSCRIPTION_TABLE);

    /**
     * Match codes. Only subscriptions has a row-level code, so list, merge and group URIs with an
     * id appended match nothing and are rejected.
     */
    private static final int LISTS = 1000;
    private static final int MERGES = 2000;
    private static final int GROUPS = 3000;
    private static final int SUBSCRIPTIONS = 4000;
    private static final int SUBSCRIPTION_ID = 4001;

    /**
     * A subscription's row URI, as insert returns it, selects that row by _id.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Table paths take no id; "#" in the last pattern matches a numeric segment only.
        sUriMatcher.addURI(AUTHORITY, Database.LIST_TABLE, LISTS);
        sUriMatcher.addURI(AUTHORITY, Database.MERGES_TABLE, MERGES);
        sUriMatcher.addURI(AUTHORITY, Database.GROUPS_TABLE, GROUPS);
        sUriMatcher.addURI(AUTHORITY, Database.SUBSCRIPTION_TABLE, SUBSCRIPTIONS);
        sUriMatcher.addURI(AUTHORITY, Database.SUBSCRIPTION_TABLE + "/#", SUBSCRIPTION_ID);
    }

    /**
     * Created in onCreate and shared by every call.
     */
    private Database mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new Database(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    private static String getTable(int match, Uri uri) {
        switch (match) {
            case LISTS:
                return Database.LIST_TABLE;
            case MERGES:
                return Database.MERGES_TABLE;
            case GROUPS:
                return Database.GROUPS_TABLE;
            case SUBSCRIPTIONS:
            case SUBSCRIPTION_ID:
                return Database.SUBSCRIPTION_TABLE;
            default:
                // Any unmatched URI, such as a list URI with /7 appended, throws instead of
                // touching a table.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private SelectionBuilder buildSelection(Uri uri) {
        int match = sUriMatcher.match(uri);
        SelectionBuilder builder = new SelectionBuilder().table(getTable(match, uri));
        if (match == SUBSCRIPTION_ID) {
            // For a subscription row URI ending in /12, "12" is bound as the _id argument; the
            // caller's selection is added to the builder after it.
            builder.where(Database._ID + "=?", uri.getLastPathSegment());
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = buildSelection(uri).where(selection, selectionArgs)
                .query(mDatabase.getReadableDatabase(), projection, sortOrder);
        // Lets the cursor reload when this URI is notified; the writers notify, not this provider.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared: getType answers null for every URI.
        return null;
    }

    /**
     * Returns the new row's URI: the table URI with the row's _id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(sUriMatcher.match(uri), uri);
        // insertOrThrow raises an SQLException on a failed insert instead of returning -1.
        long id = mDatabase.getWritableDatabase().insertOrThrow(table, null, values);
        // Inserting into the subscriptions URI as row 5 returns that URI with /5 appended, which
        // SUBSCRIPTION_ID matches.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; with a row URI only that row can match.
        return buildSelection(uri).where(selection, selectionArgs)
                .update(mDatabase.getWritableDatabase(), values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted; with a row URI only that row can match.
        return buildSelection(uri).where(selection, selectionArgs)
                .delete(mDatabase.getWritableDatabase());
    }
}
