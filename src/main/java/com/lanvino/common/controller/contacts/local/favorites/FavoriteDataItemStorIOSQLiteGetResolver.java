/*
 * StorIO get resolver that builds a FavoriteDataItem from the cursor's current row. It copies id,
 * name, preferred address, preferred action and image URI from their columns.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio3.sqlite.StorIOSQLite;
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver;

/**
 * Reads a FavoriteDataItem from a row of the Favorites table (written by hand in place of StorIO's
 * generated resolver).
 */
public class FavoriteDataItemStorIOSQLiteGetResolver extends DefaultGetResolver<FavoriteDataItem> {

	@NonNull
	@Override
	public FavoriteDataItem mapFromCursor(@NonNull StorIOSQLite storIOSQLite, @NonNull Cursor cursor) {
		FavoriteDataItem object = new FavoriteDataItem();
		// Columns are looked up by name for every row. getColumnIndex returns -1 for a column the
		// cursor lacks, so the query must select all five columns.
		object.id = cursor.getInt(cursor.getColumnIndex(FavoritesDatabase.COL_ID));
		object.name = cursor.getString(cursor.getColumnIndex(FavoritesDatabase.COL_NAME));
		object.preferredAddress = cursor.getString(cursor.getColumnIndex(FavoritesDatabase.COL_ADDRESS));
		object.preferredAction = cursor.getInt(cursor.getColumnIndex(FavoritesDatabase.COL_ACTION));
		object.imageUri = cursor.getString(cursor.getColumnIndex(FavoritesDatabase.COL_IMAGE));
		return object;
	}
}
