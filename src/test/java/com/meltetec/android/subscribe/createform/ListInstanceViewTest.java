/*
 * Checks that one ListInstanceView reused for a second list updates its date line: the date view
 * hidden for a list with an empty date is shown again when the row is set up with a dated list.
 */
package com.meltetec.android.subscribe.createform;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.view.View;

import com.meltetec.chimpadeedoo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListInstanceViewTest {

    @Test
    public void aReusedRowShowsTheDateOfItsNewList() {
        // Columns in the order ListInstanceData reads them; the first row's date is an empty
        // string, the second's a full timestamp.
        MatrixCursor lists = new MatrixCursor(new String[] {"_id", "id", "name", "date", "rating", "members"});
        lists.addRow(new Object[] {1, "a", "Undated", "", 0, 0});
        lists.addRow(new Object[] {2, "b", "Reading Club", "2016-01-05T09:00:00+00:00", 3, 2});
        ListInstanceView row = new ListInstanceView(RuntimeEnvironment.getApplication());
        // Looked up once, so the same view object is checked after each setup, as with a reused
        // row.
        View date = row.findViewById(R.id.view_list_instance_date_created_textview);

        lists.moveToFirst();
        // Each ListInstanceData wraps the cursor at its current row, so the cursor is moved before
        // each setup.
        row.setup(new ChooseListInstanceFragment.ListInstanceData(lists));
        assertEquals(View.INVISIBLE, date.getVisibility());
        lists.moveToNext();
        row.setup(new ChooseListInstanceFragment.ListInstanceData(lists));
        assertEquals(View.VISIBLE, date.getVisibility());
    }
}
