/*
 * Shows call log details on the shared call log list layout and forwards user actions to
 * CallLogDetailsPresenter. Row recording buttons (delete, save, share, play) reach the presenter
 * by row position. Incoming messages can set the presenter's filter type, and the presenter's
 * GO_UP event navigates up through the coordinator's flow.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle
import android.support.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

@Layout(R.layout.calllog_list_screen)
class CallLogDetailsScreen : CallLogAbstractScreen<CallLogDetailsPresenter>() {

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        when (event.type) {
            // GO_UP is handled only after the base class has seen the event.
            CallLogDetailsPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
        }
    }

    /**
     * The filter is set before super runs, so the base handling of the message already sees it; a
     * missing or non-CallLogFilterType value keeps the current filter.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        (message.getSerializable("FILTER_TYPE") as? CallLogFilterType)
                ?.let { presenter.filterType = it }
        super.onNewMessage(message, sender)
    }

    public override fun getPresenterClass(): Class<CallLogDetailsPresenter> {
        return CallLogDetailsPresenter::class.java
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIgnoreUpButton = true
        // Each listener drops its first argument and passes only the adapter position.
        mAdapter.onItemDeleteRecordButtonClickListener = { _, pos ->
            presenter.onItemDeleteCallRecordButtonClicked(pos)
        }
        mAdapter.onItemSaveRecordButtonClickListener = { _, pos ->
            presenter.onItemSaveCallRecordButtonClicked(pos)
        }
        mAdapter.onItemShareRecordButtonClickListener = { _, pos ->
            presenter.onItemShareCallRecordButtonClicked(pos)
        }
        mAdapter.onItemPlayRecordButtonClickListener = { _, pos ->
            presenter.onItemPlayCallRecordButtonClicked(pos)
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // The presenter gets the saved state only after the base class has started.
        presenter.onScreenStart(savedInstanceState)
    }

    companion object {
        private const val TAG = "CallLogDetailsScreen"
    }
}
