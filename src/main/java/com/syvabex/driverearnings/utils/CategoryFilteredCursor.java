/*
 * Presents a row-filtered view of another cursor. The constructor walks every source row once and
 * records the positions of rows whose trip_category_name is not in the excluded list. All counting
 * and navigation then work on that list, from -1 (before first) to getCount() (after last). Each
 * valid index is translated to a source position before the wrapped cursor moves, so column reads
 * come from the matching source row.
 */
package com.syvabex.driverearnings.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a cursor and hides the rows whose trip category is in the given list.
 */
public final class CategoryFilteredCursor extends CursorWrapper {

    private final Cursor sourceCursor;

    /**
     * Maps each visible index to a source row position; if source rows 1 and 3 of five are
     * excluded, this holds [0, 2, 4].
     */
    private ArrayList<Integer> filteredPositions;
    private int currentPosition;

    public CategoryFilteredCursor(Cursor cursor, List<String> excludedCategories) {
        super(cursor);
        sourceCursor = cursor;
        filteredPositions = new ArrayList<>();
        currentPosition = -1;

        // Rewinds so the scan starts at the first source row wherever the caller left the cursor;
        // the rewind after the loop leaves the source before its first row again.
        sourceCursor.moveToPosition(-1);
        while (sourceCursor.moveToNext()) {
            if (isExcludedCategory(excludedCategories)) {
                continue;
            }
            filteredPositions.add(sourceCursor.getPosition());
        }
        sourceCursor.moveToPosition(-1);
    }

    private boolean isExcludedCategory(List<String> excludedCategories) {
        // A null or empty list excludes nothing, so every row is kept.
        if (excludedCategories == null || excludedCategories.isEmpty()) {
            return false;
        }
        int categoryColumn = sourceCursor.getColumnIndex("trip_category_name");
        return excludedCategories.contains(sourceCursor.getString(categoryColumn));
    }

    @Override
    public int getCount() {
        return filteredPositions.size();
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || currentPosition == getCount();
    }

    @Override
    public boolean isBeforeFirst() {
        return getCount() == 0 || currentPosition == -1;
    }

    @Override
    public boolean isFirst() {
        return currentPosition == 0 && getCount() != 0;
    }

    @Override
    public boolean isLast() {
        int cnt = getCount();
        return currentPosition == cnt - 1 && cnt != 0;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(currentPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(currentPosition + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // Make sure position isn't past the end of the cursor
        final int count = getCount();
        // Targets at or past the end park on the after-last position and fail; negative targets
        // park on -1.
        if (position >= count) {
            currentPosition = getCount();
            return false;
        }

        if (position < 0) {
            currentPosition = -1;
            return false;
        }

        // With [0, 2, 4], moveToPosition(1) moves the wrapped cursor to source row 2.
        final int mappedPosition = filteredPositions.get(position);
        boolean moved = mappedPosition == -1 || super.moveToPosition(mappedPosition);
        // If the wrapped cursor refuses the move, this position falls back to before-first.
        currentPosition = moved ? position : -1;
        return moved;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(currentPosition - 1);
    }
}
