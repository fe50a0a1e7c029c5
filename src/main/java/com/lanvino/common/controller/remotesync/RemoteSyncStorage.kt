/*
 * Keeps three kinds of pending sync requests as JSON lists in SharedPreferences, with one entry
 * per account set and request kind. Keys come from createKey. Reads go through getJsonData and
 * then parseJson, which turns a missing entry into an empty list and removes duplicates from the
 * stored list. Writes go through storeToJson. Saves run their read, merge and write on one serial
 * thread; removals and clears are not queued on that thread.
 */
package com.lanvino.common.controller.remotesync

import android.content.Context
import com.lanvino.common.controller.remotesync.SyncRequest.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncRequest.UpdateConversationRequest
import com.lanvino.common.controller.remotesync.SyncRequest.UpdateItemRequest
import com.lanvino.common.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.concurrent.Executors

object RemoteSyncStorage {
    private val TAG = this.javaClass.simpleName

    /**
     * Every read, write and clear opens the SharedPreferences file with this name, so reassigning
     * it sends later calls to a different file.
     */
    var fileName: String = "RemoteSyncStorage"

    /**
     * These suffixes follow the account part of each key, one per request kind. Renaming one
     * leaves data written under the old key unreachable.
     */
    private const val REMOTE_SYNC_ITEM = "REMOTE_SYNC_ITEM"
    private const val REMOTE_SYNC_UPDATE_ITEM_DATA = "REMOTE_SYNC_UPDATE_ITEM_DATA"
    private const val REMOTE_SYNC_UPDATE_CONVERSATION_DATA = "REMOTE_SYNC_UPDATE_CONVERSATION_DATA"

    /**
     * A single-thread executor runs one task at a time in the order tasks were submitted, which is
     * what keeps saves serial.
     */
    private val saveScheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     * Returns this same list cast to List<T> when every element is a T, and null otherwise. An
     * empty list passes the check.
     */
    private inline fun <reified T> List<*>.checkItemsAre(): List<T>? =
        if (all { it is T }) this as List<T> else null

    /**
     * The reified T lets the anonymous TypeToken keep the full generic type, so Gson can build
     * typed objects.
     */
    private inline fun <reified T> Gson.fromJson(json: String) =
        fromJson<T>(json, object: TypeToken<T>(){}.type)

    /**
     * Adds the given items to the stored pending sync item list
     */
    fun saveSyncItemPendingList(context: Context, remoteSyncData: RemoteSyncData, items: List<SyncItemRequest>) {
        val key = createKey(remoteSyncData, REMOTE_SYNC_ITEM)
        // The anonymous TypeToken subclass keeps List<SyncItemRequest> at runtime, so Gson builds
        // request objects rather than generic maps.
        addToPendingList(context, key, object : TypeToken<List<SyncItemRequest>>() {}.type, items)
    }

