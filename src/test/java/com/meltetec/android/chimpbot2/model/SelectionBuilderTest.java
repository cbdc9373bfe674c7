/*
 * Checks SelectionBuilder against an in-memory SQLite table of three rows: how its where clauses
 * combine for query, update and delete, and that a table must be set before any of them.
 */
package com.meltetec.android.chimpbot2.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        // create(null) opens an in-memory database, so each test starts from the same three rows
        // and nothing is kept between tests.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE t (a TEXT, b INTEGER)");
        mDb.execSQL("INSERT INTO t VALUES ('x', 1), ('x', 2), ('y', 1)");
    }

    @Test
    public void joinsParenthesisedClausesWithAndSkippingEmptyOnes() {
        // Without the parentheses, a=x AND b=2 OR a=y would also match the y row.
        Cursor c = new SelectionBuilder().table("t")
                .where("a=?", "x")
                .where(null, (String[]) null)
                .where("", "ignored")
                .where("b=? OR a=?", "2", "y")
                .query(mDb, new String[] {"a", "b"}, null);
        // Only the row with a=x and b=2 matches (a=x) AND (b=2 OR a=y), since the null and empty
        // clauses add nothing to the selection.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(1));
        c.close();

        ContentValues values = new ContentValues();
        values.put("b", 9);
        assertEquals(2, new SelectionBuilder().table("t").where("a=?", "x").update(mDb, values));
        // A clause of null alone leaves no WHERE at all, so the delete counts every row, all
        // three.
        assertEquals(3, new SelectionBuilder().table("t").where(null).delete(mDb));
    }

    @Test(expected = IllegalStateException.class)
    public void throwsWithoutATable() {
        new SelectionBuilder().where("a=?", "x").delete(mDb);
    }
}
