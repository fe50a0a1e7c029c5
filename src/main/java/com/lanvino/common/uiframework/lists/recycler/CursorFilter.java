/*
 * A Filter subclass. performFiltering runs on the Filter's worker thread and asks the client for a
 * cursor matching the constraint. publishResults then runs on the UI thread and hands that cursor
 * back to the client, which replaces its current cursor and closes the old one.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filters a cursor-backed list: the client runs the query for the constraint on the worker
 * thread, and the new cursor replaces the client's cursor on the UI thread.
 */
class CursorFilter extends Filter {

    interface CursorFilterClient {

        CharSequence convertToString(Cursor cursor);

        Cursor runQueryOnBackgroundThread(CharSequence constraint);

        Cursor getCursor();

        void setCursor(Cursor cursor, boolean closeOldCursor);
    }

    private final CursorFilterClient mClient;

    CursorFilter(CursorFilterClient client) {
        mClient = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return mClient.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);
        FilterResults results = new FilterResults();
        // A null cursor gives an empty result with count 0; publishResults ignores it and keeps
        // the old cursor.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = mClient.getCursor();
        // Skips a null result and a cursor identical to the current one. Passing true asks the
        // client to close the cursor it replaces.
        if (results.values != null && results.values != oldCursor) {
            mClient.setCursor((Cursor) results.values, true);
        }
    }
}
