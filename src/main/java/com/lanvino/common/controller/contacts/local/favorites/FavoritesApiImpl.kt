/*
 * Keeps a local table of favorite contacts, served through a StorIO engine over the favorites
 * database, and keeps it in step with the contacts store. Construction subscribes to the contacts
 * observable first and then opens the database and the engine. Every later query and write goes
 * through that engine. Each contact change re-reads the favorites, looks up each one's contact,
 * and writes back renames, new photos, cleared call choices and removals. Each successful write
 * tells the registered listeners. destroy() must be the last call: it stops the subscription and
 * closes the database and the engine.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.util.Log
import com.lanvino.common.util.sqlite.CpcStorIOSQLite
import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResults
import com.pushtorefresh.storio3.sqlite.queries.Query
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

class FavoritesApiImpl(context: Context, mContactsApi: ContactsApi) : FavoritesApi,
    DatabaseErrorHandler {

    private val mContactsApi: ContactsApi
    /**
     * Held weakly, so any later use must find the context still alive: initialize() and
     * loadPhoneNumbersBlocking dereference it with !!.
     */
    private val mContextRef = WeakReference(context)
    /**
     * Copy-on-write, so notification loops iterate over a snapshot, and a listener may add or
     * remove listeners while it is being notified.
     */
    private val mListeners = CopyOnWriteArraySet<FavoritesApiListener>()
    private val mContactsObserverDisposable: Disposable
    /**
     * Both stay null until initialize() runs at the end of init, and they are used with !!
     * everywhere after that.
     */
    private var mDatabase: FavoritesDatabase? = null
    private var mStorioEngine: StorIOSQLite? = null


    init {
        this.mContactsApi = mContactsApi
        // throttleFirst lets the first contacts change through and drops any others in the next
        // second, so a burst of edits causes one refresh. An error is logged, and it ends the
        // subscription.
        mContactsObserverDisposable = this.mContactsApi.observable
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(Consumer {
                updateFavoriteBase()
            }, Consumer<Throwable> { throwable ->
                Log.e(TAG, "Contacts observer error", throwable)
            })
        initialize()
    }

    private fun initialize() {
        val favoriteDataItemTypeMapping = SQLiteTypeMapping.builder<FavoriteDataItem>()
            .putResolver(FavoriteDataItemStorIOSQLitePutResolver())
            .getResolver(FavoriteDataItemStorIOSQLiteGetResolver())
            .deleteResolver(FavoriteDataItemStorIOSQLiteDeleteResolver())
            .build()

        // The application context is what the database keeps, so the database does not hold the
        // caller's context.
        val context = mContextRef.get()!!.applicationContext
        mDatabase = FavoritesDatabase(context, this)
        mStorioEngine = CpcStorIOSQLite.builder()
            .sqliteOpenHelper(mDatabase!!)
            .addTypeMapping(FavoriteDataItem::class.java, favoriteDataItemTypeMapping)
            .build()
    }

    private fun updateFavoriteBase() {
        // With no favorites there is nothing to check, and the contacts lookups are skipped.
        if (getListOfAllFavorite()!!.isEmpty()) return

        // Both sets are filled while the loop runs and written only after every favorite has been
        // checked. Updates are written before removals.
        val favoritesToUpdate = LinkedHashSet<FavoriteDataItem>()
        val favoritesToRemove = LinkedHashSet<FavoriteDataItem>()

        (0 until getListOfAllFavorite()!!.size).asSequence().forEach {
            val favorite = getListOfAllFavorite()!![it]
            var contact: Contact? = null
            var lookupFailed = false
            try {
                // onErrorComplete turns a lookup failure into an empty Maybe. A failed lookup is
                // recorded first, so the favorite is left untouched rather than removed.
                contact = mContactsApi.getContact()
                    .byId(favorite.id.toString())
                    .withPhones()
                    .withSoftPhones()
                    .asMaybe()
                    .doOnError { lookupFailed = true }
                    .onErrorComplete()
                    .blockingGet()
            } catch (e: Exception) {
                lookupFailed = true
                Log.e(TAG, "ContactsApi error", e)
            }
            // Example: if the contacts query throws, the favorite is skipped. If it completes
            // empty without an error, contact stays null and the favorite is removed below.
            if (lookupFailed) return@forEach

            if (contact == null) {
                favoritesToRemove.add(favorite)
            } else {
                // A null or empty display name becomes "", so a favorite stored with "" is not
                // rewritten for a contact with no name.
                val name = if (TextUtils.isEmpty(contact.displayName)) "" else contact.displayName
                if (!TextUtils.equals(favorite.name, name)) {
                    favorite.name = name!!
                    favoritesToUpdate.add(favorite)
                }
                if (!TextUtils.equals(favorite.imageUri, contact.photoUri)) {
                    favorite.imageUri = contact.photoUri
                    favoritesToUpdate.add(favorite)
                }

                // Drop the remembered call choice if its number no longer belongs to the contact
                if (favorite.preferredAction != FavoriteDataItem.ACTION_TYPE_NONE) {
                    // Example: with a remembered address "+15551234", the choice is kept only if
                    // one of the contact's numbers formats to exactly that string. If the number
                    // was deleted from the contact, the action and the address are cleared.
                    var removed = true
                    contact.allPhoneNumbers.asSequence().forEach {
                        val address = BriaGraph.phoneNumberUtils.getFormattedNumber(it.number, false)
                        if (TextUtils.equals(favorite.preferredAddress, address)) {
                            removed = false
                        }
                    }
                    if (removed) {
                        favorite.preferredAction = FavoriteDataItem.ACTION_TYPE_NONE
                        favorite.preferredAddress = null
                        favoritesToUpdate.add(favorite)
                    }
                }
            }
        }

        updateFavorites(favoritesToUpdate.toTypedArray())
        removeFavorites(favoritesToRemove.toTypedArray())

    }

    /**
     * The result is sorted by name.
     */
    override fun getListOfAllFavorite(): List<FavoriteDataItem>? {
        val query = Query.builder()
                .table("Favorites")
                    .orderBy("name").build()

        return mStorioEngine!!
                .get()
                .listOfObjects(FavoriteDataItem::class.java)
                .withQuery(query)
                .prepare()
                .executeAsBlocking()
    }

    /**
     * The argument is used as the whole LIKE pattern, so the caller supplies any wildcards. For
     * example, "Ann%" matches names starting with Ann, while "Ann" matches only the exact name,
     * case-insensitively for ASCII.
     */
    override fun getListOfAllFavorite(query: String): List<FavoriteDataItem>? {
        val favoritesQuery = Query.builder()
                .table("Favorites")
                .orderBy("name")
                .where("name like ?")
                .whereArgs(query)
                .build()

        return mStorioEngine!!.get()
                .listOfObjects(FavoriteDataItem::class.java)
                .withQuery(favoritesQuery)
                .prepare()
                .executeAsBlocking()
    }

    override fun addListener(listener: FavoritesApiListener) {
        mListeners.add(listener)
    }

    override fun removeListener(listener: FavoritesApiListener) {
        mListeners.remove(listener)
    }

    /**
     * A row's _id is the contact id: isContactFavorite passes contact ids here, and
     * updateFavoriteBase looks contacts up by favorite.id. Returns null when no row has that id.
     */
    override fun getFavorite(id: Int): FavoriteDataItem? {

        val query = Query.builder()
            .table("Favorites")
            .where("_id = ?")
            .whereArgs(id)
            .build()

        return mStorioEngine!!.get()
            .`object`(FavoriteDataItem::class.java)
            .withQuery(query)
            .prepare()
            .executeAsBlocking()
    }

    /**
     * Put inserts or updates. Listeners hear onFavoriteAdded only when a new row was inserted, and
     * the method returns false when an existing row was overwritten.
     */
    override fun addFavorite(favorite: FavoriteDataItem): Boolean {

        val result = mStorioEngine!!.put()
            .`object`(favorite)
            .prepare()
            .executeAsBlocking()

        val wasInserted = result.wasInserted()

        if (wasInserted) {
            for (listener in mListeners) listener.onFavoriteAdded(favorite)
        }

        return wasInserted
    }

    override fun addFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.isEmpty()) return false

        val result = mStorioEngine!!.put()
            .objects(favorites.toList())
            .prepare()
            .executeAsBlocking()

        // The batch counts as added only if every item was inserted. Example: of three favorites,
        // if two are inserted and one replaces a row, the result is false and no listener is told
        // about any of them.
        val wasInserted = result.numberOfInserts() == favorites.size

        if (wasInserted) {
            for (listener in mListeners) {
                for (favorite in favorites) {
                    listener.onFavoriteAdded(favorite)
                }
            }
        }

        return wasInserted
    }

    /**
     * Listeners are told only when an existing row changed. If the put inserted a new row instead,
     * the method returns false and notifies nobody.
     */
    override fun updateFavorite(favorite: FavoriteDataItem): Boolean {
        val result = mStorioEngine!!.put()
            .`object`(favorite)
            .prepare()
            .executeAsBlocking()

        val wasUpdated = result.wasUpdated()

        if (wasUpdated) {
            for (listener in mListeners) listener.onFavoriteUpdated(favorite)
        }

        return wasUpdated
    }

    override fun updateFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.isEmpty()) return false

        val result = mStorioEngine!!.put()
            .objects(favorites.toList())
            .prepare()
            .executeAsBlocking()

        // As with addFavorites, the whole batch must be updates. updateFavoriteBase ignores this
        // result.
        val wasUpdated = result.numberOfUpdates() == favorites.size

        if (wasUpdated) {
            for (listener in mListeners) {
                for (favorite in favorites) {
                    listener.onFavoriteUpdated(favorite)
                }
            }
        }

        return wasUpdated
    }

    override fun removeFavorite(favorite: FavoriteDataItem): Boolean {
        val result = mStorioEngine!!.delete()
                .`object`(favorite)
                .prepare()
                .executeAsBlocking()

        // The delete counts only when exactly one row was removed.
        val wasDeleted = result.numberOfRowsDeleted() == 1

        if (wasDeleted) {
            for (listener in mListeners) listener.onFavoriteRemoved(favorite)
        }

        return wasDeleted
    }

    /**
     * Returns false when no favorite has this id.
     */
    override fun removeFavorite(id: Int): Boolean {
        val favorite = getFavorite(id)
        return if (favorite != null) removeFavorite(favorite) else false
    }

    override fun removeFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.isEmpty()) return false

        val result: DeleteResults<FavoriteDataItem> = mStorioEngine!!.delete()
            .objects(favorites.toList())
            .prepare()
            .executeAsBlocking()

        // The batch succeeds only if no item was reported as not deleted. Listeners are then told
        // about each item, in array order.
        val wasDeleted = favorites.none { result.wasNotDeleted(it) }

        if (wasDeleted) {
            for (listener in mListeners) {
                for (favorite in favorites) {
                    listener.onFavoriteRemoved(favorite)
                }
            }
        }

        return wasDeleted
    }

    /**
     * Deletes every row found at call time, then reads the table again to decide whether to send
     * onFavoritesCleared. It returns true in every case.
     */
    override fun clearAllFavorites(): Boolean {
        val result: DeleteResults<FavoriteDataItem> = mStorioEngine!!.delete()
                .objects(getListOfAllFavorite()!!)
                .prepare()
                .executeAsBlocking()

        val wasDeleted = getListOfAllFavorite()!!.all { !result.wasNotDeleted(it) }

        if (wasDeleted) {
            for (listener in mListeners) {
                listener.onFavoritesCleared()
            }
        }

        return true
    }

    /**
     * contactId must be a decimal integer. Otherwise toInt() throws NumberFormatException.
     */
    override fun isContactFavorite(contactId: String): Boolean {
        return getFavorite(contactId.toInt()) != null
    }

    /**
     * The lookup runs on the computation scheduler when subscribed to, and the result comes from
     * getFavorite for the parsed id.
     */
    override fun calculateIsContactFavorite(contactId: String): Single<FavoriteDataItem > {
        return Observable.fromCallable<FavoriteDataItem> { getFavorite(contactId.toInt()) }
                .firstOrError()
                .subscribeOn(Schedulers.computation())

    }

    override fun destroy() {
        // Disposing first means no later contacts change starts a refresh against the database
        // closed below.
        mContactsObserverDisposable.dispose()
        mListeners.clear()

        try {
            mDatabase!!.close()
            mStorioEngine!!.close()
        } catch (ioe: IOException) {
            // nop
        }

    }

    /**
     * Logs the corrupted database and throws IllegalStateException from this handler.
     */
    override fun onCorruption(database: SQLiteDatabase) {
        Log.e(TAG, "Data at $database is corrupted")
        throw IllegalStateException("Favorites data corruption error")
    }

    /**
     * Blocks the calling thread. Each item holds the favorite id, the label from
     * getCombinedNumberLabel and the formatted number. Numbers that are empty are dropped.
     */
    override fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): ArrayList<ArrayListItem> {
        try {
            return mContactsApi.getContact()
                    .byId(favorite.id.toString())
                    .withPhones()
                    .withSoftPhones()
                    .asMaybe()
                    .onErrorComplete()
                    .flatMapObservable { contact -> Observable.fromIterable(contact.allPhoneNumbers) }
                    .filter { phoneNumber -> !TextUtils.isEmpty(phoneNumber.number) }
                    .map { p ->
                        val number = BriaGraph.phoneNumberUtils.getFormattedNumber(p.number, false)
                        val label = p.getCombinedNumberLabel(mContextRef.get()!!)
                        ArrayListItem(favorite.id, label, number)
                    }.toList()
                    .blockingGet() as ArrayList<ArrayListItem>

        } catch (e: Exception) {
            Log.e(TAG, "ContactsApi error", e)
        }
        // Reached when the lookup or the mapping throws. A missing contact, or a lookup error
        // swallowed by onErrorComplete, instead yields an empty list from the chain above.
        return ArrayList()
    }

    override fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) {
        if (rememberChoice) {
            // preferredAction ACTION_TYPE_CALL marks a remembered choice and ACTION_TYPE_NONE means
            // none. updateFavoriteBase clears the remembered address whenever the action is not
            // ACTION_TYPE_NONE.
            favorite.preferredAction = FavoriteDataItem.ACTION_TYPE_CALL
            favorite.preferredAddress = number
        } else {
            favorite.preferredAction = FavoriteDataItem.ACTION_TYPE_NONE
            favorite.preferredAddress = null
        }
        // The change is saved through updateFavorite, so listeners hear onFavoriteUpdated only if
        // the row already existed.
        updateFavorite(favorite)
    }

    override fun count(): Single<Int> {
        // The count query runs when the Single is subscribed to, on the subscriber's thread, since
        // no scheduler is set.
        return Single.fromCallable { DatabaseUtils.queryNumEntries(mDatabase!!.readableDatabase, "Favorites").toInt() }
    }

    companion object {

        var TAG = "FavoritesApiImpl"
    }
}
