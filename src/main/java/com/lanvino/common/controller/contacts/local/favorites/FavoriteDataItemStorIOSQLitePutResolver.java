/*
 * StorIO put resolver for favorites. DefaultPutResolver updates the row whose id matches the item
 * when one exists, otherwise it inserts. Both paths write the content values built here.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver;
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery;
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery;

/**
 * Writes a FavoriteDataItem to the Favorites table, updating the row with its _id when there is
 * one (written by hand in place of StorIO's generated resolver).
 */
public class FavoriteDataItemStorIOSQLitePutResolver extends DefaultPutResolver<FavoriteDataItem> {

	@NonNull
	@Override
	protected InsertQuery mapToInsertQuery(@NonNull FavoriteDataItem object) {
		// The insert needs only the table; the row's values come from mapToContentValues.
		return InsertQuery.builder().table(FavoritesDatabase.TABLE_NAME).build();
	}

	@NonNull
	@Override
	protected UpdateQuery mapToUpdateQuery(@NonNull FavoriteDataItem object) {
		// Both the existence check and the update match on the item's id.
		return UpdateQuery.builder().table(FavoritesDatabase.TABLE_NAME)
				.where(FavoritesDatabase.COL_ID + " = ?").whereArgs(object.id).build();
	}

	@NonNull
	@Override
	protected ContentValues mapToContentValues(@NonNull FavoriteDataItem object) {
		// Capacity matches the five columns written below.
		ContentValues values = new ContentValues(5);
		// The id is written on insert too, so a new row takes the item's id instead of one chosen
		// by the database.
		values.put(FavoritesDatabase.COL_ID, object.id);
		values.put(FavoritesDatabase.COL_NAME, object.name);
		values.put(FavoritesDatabase.COL_ADDRESS, object.preferredAddress);
		values.put(FavoritesDatabase.COL_ACTION, object.preferredAction);
		values.put(FavoritesDatabase.COL_IMAGE, object.imageUri);
		return values;
	}
}
