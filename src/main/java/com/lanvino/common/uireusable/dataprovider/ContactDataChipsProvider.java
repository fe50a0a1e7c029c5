/*
 * Finds one contact item by identifier. It scans the provider's full cursor row by row and builds
 * an item for each row until one matches.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.t9.ContactDataItem;

/**
 * Finds a picker's contact item by its unique identifier in the whole (unfiltered) data set of a
 * contact provider. Queries the provider's source on every call, so it runs off the main thread.
 */
public class ContactDataChipsProvider implements IChipsViewDataProvider<ContactDataItem> {

    private final AbstractFilterableCursorDataProvider<ContactDataItem> mDataProvider;

    public ContactDataChipsProvider(@NonNull AbstractFilterableCursorDataProvider<ContactDataItem> dataProvider) {
        mDataProvider = dataProvider;
    }

    @Nullable
    @Override
    public ContactDataItem getItemById(@NonNull String id) {
        // A new full cursor is fetched on each call; a null cursor means the lookup finds nothing.
        final Cursor cursor = mDataProvider.getFullResults();
        if (cursor == null) {
            return null;
        }
        try {
            for (int position = 0; position < cursor.getCount(); position++) {
                final ContactDataItem item = mDataProvider.constructDataObject(cursor, position);
                // equals is called on the given id, so an item with a null identifier never
                // matches and never throws; the first match wins.
                if (id.equals(item.getUniqueIdentifier())) {
                    return item;
                }
            }
            return null;
        } finally {
            // Closes the cursor on every exit, including a match returned from inside the loop or
            // an exception from constructDataObject.
            cursor.close();
        }
    }
}
