/*
 * Shows the call log as a RecyclerView list with optional filter tabs, and turns presenter events
 * into adapter refreshes, toasts, a delete confirmation dialog and chooser intents that play or
 * share a recording. onCreate wires the adapter and layout manager before building tabs and
 * restoring scroll state. onStart subscribes to the presenter and attaches the scroll listener,
 * and onStop detaches both. Scroll position is kept per filter: selecting a tab saves the layout
 * state under the old filter's name, and the next DATA_SET_CHANGED restores that entry once and
 * clears it.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.CallSuper
import android.support.annotation.MainThread
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.setVisible

@Layout(value = R.layout.calllog_list_screen)
abstract class CallLogAbstractScreen<Presenter : CallLogAbstractPresenter> : AbstractScreen<Presenter>() {

    @InjectView(R.id.calllog_list_screen_tabs)
    @ColorView
    protected lateinit var mTabLayout: TabLayout

    @InjectView(R.id.calllog_list_screen_recycler_view)
    protected lateinit var mRecyclerView: RecyclerView

    @InjectView(R.id.calllog_list_screen_empty_view)
    protected lateinit var mEmptyView: TextView

    /**
     * Both are built in onCreate, and the adapter is given the presenter; touching either lateinit
     * before then throws.
     */
    protected lateinit var mAdapter: CallLogListAdapter
    protected lateinit var mLinearLayoutManager: LinearLayoutManager


    @CallSuper
    override fun onPresenterEvent(event: PresenterEvent) {
        // Event types not listed here are ignored; subclasses that override must call super so
        // these cases still run.
        when (event.type) {
            CallLogAbstractPresenter.Events.DATA_SET_CHANGED -> handleDataSetChanged()
            // Here the event data is the position of the changed item, and Unit is passed along
            // with it as the second argument.
            CallLogAbstractPresenter.Events.DATA_SET_UPDATED -> mAdapter.notifyDataChanged(event.data as Int, Unit)
            CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(event.data as String)
            CallLogAbstractPresenter.Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION -> showDeleteCallRecordConfirmationDialog(event.data as Int)
            CallLogAbstractPresenter.Events.SHOW_PLAY_RECORD_VIEW -> showPlayRecordActivity(event.data as Uri)
            CallLogAbstractPresenter.Events.SHOW_SHARE_RECORD_VIEW -> {
                // Unchecked cast: first is the recording's Uri and second is the text placed in
                // the share message.
                val (first, second) = event.data as Pair<Uri, String>
                showShareRecordActivity(first, second)
            }
            CallLogAbstractPresenter.Events.UPDATE_SELECTED_TAB -> updateSelectedTab()
        }
    }


    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copied onto the presenter before the adapter that receives the presenter is created.
        presenter.isInTabletMode = isInTabletMode
        mAdapter = CallLogListAdapter(presenter)
        mLinearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = mLinearLayoutManager

        setupTabs()
        doRestoreState(savedInstanceState)
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        mRecyclerView.addOnScrollListener(mOnScrollListener)
        // Reports the adapterPosition of each recycled holder, which RecyclerView gives as
        // NO_POSITION (-1) when the holder is no longer bound.
        mRecyclerView.setRecyclerListener { presenter.onViewRecycled(it.adapterPosition) }
    }

    @MainThread
    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        presenter.onScreenNewConfig(newConfig)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
        mRecyclerView.removeOnScrollListener(mOnScrollListener)
    }

    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // The layout manager's scroll state goes into the bundle under its own key before the base
        // class saves.
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_MANAGER_STATE, mLinearLayoutManager.onSaveInstanceState())
        super.onSaveState(stateBundle)
    }

    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        doRestoreState(stateBundle)
    }

    @CallSuper
    protected open fun doRestoreState(stateBundle: Bundle?) {
        // A missing bundle or key gives null, and that null is still handed to the layout manager.
        stateBundle?.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_MANAGER_STATE).let {
            mLinearLayoutManager.onRestoreInstanceState(it)
        }
    }

    private fun saveLayoutState() {
        // Keyed by the current filter's name, so leaving the ALL tab stores its position under
        // "ALL".
        save(presenter.filterType.name, mLinearLayoutManager.onSaveInstanceState())
    }

    private fun restoreLayoutState() {
        val state = restore(presenter.filterType.name)
        if (state != null) {
            // The entry is cleared so the position is applied once, and later data changes for the
            // same filter do not jump back to it.
            save(presenter.filterType.name, null)
            mLinearLayoutManager.onRestoreInstanceState(state as Parcelable)
        }
    }

    override fun getTitle(): String = presenter.getTitle()

    private fun handleDataSetChanged() {
        // The adapter is refreshed before the saved position is restored, so the layout manager
        // has the new items to place. With itemsCount 0 only the empty view shows.
        mAdapter.notifyDataChanged()
        restoreLayoutState()
        mEmptyView.setVisible(presenter.itemsCount == 0)
        mRecyclerView.setVisible(presenter.itemsCount != 0)
        invalidateMenu()
    }

    private fun showDeleteCallRecordConfirmationDialog(position: Int) {
        // The position travels in the dialog's bundle because createDialog only receives that
        // bundle.
        val data = Bundle(1)
            data.putInt(KEY_ITEM_POSITION, position)

        // 3302 is the id of the delete call record confirmation dialog
        showDialog(3302, data)
    }

    private fun showPlayRecordActivity(recordFileUri: Uri) {
        val playFileIntent = Intent(Intent.ACTION_VIEW)
        playFileIntent.setDataAndType(recordFileUri, "audio/*")
        playFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooserIntent = Intent.createChooser(playFileIntent,
                getString(R.string.tIntentChooserTitle))
        // When nothing can handle the chooser, a warning is logged and no activity starts.
        if (!AndroidUtils.canHandleIntent(chooserIntent, activity)) {
            Log.w(TAG, "Can't handle intent $chooserIntent")
            return
        }
        activity.startActivity(chooserIntent)
    }

    private fun showShareRecordActivity(recordFileUri: Uri, message: String) {
        // The recording goes in EXTRA_STREAM, with a fixed subject and the presenter's text as the
        // body.
        val shareFileIntent = Intent(Intent.ACTION_SEND)
        shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareFileIntent.type = "audio/*"
        shareFileIntent.putExtra(Intent.EXTRA_STREAM, recordFileUri)
        shareFileIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tCallRecordingShareSubject))
        shareFileIntent.putExtra(Intent.EXTRA_TEXT, message)
        val chooserIntent = Intent.createChooser(shareFileIntent,
                getString(R.string.tCallRecordingShareChooserTitle))
        if (!AndroidUtils.canHandleIntent(chooserIntent, activity)) {
            Log.w(TAG, "Can't handle intent $chooserIntent")
            return
        }
        activity.startActivity(chooserIntent)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            // Matches the id used in showDeleteCallRecordConfirmationDialog. Without data the
            // presenter gets -1 as the position.
            3302 -> return AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureToDeleteCallRecording)
                    .setPositiveButton(R.string.tYes, { _, _ -> presenter.onDeleteCallRecordConfirmed(data?.getInt(KEY_ITEM_POSITION) ?: -1) })
                    .setNegativeButton(R.string.tNo, null)
                    .setCancelable(true)
                    .create()
            else -> super.createDialog(which, data)
        }
    }

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Sent on every scroll step; dy is positive when moving toward the end of the list.
            presenter.onScrolling(
                    mLinearLayoutManager.findFirstVisibleItemPosition(),
                    mLinearLayoutManager.findLastVisibleItemPosition(),
                    mLinearLayoutManager.childCount,
                    dy
            )
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The presenter hears about the stop only once the scroll has fully settled, not during
            // dragging or settling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                presenter.onScrollStopped(
                        mLinearLayoutManager.findFirstVisibleItemPosition(),
                        mLinearLayoutManager.findLastVisibleItemPosition(),
                        mLinearLayoutManager.childCount
                )
            }
        }
    }


    private fun setupTabs() {
        // Otherwise all tabs and listeners are cleared first, so running setup again does not add
        // duplicates.
        if (!presenter.isTabsVisible()) mTabLayout.setVisible(false)
        else {
            mTabLayout.removeAllTabs()
            mTabLayout.clearOnTabSelectedListeners()

            // Each tab's tag holds its filter type, and tabs are added unselected so the choice
            // comes only from updateSelectedTab.
            mTabLayout.addTab(mTabLayout.newTab().setText(CallLogFilterType.ALL.nameResId).setTag(CallLogFilterType.ALL), false)
            mTabLayout.addTab(mTabLayout.newTab().setText(CallLogFilterType.MISSED.nameResId).setTag(CallLogFilterType.MISSED), false)
            if (presenter.isConferenceTabVisible())
                mTabLayout.addTab(mTabLayout.newTab().setText(CallLogFilterType.CONFERENCE.nameResId).setTag(CallLogFilterType.CONFERENCE), false)
            BriaGraph.abstractCustomizerFactory.getCustomizer(TabLayout::class.java).let {
                it.setTarget(mTabLayout)
                it.applyChanges()
            }
            // Selection happens before the listener is attached, so this initial select does not
            // save state or change the filter.
            updateSelectedTab()
            mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabSelected(tab: TabLayout.Tab) {
                    tab.tag?.let { it ->
                        mRecyclerView.stopScroll()
                        saveLayoutState()
                        presenter.filterType = it as CallLogFilterType
                        // In tablet mode the details screen is told about the new filter as well.
                        if (presenter.isInTabletMode) notifyDetailsFilterChanged()
                    }
                }
            })
        }
    }

    private fun notifyDetailsFilterChanged() {
        // The details screen reads the filter from the "FILTER_TYPE" key.
        Bundle().apply { putSerializable("FILTER_TYPE", presenter.filterType) }
            .let { sendMessage(it, EScreenList.CALL_LOG_DETAILS) }
    }

    private fun updateSelectedTab() {
        if (presenter.isTabsVisible())
            // Selects the tab whose tag equals the presenter's filter; if no tag matches, the
            // selection is left as it was.
            for (i in 0 until mTabLayout.tabCount) {
                val tab = mTabLayout.getTabAt(i)
                tab?.let {
                    if (tab.tag == presenter.filterType) tab.select()
                }
            }
    }

    companion object {
        /**
         * Bundle keys for the dialog's item position and the layout manager's saved state.
         */
        const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"
        private const val TAG = "CallLogAbstractScreen"
        const val KEY_LINEAR_LAYOUT_MANAGER_STATE = "KEY_LINEAR_LAYOUT_MANAGER_STATE"
    }

}
