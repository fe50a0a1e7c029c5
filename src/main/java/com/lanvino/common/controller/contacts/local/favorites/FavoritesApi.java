/*
 * Contract for the favorites store. Lists, lookups and changes are synchronous and return flags or
 * items. Listeners are told of each change, and count and the favorite check for a contact also
 * come as Single. Further helpers cover a favorite's phone numbers and a remembered call choice.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import com.lanvino.common.uiframework.lists.array.ArrayListItem;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/** The user's favorite contacts, kept in the app's own database and in step with the device's contacts. */
public interface FavoritesApi {

    List<FavoriteDataItem> getListOfAllFavorite();

    /** Favorites whose name matches the query. */
    List<FavoriteDataItem> getListOfAllFavorite(String query);

    void addListener(FavoritesApiListener listener);

    void removeListener(FavoritesApiListener listener);

    FavoriteDataItem getFavorite(int id);

    boolean addFavorite(FavoriteDataItem favorite);

    boolean addFavorites(FavoriteDataItem[] favorites);

    boolean updateFavorite(FavoriteDataItem favorite);

    boolean updateFavorites(FavoriteDataItem[] favorites);

    boolean removeFavorite(FavoriteDataItem favorite);

    boolean removeFavorite(int id);

    boolean removeFavorites(FavoriteDataItem[] favorites);

    boolean clearAllFavorites();

    boolean isContactFavorite(String contactId);

    /**
     * Reactive form of the contact check, emitting a favorite rather than a flag.
     */
    Single<FavoriteDataItem> calculateIsContactFavorite(String contactId);

    void destroy();

    ArrayList<ArrayListItem> loadPhoneNumbersBlocking(FavoriteDataItem favorite);

    void updateFavoriteCallChoice(FavoriteDataItem favorite, String number, boolean rememberChoice);

    Single<Integer> count();
}
