/*
 * Callback contract for favorites changes: one method per kind of change, each given the affected
 * favorite, except clearing all.
 */
package com.lanvino.common.controller.contacts.local.favorites;

/** Told of every change FavoritesApi makes to the stored favorites. */
public interface FavoritesApiListener {

    void onFavoriteAdded(FavoriteDataItem favorite);

    void onFavoriteUpdated(FavoriteDataItem favorite);

    void onFavoriteRemoved(FavoriteDataItem favorite);

    void onFavoritesCleared();
}
