/*
 * The constructor scans the wrapped cursor once and builds visibleMap, which maps dense wrapper
 * positions 0..n-1 to positions in the wrapped cursor. Every move method goes through
 * moveToPosition, which converts through that map and updates mWrapperPosition. Getters that are
 * not overridden read from the row the wrapped cursor is currently on.
 */
package com.meltetec.android.subscribe;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

/**
 * Exposes only the rows of the wrapped cursor whose form_field_visible column
 * equals the given value.
 */
public class VisibilityCursorWrapper extends CursorWrapper {
    /**
     * -1 means before the first row, and getCount() means after the last, the same convention
     * plain cursors use.
     */
    private int mWrapperPosition = -1;
    private HashMap<Integer, Integer> visibleMap;
    /**
     * Scanning starts at the wrapped cursor's current row, so it must already be on its first row.
     * For example, with visible 1 and column values 1, 0, 1, the map becomes {0→0, 1→2} and
     * getCount is 2.
     */
    public VisibilityCursorWrapper(Cursor cursor, int visible) {
        super(cursor);

        visibleMap = new HashMap();

        int wrapperPosition = 0;
        int visibleColumnIndex = cursor.getColumnIndex("form_field_visible");
        while (!cursor.isAfterLast()) {
            int visibleValue = cursor.getInt(visibleColumnIndex);
            if(visibleValue == visible) {
                visibleMap.put(wrapperPosition,cursor.getPosition());
                wrapperPosition++;
            }
            cursor.moveToNext();
        }

        // Leaves the wrapped cursor and the wrapper before their first rows, as a fresh cursor is.
        cursor.moveToPosition(-1);
    }

    @Override
    public int getCount() {
        return visibleMap.size();
    }

    /**
     * For the example map, moveToPosition(1) moves the wrapped cursor to row 2. Any position not
     * in the map parks the wrapper without moving the wrapped cursor: with a count of 2, a request
     * for 5 sets the position to 2, and a request for -3 sets it to -1.
     */
    public boolean moveToPosition (int position) {
        Integer origCursorPosition = visibleMap.get(position);
        if (origCursorPosition == null) {
            // out of range: park before first or after last
            mWrapperPosition = position < 0 ? -1 : getCount();
            return false;
        }
        mWrapperPosition = position;
        return super.moveToPosition(origCursorPosition);
    }

    /**
     * The offset is applied to the wrapper's position, not the wrapped cursor's.
     */
    public boolean move (int offset) {
        return moveToPosition(mWrapperPosition + offset);
    }

    public final boolean moveToFirst () {
        return moveToPosition(0);
    }

    public final boolean moveToLast () {
        return moveToPosition(getCount() - 1);
    }

    public final boolean moveToNext () {
        return moveToPosition(mWrapperPosition + 1);
    }

    public final boolean moveToPrevious () {
        return moveToPosition(mWrapperPosition - 1);
    }

    public final boolean isFirst () {
        return mWrapperPosition == 0 && getCount() != 0;
    }

    public final boolean isLast () {
        int cnt = getCount();
        return mWrapperPosition == (cnt - 1) && cnt != 0;
    }

    /**
     * An empty wrapper reports both before-first and after-last, as an empty cursor does.
     */
    public final boolean isBeforeFirst () {
        return getCount() == 0 || mWrapperPosition == -1;
    }

    public final boolean isAfterLast () {
        return getCount() == 0 || mWrapperPosition == getCount();
    }

    public int getPosition () {
        return mWrapperPosition;
    }
}