    fun saveUpdateItemPendingList(context: Context, remoteSyncData: RemoteSyncData, items: List<UpdateItemRequest>) {
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_ITEM_DATA)
        addToPendingList(context, key, object : TypeToken<List<UpdateItemRequest>>() {}.type, items)
    }

    fun saveUpdateConversationPendingList(context: Context, remoteSyncData: RemoteSyncData, items: List<UpdateConversationRequest>) {
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_CONVERSATION_DATA)
        addToPendingList(context, key, object : TypeToken<List<UpdateConversationRequest>>() {}.type, items)
    }

    /**
     * Read, merge and write run together on one serial thread, so saves follow each other in call
     * order and each one reads the list the previous one wrote. A parse or read failure is only
     * logged: the new items are then not stored and the caller is not told.
     */
    private fun <T : SyncRequest> addToPendingList(context: Context, key: String, type: Type, items: List<T>) {
        // blockingGet holds the serial thread until the merged list is stored, even though
        // getJsonData hands later steps to an io thread. Without it, the next save could read
        // before this one writes.
        Single.fromCallable {
            // Merge example: stored [A, B] plus items [B, C] gives [A, B, B, C], and distinct (by
            // equals) reduces it to [A, B, C].
            getJsonData(context, key).parseJson<T>(type)
                .map { itemList ->
                    itemList.toMutableList().apply { addAll(items) }.distinct()
                }
                .doOnSuccess {
                    // storeToJson uses apply, which updates the in-memory preferences at once, so
                    // the next queued save reads this result.
                    storeToJson(context, key, it)
                }
                .blockingGet()
        }.subscribeOn(saveScheduler)
            .subscribe({

            }, {
                Log.d(TAG, "Failed to getJson data. Error : $it")
            })
    }

    /**
     * Goes through the same serial merge as a list save, with a one-element list.
     */
    fun savePendingSyncItem(context: Context, remoteSyncData: RemoteSyncData, item: SyncItemRequest) {
        saveSyncItemPendingList(context, remoteSyncData, listOf(item))
    }
    fun retrieveRemoteSyncPendingList(context: Context, remoteSyncData: RemoteSyncData) : Single<List<SyncItemRequest>> {
        val key = createKey(remoteSyncData, REMOTE_SYNC_ITEM)
        // The returned Single is cold: nothing is read until it is subscribed. A missing key gives
        // an empty list, and malformed JSON gives an error.
        return getJsonData(context, key).parseJson<SyncItemRequest>(object : TypeToken<List<SyncItemRequest>>() {}.type)
    }

    fun retrieveUpdateItemPendingList(context: Context, remoteSyncData: RemoteSyncData): Single<List<UpdateItemRequest>>{
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_ITEM_DATA)
        return getJsonData(context, key).parseJson<UpdateItemRequest>(object : TypeToken<List<UpdateItemRequest>>() {}.type)
    }

    fun retrieveUpdateConversationPendingList(context: Context, remoteSyncData: RemoteSyncData): Single<List<UpdateConversationRequest>> {
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_CONVERSATION_DATA)
        return getJsonData(context, key).parseJson<UpdateConversationRequest>(object : TypeToken<List<UpdateConversationRequest>>() {}.type)
    }

    fun removeSyncItem(context: Context, remoteSyncData: RemoteSyncData, requestId: Long) {
        val key = createKey(remoteSyncData, REMOTE_SYNC_ITEM)
        // The read runs on the calling thread, and the filter and write run on an io thread. The
        // subscription is not kept, so the caller cannot wait for the removal or cancel it.
        getJsonData(context, key)
            .parseJson<SyncItemRequest>(object : TypeToken<List<SyncItemRequest>>() {}.type)
            .map {
                // Minus drops every element equal to a match. For example, stored ids [1, 2] with
                // requestId 1 gives [2]. If nothing matches, the unchanged list is written back.
                it - (it.filter { syncItem -> syncItem.requestId == requestId })
            }
            .subscribe({
                storeToJson(context, key, it)
            }, {
                Log.d(TAG, "Failed to removeJson data. Error : $it")
            })
    }

    fun removeUpdateItem(context: Context, remoteSyncData: RemoteSyncData, requestId: Long) {
        // Works the same way as removeSyncItem, on the update-item key.
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_ITEM_DATA)
        getJsonData(context, key)
            .parseJson<UpdateItemRequest>(object : TypeToken<List<UpdateItemRequest>>() {}.type)
            .map {
                it - (it.filter { updateItemRequest -> updateItemRequest.requestId == requestId })
            }
            .subscribe({
                storeToJson(context, key, it)
            }, {
                Log.d(TAG, "Failed to removeJson data. Error : $it")
            })
    }

    fun removeUpdateConversationData(context: Context, remoteSyncData: RemoteSyncData, requestId: Long) {
        // Works the same way as removeSyncItem, on the update-conversation key.
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_CONVERSATION_DATA)
        getJsonData(context, key)
            .parseJson<UpdateConversationRequest>(object : TypeToken<List<UpdateConversationRequest>>() {}.type)
            .map {
                it - (it.filter { updateConversationRequest -> updateConversationRequest.requestId == requestId })
            }
            .subscribe({
                storeToJson(context, key, it)
            }, {
                Log.d(TAG, "Failed to removeJson data. Error : $it")
            })
    }

    fun removeAllSyncItems(context: Context, remoteSyncData: RemoteSyncData) {
        val key = createKey(remoteSyncData, REMOTE_SYNC_ITEM)
        // Removing the key makes later reads of that kind return an empty list.
        clearDataFromKey(context, key)
    }

    fun removeAllUpdateItems(context: Context, remoteSyncData: RemoteSyncData){
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_ITEM_DATA)
        clearDataFromKey(context, key)
    }

    fun removeAllUpdateConversationItems(context: Context, remoteSyncData: RemoteSyncData) {
        val key = createKey(remoteSyncData, REMOTE_SYNC_UPDATE_CONVERSATION_DATA)
        clearDataFromKey(context, key)
    }

    private fun createKey(remoteSyncData: RemoteSyncData, syncItemType: String): String{
        // Example: if accountSyncString holds "a" and "b", the key is "a,b:REMOTE_SYNC_ITEM".
        // Element order changes the key.
        return remoteSyncData.accountSyncString.joinToString(",") + ":" + syncItemType
    }

    /***************** Store get delete & Utility methods ****************/
    private fun <T : SyncRequest> addSyncItems(context: Context, key: String, items: List<T>, type:Type): Disposable{
        // Does the same merge as addToPendingList, but not on the serial thread. It returns the
        // Disposable to the caller.
        return getJsonData(context, key).parseJson<T>(type)
            .map { itemList ->
                itemList.toMutableList().apply { addAll(items) }.distinct()
            }
            .subscribe({
                storeToJson(context, key, it)
            }, {
                Log.d(TAG, "Failed to getJson data. Error : $it")
            })
    }

    private fun <T: SyncRequest>getSyncItemsByKey(context: Context, key: String, type:Type): Single<List<T>> {
        return getJsonData(context, key).parseJson<T>(type)
    }

    /**
     * Works like removeSyncItem for any request kind, with the element type given by the type
     * argument.
     */
    private fun <T: SyncRequest>removeSyncItemData(context: Context, key:String, requestId: Long, type: Type) : Disposable {
        return getJsonData(context, key)
            .parseJson<T>(type)
            .map {
                it - (it.filter { syncItem -> syncItem.requestId == requestId })
            }
            .subscribe({
                storeToJson(context, key, it)
            }, {
                Log.d(TAG, "Failed to removeJson data. Error : $it")
            })
    }

    private fun clearDataFromKey(context: Context, key: String) {
        val sharedPrefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // The safe calls mean nothing is written when getSharedPreferences or edit returns null.
        sharedPrefs?.edit()?.let {
            it.remove(key)
            it.apply()
        }
    }

    internal fun <T : SyncRequest>storeToJson(context: Context, key: String, list: List<T>) {
        // apply commits to memory at once and writes to disk in the background. Errors are not
        // reported.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.edit()?.let {
            it.putString(key, Gson().toJson(list, object : TypeToken<List<T>>() {}.type))
            it.apply()
        }
    }

    private fun getJsonData(context: Context, key: String): Single<String> {
        return Single.fromCallable {
            // A missing key returns the "" default, which parseJson turns into an empty list.
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.getString(key, "") ?: ""
        }.observeOn(Schedulers.io())
    }

    private fun <T: SyncRequest>Single<String>.parseJson(type:Type): Single<List<T>> {
        // An empty string gives an empty list without calling Gson. Otherwise Gson parses with the
        // given type and duplicates are removed. Malformed JSON throws inside map and reaches the
        // subscriber's error handler.
        return map {jsonArray ->
            return@map if (jsonArray.isEmpty()) emptyList<T>() else Gson().fromJson<List<T>>(jsonArray, type).distinct()
        }
    }
}
