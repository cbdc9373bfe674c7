/*
 * Runs ChimpBotProvider under a test authority and database file through the application's
 * ContentResolver, and checks insert, query, update, applyBatch and the sign-out service against
 * the login account table. insert adds a row with a hash, a role and a fixed zip. rows reads the
 * hash and role of every row, sorted by hash, and joins them as hash:role, so each assertion
 * compares the whole table as one string.
 */
package com.meltetec.android.chimpbot2.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import com.meltetec.android.chimpbot2.controller.SignInInitIntentService;
import com.meltetec.android.chimpbot2.controller.SignOutData;
import com.meltetec.android.chimpbot2.controller.SignOutIntentService;
import com.meltetec.android.chimpbot2.model.HashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChimpBotProviderTest {
    private static final String AUTHORITY = "com.meltetec.chimpadeedoo.test.chimpbot";

    private ContentResolver mResolver;
    private Uri mUri;

    @Before
    public void setUp() {
        // The authority and database name are set before the provider is created under that same
        // authority.
        InitHelper.init(AUTHORITY, "chimpbot_test.db");
        Robolectric.buildContentProvider(ChimpBotProvider.class).create(AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mUri = ChimpBotContract.LoginAccountTable.buildContentUri();
    }

    private void insert(String apikeyhash, String role) {
        ContentValues values = new ContentValues();
        values.put("apikeyhash", apikeyhash);
        values.put("metadata_role", role);
        // The zip has a leading zero, which is kept only if the value is stored as text, as the
        // first test checks.
        values.put("account_details_contact_zip", "02134");
        mResolver.insert(mUri, values);
    }

    private String rows() {
        // Ordering by apikeyhash keeps the string the same whatever order the rows were inserted
        // or replaced in.
        Cursor c = mResolver.query(mUri, new String[] {"apikeyhash", "metadata_role"}, null, null,
                "apikeyhash");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
        }
        c.close();
        // trim drops the trailing space, and an empty table gives an empty string.
        return sb.toString().trim();
    }

    @Test
    public void insertStoresTextAsGivenAndReplacesAnAccountAlreadyStored() {
        insert("a", "owner");
        insert("b", "admin");
        // The second insert with hash a replaces the first rather than adding a row, so the table
        // holds two rows and a reads viewer.
        insert("a", "viewer");

        assertEquals("a:viewer b:admin", rows());
        Cursor c = mResolver.query(mUri, null, "apikeyhash=?", new String[] {"b"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("02134", c.getString(c.getColumnIndex("account_details_contact_zip")));
        // The cursor is registered for change notifications on the table's URI.
        assertEquals(mUri, c.getNotificationUri());
        c.close();
    }

    @Test
    public void updateChangesOnlyTheSelectedRowsAndNotifies() {
        insert("a", "owner");
        insert("b", "owner");
        ContentValues values = new ContentValues();
        values.put("metadata_role", "admin");

        // The selection limits the update to row b, so the count returned is 1.
        assertEquals(1, mResolver.update(mUri, values, "apikeyhash=?", new String[] {"b"}));
        assertEquals("a:owner b:admin", rows());
        // At least three URIs are notified: two for the inserts and one for the update.
        assertTrue(shadowOf(mResolver).getNotifiedUris().size() >= 3);
    }

    @Test
    public void signOutDeletesChosenAccountsByTheirHashThenAll() {
        // This key's hash ends in a padding =, so the sign-out below deletes by a value that has
        // one.
        String padded = HashUtils.hashApikey("ab");
        assertTrue(padded.endsWith("="));
        insert(padded, "owner");
        insert("YWJj", "owner");
        insert("x", "owner");

        // Signing out a chosen set with the flag false removes just those two hashes and leaves
        // the third row.
        SignOutData some = new SignOutData(new HashSet<>(Arrays.asList(padded, "x")), false);
        Robolectric.buildIntentService(SignOutIntentService.class,
                SignOutIntentService.newIntent(RuntimeEnvironment.getApplication(), some))
                .handleIntent();
        assertEquals("YWJj:owner", rows());
        assertTrue(hasLoginAccounts());

        // A null set with the flag true removes every account, and SignInInitIntentService then
        // finds none.
        Intent all = SignOutIntentService.newIntent(RuntimeEnvironment.getApplication(),
                new SignOutData(null, true));
        Robolectric.buildIntentService(SignOutIntentService.class, all).handleIntent();
        assertEquals("", rows());
        assertFalse(hasLoginAccounts());
    }

    private boolean hasLoginAccounts() {
        // The service is only created, not run, and hasLoginAccounts is read straight from the
        // instance.
        return Robolectric.buildIntentService(SignInInitIntentService.class).create().get()
                .hasLoginAccounts();
    }

    @Test
    public void applyBatchKeepsNothingWhenAnOperationFails() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(mUri).withValue("apikeyhash", "a").build());
        // The update expects two rows, but only the one inserted row exists, so the batch throws
        // and the insert before it is rolled back too.
        ops.add(ContentProviderOperation.newUpdate(mUri).withValue("metadata_role", "x")
                .withExpectedCount(2).build());
        try {
            mResolver.applyBatch(AUTHORITY, ops);
            fail();
        } catch (OperationApplicationException expected) {
        }
        assertEquals("", rows());

        // Without the failing update the insert commits, and metadata_role, never given, reads
        // null.
        ops.remove(1);
        mResolver.applyBatch(AUTHORITY, ops);
        assertEquals("a:null", rows());
    }
}
