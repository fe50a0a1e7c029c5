/*
 * Base screen for a file picker that shows a data provider's items in a list, keeps a set of
 * picked paths and sends them back as a result. Subclasses supply the provider, the set, the
 * result key, row binding, click handling and moving up a folder, and they call toggle to pick.
 * Items arrive from the provider's stream while the screen is started. The send item is enabled
 * only while something is picked, and back climbs folders before leaving.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * A picker of files to send in a conversation: lists what [dataProvider] loads, lets the user open
 * folders and pick items, and sends the picked paths back under [resultKey].
 */
abstract class AbstractFileTransferPickerScreen<Presenter : AbstractPresenter, Item> : AbstractScreen<Presenter>() {

    @InjectView(R.id.file_transfer_picker_list)
    private lateinit var list: RecyclerView

    @InjectView(R.id.file_transfer_picker_info)
    private lateinit var info: TextView

    /**
     * Set in onCreate and handed to the scroll listener, so subclasses may use it only from
     * onCreate on.
     */
    protected lateinit var glide: RequestManager

    /**
     * The subclass binds rows and handles clicks through these two callbacks.
     */
    protected val adapter = FileTransferListAdapter<Item>({ holder, item -> bindItem(holder, item) }, { onItemClicked(it) })

    private val startStopDisposables = CompositeDisposable()

    protected abstract val dataProvider: AbstractDiffDataProvider<Item>

    /** Paths of the picked items. */
    protected abstract val selected: MutableSet<String>

    protected abstract val resultKey: String

    protected abstract fun createScrollListener(glide: RequestManager): RecyclerView.OnScrollListener

    protected abstract fun bindItem(holder: FileTransferListAdapter.ViewHolder, item: Item)

    protected abstract fun onItemClicked(item: Item)

    /** Leaves the open folder for its parent; false when the listing is at its top already. */
    protected abstract fun moveUp(): Boolean

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        glide = Glide.with(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        list.addOnScrollListener(createScrollListener(glide))
    }

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        presenter.subscribe(this)
        // The stream is subscribed before reload is called, so the reloaded items reach the list;
        // each emission replaces the adapter's items and shows the info text only for an empty
        // list.
        startStopDisposables.add(dataProvider.remotlyChanged
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.items = it
                    info.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                }, { Log.e(TAG, it) }))
        dataProvider.reload()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        startStopDisposables.clear()
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        if (finishing) destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The presenters of these pickers fire no events.
    }

    /** Picks the path, or drops it when it was picked already. */
    protected fun toggle(path: String) {
        if (!selected.remove(path)) {
            selected.add(path)
        }
        adapter.notifyDataSetChanged()
        invalidateMenu()
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        menu.findItem(R.id.mi_file_transfer_send)?.isEnabled = selected.isNotEmpty()
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId != R.id.mi_file_transfer_send) {
            return super.onMenuItemClick(menuItem)
        }
        // The set is cleared before the result is published, so the picker is left with nothing
        // picked.
        val result = Bundle(1)
        result.putStringArray(resultKey, selected.toTypedArray())
        selected.clear()
        publishResult(result)
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else {
            coordinator.flow().goBack()
        }
        return true
    }

    override fun onBackPressed(fromSystem: Boolean): Boolean {
        // Back goes first to the base class, then to moveUp; at the top of the listing both give
        // false, and back is left unhandled.
        return super.onBackPressed(fromSystem) || moveUp()
    }

    companion object {
        private const val TAG = "FileTransferPicker"
    }
}
