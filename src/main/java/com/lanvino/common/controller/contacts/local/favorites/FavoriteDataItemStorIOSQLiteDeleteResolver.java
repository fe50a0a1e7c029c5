/*
 * StorIO delete resolver for favorites: it turns an item into a DELETE on the Favorites table that
 * matches the id column to the item's id.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.support.annotation.NonNull;

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver;
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery;

/**
 * Deletes the Favorites row of a FavoriteDataItem by its _id (written by hand in place of StorIO's
 * generated resolver).
 */
public class FavoriteDataItemStorIOSQLiteDeleteResolver extends DefaultDeleteResolver<FavoriteDataItem> {

	@NonNull
	@Override
	protected DeleteQuery mapToDeleteQuery(@NonNull FavoriteDataItem object) {
		// Only the id is used; an item whose id has no row deletes nothing.
		return DeleteQuery.builder().table(FavoritesDatabase.TABLE_NAME)
				.where(FavoritesDatabase.COL_ID + " = ?").whereArgs(object.id).build();
	}
}
