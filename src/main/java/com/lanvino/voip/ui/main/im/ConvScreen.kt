/*
 * Shows one conversation as a scrollable message list with a compose field, a selection toolbar, a
 * participants panel, an attach menu and an in-conversation search, and turns user actions into
 * calls on a ConvPresenter. onCreate builds the InstantMessageListAdapter and wires the list,
 * compose field and search. onStart subscribes the presenter and several Rx streams whose
 * disposables go to mStartStopDisposables, and onStop unsubscribes the presenter, saves the draft
 * and removes the text watcher. The presenter talks back through onPresenterEvent, while the
 * adapter talks back through the callback object, which restores saved scroll state on the first
 * matching list update. Companion helpers turn "@name" text into mention spans as the user types
 * and swap those spans for their wire text when a message is sent.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.support.annotation.ColorInt
import android.support.annotation.MainThread
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.TooltipCompat
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.im.v2.MessagesDataProvider
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.util.EditTextUtils
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible as setVisibleIfNeeded
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.isVisible
import com.lanvino.voip.ui.shared.helpers.setVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Generic in its presenter type so subclasses can supply a ConvPresenter subtype, although
 * getPresenterClass still returns ConvPresenter through an unchecked cast. The class is itself the
 * OnKeyListener that onStart attaches to the compose field.
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener {

    /**
     * Message list. Its adapter and ScrollLinearLayoutManager are set in onCreate, and its scroll
     * listener drives visible-range reporting, the new-messages banner and Glide pausing.
     */
    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    @InjectView(R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    /**
     * Taps go through onClick to sendMessage, the same path as the keyboard's send action.
     */
    @InjectView(R.id.compose_message_send_message)
    @ColorView(fore = ESetting.ColorBrandTint)
    @Clickable
    private lateinit var mSendButton: ImageView

    /**
     * Auto-complete field so that, in chat rooms only, updateScreen can attach the mentions
     * adapter and tokenizer. mMessageTextWatcher enforces the length limit and builds mention
     * spans on it.
     */
    @InjectView(R.id.compose_message_text)
    private lateinit var mMessageText: MultiAutoCompleteTextView

    /**
     * Pull-to-refresh asks the adapter for older messages. fetchSyncedMsgsStart also shows its
     * spinner while remote sync runs, for up to 5 seconds.
     */
    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout

    @InjectView(R.id.conversation_screen_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    @InjectView(R.id.conversation_screen_tvContactName)
    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 5)
    private lateinit var mTitleView: TextView

    @InjectView(R.id.conversation_screen_tvContactName_image)
    @ColorView
    private lateinit var mTitleViewIcon: ImageView

    @InjectView(R.id.conversation_screen_tvPresenceNote)
    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 5)
    private lateinit var mSubtitleView: TextView

    /**
     * Whole participants panel, shown by updateParticipantsContainer only for non-collab group
     * chats that have participants.
     */
    @InjectView(R.id.conversation_screen_participants_panel_container)
    private lateinit var mParticipantsContainer: ViewGroup

    /**
     * Short participant summary. setExpandedParticipantsPanelVisibility always shows exactly one
     * of it and the expanded container.
     */
    @InjectView(R.id.conversation_screen_participants_container)
    private lateinit var mParticipantsShortContainer: ViewGroup

    @InjectView(R.id.conversation_screen_participants_panel_text_view)
    private lateinit var mParticipantsPanelShortList: TextView

    @Clickable
    @ColorView(fore = ESetting.ColorBrandTint, tag = 9)
    @InjectView(R.id.conversation_screen_participant_panel_details_button)
    private lateinit var mParticipantsPanelDetailsButton: TextView

    @InjectView(R.id.conversation_screen_expanded_participants_panel_container)
    private lateinit var mParticipantsExpandedPanelContainer: ViewGroup

    @Clickable
    @ColorView(fore = ESetting.ColorBrandTint, tag = 9)
    @InjectView(R.id.conversation_screen_expanded_participant_panel_hide_button)
    private lateinit var mParticipantsExpandedPanelHideButton: TextView

    @InjectView(R.id.conversation_screen_expanded_participants_panel_text_view)
    private lateinit var mParticipantsExpandedPanelText: TextView

    /**
     * Shown instead of the list only when a search filter is active and matches no messages; see
     * updateRecyclerViewVisibility.
     */
    @InjectView(R.id.conversation_screen_filterable_no_results)
    private lateinit var filterableNoResults: TextView


    /**
     * New-messages banner. It is shown when the adapter asks through setMoreMessagesVisibility and
     * hidden once the list is scrolled near the bottom, and a tap scrolls to the last message.
     */
    @Clickable
    @InjectView(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    /**
     * Selection toolbar buttons. mSelectToolbar replaces the normal toolbars while at least one
     * message is selected; see updateSelectionToolbar.
     */
    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_back)
    private lateinit var mSelectBack: ImageView
    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_forward)
    private lateinit var mSelectForward: ImageView
    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_copy)
    private lateinit var mSelectCopy: ImageView
    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_del)
    private lateinit var mSelectDelete: ImageView
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_number)
    private lateinit var mSelectNumber: TextView
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    @InjectView(R.id.conversation_screen_msel_toolbar)
    private lateinit var mSelectToolbar: LinearLayout

    /**
     * Given a minimum height in onCreate when the screen sits inside the call screen on a phone.
     */
    @InjectView(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @InjectView(R.id.conversation_screen_compose_container)
    private lateinit var mComposeContainer: View

    /**
     * Hidden together with mToolbar while the selection toolbar is showing.
     */
    @InjectView(R.id.conversation_screen_toolbar_container)
    private lateinit var mFakeToolbar: ConstraintLayout

    /**
     * Attach menu holding the document and image buttons. Its visibility always follows
     * sendFileContainerVisible through updateSendFileMenu.
     */
    @ColorView
    @InjectView(R.id.conversation_screen_send_file_container)
    private lateinit var mSendFileContainer: ConstraintLayout

    @ColorView
    @InjectView(R.id.compose_message_send_doc)
    @Clickable
    private lateinit var mSendDoc: ImageView

    @ColorView
    @InjectView(R.id.compose_message_send_image)
    @Clickable
    private lateinit var mSendImage: ImageView

    /**
     * Toggles the attach menu. It is hidden whenever canSendFile is false.
     */
    @ColorView
    @InjectView(R.id.compose_message_send_file)
    @Clickable
    private lateinit var mSendFile: ImageView

    /**
     * Shows the chat_typing animation while the presenter reports that the other side is typing.
     */
    @InjectView(R.id.conversation_screen_ivTyping)
    private lateinit var typingImage: ImageView

    /**
     * SMS counter whose text is set in onResume for the current draft length. onStart hides the
     * view.
     */
    @InjectView(R.id.compose_message_counter)
    private lateinit var letterCounter: TextView

    @InjectView(R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    /**
     * Protected so subclasses can reach the search. Opening it hides the compose area, and each
     * query filters the adapter.
     */
    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    /**
     * Starts speech recognition on tap. It is visible only when the presenter enables voice input.
     */
    @InjectView(R.id.compose_message_text_voice)
    @Clickable
    private lateinit var voiceInput: ImageView

    /**
     * Pending scroll position and conversation id copied from onRestoreState. listUpdated applies
     * it at most once, only when no filter is active and the id still matches, then sets it back
     * to null.
     */
    private var lastListState: Bundle? = null

    private lateinit var adapter: InstantMessageListAdapter

    /**
     * Background of typingImage as an AnimationDrawable. animateTyping dereferences it with !!, so
     * it must be set before typing events arrive; onCreate and onStart both set it.
     */
    private var animationDrawable: AnimationDrawable? = null

    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Divider between rows, attached only while a search filter is active.
     */
    lateinit var dividerItemDecoration: DividerItemDecoration

    /**
     * Suggests room members after "@". It is attached in updateScreen for chat rooms and closed in
     * onDestroy.
     */
    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    /**
     * Source of truth for the attach menu's visibility. The attach button toggles it, and it is
     * forced false on a conversation change, when the keyboard opens on a phone and when a
     * one-to-one chat loses file sending. It is also kept in saved state.
     */
    private var sendFileContainerVisible: Boolean = false

    /**
     * Builds the adapter with a bitmap Glide request and thumbnail options, sets up the list and
     * layout manager, sizes the holder in call mode, resets the header views and wires the compose
     * field and search. It runs before onStart, which relies on adapter, layoutManager and
     * animationDrawable being set here.
     */
    @MainThread
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The same pixel size is used for both sides, so thumbnails are decoded as squares of
        // article_thumbnail_width.
        val thumbnailSize = activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)

        // Decoded resources are cached on disk but never in memory, and a failed load shows the
        // article placeholder.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(thumbnailSize, thumbnailSize)
                .skipMemoryCache(true)
                .error(R.drawable.article_photo_placeholder)

        val glide: RequestManager = Glide.with(activity)
        val builder: RequestBuilder<Bitmap> = glide.asBitmap()

        typingImage.setBackgroundResource(R.drawable.chat_typing)
        // The cast throws unless the chat_typing drawable is an animation list.
        animationDrawable = typingImage.background as AnimationDrawable

        // Property initializers run at construction, so clickListener and callback already exist
        // here. The same dataProvider is cast to both MessagesDataProvider and
        // FileTransferActionsHandler, so it must implement both or this throws ClassCastException.
        adapter = InstantMessageListAdapter(
                activity,
                builder,
                options,
                ParticipantMatcher(50, activity),
                clickListener,
                presenter.dataProvider as MessagesDataProvider,
                presenter.dataProvider as FileTransferActionsHandler,
                callback,
                presenter.imListAdapterMentionsHelper,
                BriaGraph.articleExtractor,
                presenter.collaborationController
        )

        // Vertical and not reversed, so itemCount - 1 is the bottom of the list, which the banner
        // tap and the keyboard code scroll to.
        layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        dividerItemDecoration = DividerItemDecoration(activity, layoutManager.orientation)

        layoutManager.supportsPredictiveItemAnimations()

        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Every scroll step reports the visible range to the adapter and hides the banner once
            // the list is within the last two items.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateVisibleMessages()

                if (isScrolledToTheBottom()) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Image loads are paused while the list is dragged or settling and resumed when it
                // stops, so fling scrolling does not start thumbnail loads.
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> glide.resumeRequests()
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> glide.pauseRequests()
                }
            }
        })

        // Applies only on phones inside the call screen. A display shorter than
        // COLLAB_SCREEN_SMALL_SIZE pixels, say 1920 high, gets the collab minimum height, while a
        // 2560-pixel display gets the popup default height.
        if (isInsideCallScreen() && !isInTabletMode) {
            val metrics = DisplayMetrics()
            val windowManager = activity.windowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            if (metrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE) {
                mScreenHolder.minHeight = resources
                        .getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight)
            } else {
                mScreenHolder.minHeight = resources
                        .getDimensionPixelSize(R.dimen.popup_window_default_height)
            }
        }

        // The list is made visible here. updateRecyclerViewVisibility later swaps it with the
        // no-results text when needed.
        recyclerList.setAdapter(adapter)
        recyclerList.setLayoutManager(layoutManager)
        swipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE
        recyclerList.itemAnimator = DefaultItemAnimator()

        // Header subtitle and presence are blanked until setupActionBar fills them from the
        // presenter.
        mSubtitleView.setText("")
        mSubtitleView.visibility = View.GONE

        mPresenceIcon.setImageDrawable(null)
        mPresenceIcon.visibility = View.GONE

        mMoreMessagesContainer.visibility = View.GONE

        // Suggestions are tinted with the same link colour that the adapter uses and that the text
        // watcher gives mention spans.
        chatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter(
                activity.resources.getColor(InstantMessageListAdapter.linkColor))
        // Plain text class without the multi-line flag, so the keyboard's action key sends instead
        // of inserting a newline.
        mMessageText.imeOptions = EditorInfo.IME_ACTION_SEND
        mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // The send action is consumed even when sendMessage returns false, so the text stays in
        // the field. Other actions fall through to default handling.
        mMessageText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else {
                false
            }
        }
        TooltipCompat.setTooltipText(mSelectForward, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete, getString(R.string.tDelete))

        // A null query filters as empty, which shows all messages. Closing the search clears the
        // filter, while clear and open do nothing.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                adapter.filterData(searchString ?: "")
            }

            override fun onClear() = Unit
            override fun onOpened() = Unit

            override fun onClosed() {
                adapter.filterData("")
            }
        })
        mSearchView.delayedSearchInterval = 0
    }

    /**
     * Selection mode. With nothing selected, a long press selects the item and a tap does nothing;
     * once anything is selected, tap and long press both toggle the item.
     */
    private val clickListener = object : IOnRecyclerViewItemEventsListener {
        override fun onItemLongClick(item: View?, index: Int) {
            if (adapter.selectedMessageCount == 0) {
                adapter.toggleSelectionByIndex(index)
            } else {
                onItemClick(item, index)
            }
        }

        override fun onItemClick(item: View?, index: Int) {
            if (adapter.selectedMessageCount > 0) {
                adapter.toggleSelectionByIndex(index)
            }
        }

    }

    /**
     * Set false for 500 ms after each menu click so a double tap does not run an action twice.
     */
    private var menuItemClickEnabled = true
    /**
     * Message the list should jump to, with -1 meaning none. goToMessage sets it, and a list
     * update that carries a position resets it.
     */
    private var selectedMessageId: Long = -1L
    /**
     * Adapter-to-screen callback. It answers selection and send queries, opens files and buddies,
     * and reacts to list updates.
     */
    private val callback = object : InstantMessageListAdapter.IInstantMessageListAdapterCallback {
        override fun getMessageSelectedId(): Long {
            return selectedMessageId
        }

        override fun isMessageSelected(): Boolean {
            return selectedMessageId != -1L
        }

        // Tapping one's own name in a chat room only shows a notice.
        override fun handleSelfClicked(buddy: XmppBuddy) {
            val toastText = getString(R.string.tChatRoomTappedSelf)
            toastShort(toastText)
        }

        override fun handleBuddyClicked(buddy: XmppBuddy) = this@ConvScreen.displayXmppBuddy(buddy)

        override fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
            presenter.acceptIncomingFileClicked(messageListItemData)
        }

        // A null position refreshes the list/no-results swap and the divider, while a non-null
        // position clears the jump target. In both cases the spinner stops. A pending saved scroll
        // state then takes priority over the desired position when no filter is active; otherwise
        // the list scrolls to the position if one was given.
        override fun listUpdated(desiredPosition: Int?) {
            if (desiredPosition == null) {
                updateRecyclerViewVisibility()

                if (!adapter.filter.isBlank() && recyclerList.itemDecorationCount == 0)
                    recyclerList.addItemDecoration(dividerItemDecoration)
                else
                    recyclerList.removeItemDecoration(dividerItemDecoration)
            } else {
                if (selectedMessageId != -1L) {
                    selectedMessageId = -1L
                }
            }
            swipeRefresh.isRefreshing = false
            if (lastListState != null && adapter.filter.isBlank()) {
                Log.d(TAG, "Loading previous screen state")
                val parcelable = lastListState?.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
                // The saved id defaults to -1 when absent and must equal the current conversation
                // id before the layout state is applied.
                val savedId = lastListState?.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
                if (savedId != null && savedId == presenter.conversationData.getId()) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager?.onRestoreInstanceState(parcelable)
                }
                // Cleared even when the ids differ, so a stale state is dropped rather than
                // applied to a later update.
                lastListState = null
            } else {
                Log.d(TAG, "scroll to: $desiredPosition")
                desiredPosition?.let {
                    recyclerList.scrollToPosition(it)
                }
            }
        }

        // The search is closed and the divider removed, since the jump targets the unfiltered
        // list.
        override fun goToMessage(id: Long) {
            selectedMessageId = id
            mSearchView.close()
            updateRecyclerViewVisibility()
            recyclerList.removeItemDecoration(dividerItemDecoration)
        }

        override fun setMoreMessagesVisibility(isVisible: Boolean) {
            mMoreMessagesContainer.visibility =
                    if (isVisible) View.VISIBLE else View.GONE
        }

        // Android N and later get a content URI from FileProvider with the package name as
        // authority, which needs a provider declared with that authority; older versions use a
        // file URI. The viewer is granted read permission. A missing viewer or a null path ends in
        // a toast.
        override fun openFile(filePath: String?) {
            if (filePath != null) {
                val file = Factories.getIOFactory().newFile(filePath)
                val uriForFile: Uri
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                        uriForFile = FileProvider.getUriForFile(activity, activity.packageName, file)
                    else -> uriForFile = Uri.fromFile(file)
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uriForFile
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    toastLong("No handler for this type of file.")
                }

            } else {
                toastLong("File could not be found")
            }
        }

        // Adapter queries always ask for the blocking notice to be shown.
        override fun canSendMessage(): Boolean {
            return canSendMessage(true)
        }

        // Chat room invites tapped in the list are joined through the presenter.
        override fun joinRoom(roomInviteJid: String) {
            presenter.joinRoom(roomInviteJid)
        }
    }

    /**
     * Shows the no-results text only when a non-blank filter leaves zero items. Every other case
     * shows the list and the pull-to-refresh wrapper.
     */
    fun updateRecyclerViewVisibility() {
        when {
            !adapter.filter.isBlank() && adapter.itemCount == 0 -> {
                filterableNoResults.visibility = View.VISIBLE
                recyclerList.visibility = View.GONE
                swipeRefresh.visibility = View.GONE
            }
            else -> {
                recyclerList.visibility = View.VISIBLE
                swipeRefresh.visibility = View.VISIBLE
                filterableNoResults.visibility = View.GONE
            }
        }
    }

    /**
     * Subscribes the presenter and initialises the conversation only when the bundle has no saved
     * list state. It then reattaches the listeners removed in onStop, resets the typing and
     * counter views, restores the draft and subscribes the Rx streams into mStartStopDisposables.
     */
    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)

        if (bundle != null) {
            if (bundle.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST) == null) {
                presenter.initConversation(bundle)
            }
        }
        mMessageText.setOnKeyListener(this)
        // Added here and removed in onStop, so the watcher is attached once per start.
        mMessageText.addTextChangedListener(mMessageTextWatcher)

        typingImage.visibility = View.GONE
        letterCounter.visibility = View.GONE

        updateSwipeRefresh()

        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable
        typingImage.visibility = View.GONE

        voiceInput.visibility = if (presenter.isVoiceInputEnabled()) View.VISIBLE else View.GONE

        updateLastUnsentMessage()

        // Selection counts are debounced for 100 ms on the computation scheduler. Selecting three
        // messages within 100 ms updates the toolbar once, with 3.
        adapter.getSelectedMessageCountObservable()
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> {
                    updateSelectionToolbar(it)
                }, Consumer { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)

        // The compose area is hidden while the search is open and shown again when it closes.
        mSearchView.getIsOpenObservable()
                .map { !it }
                .subscribe(Consumer {
                    mComposeContainer.setVisible(it)
                }, Consumer { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)

        presenter.copySelectedVisibleObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    mSelectCopy.setVisible(it)
                }, Consumer { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)

        // Forward is never offered inside the call screen, whatever the presenter reports.
        presenter.forwardSelectedVisibleObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    mSelectForward.setVisible(it && !isInsideCallScreen())
                }, Consumer { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)

        // Each typing change starts or stops the animation on the main thread.
        presenter.isTypingVisible()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { show ->
                    animateTyping(show)
                }, Consumer { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)
    }

    /**
     * A bundle for another conversation first closes the expanded panel and the attach menu. The
     * draft is handed to the presenter before initConversation receives the new bundle, so it is
     * recorded before the switch.
     */
    @MainThread
    override fun onNewConfig(conf: Bundle?) {
        super.onNewConfig(conf)

        if (conf != null) {
            if (!presenter.isSameId(conf)) {
                setExpandedParticipantsPanelVisibility(false)
                sendFileContainerVisible = false
                updateSendFileMenu()
            }
        }

        if (mMessageText.isEnabled) {
            presenter.setLastUnsentMessage(mMessageText.text)
        }

        if (conf != null) {
            presenter.initConversation(conf)
        }
    }

    /**
     * The event type must be a ConvPresenter.Events, and each payload is cast to the type its case
     * expects, so a mismatched payload throws. Unlisted events are ignored.
     */
    @SuppressLint("SetTextI18n")
    @MainThread
    override fun onPresenterEvent(event: PresenterEvent) {
        val events = event.type as ConvPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + events.name)
        when (events) {
            // Typing is cleared at once. Navigation up happens 500 ms later, and only if the
            // screen is visible now.
            ConvPresenter.Events.GO_UP -> {
                presenter.sendTypingNotification(false)
                if (isVisible()) {
                    post(object : Runnable {
                        override fun run() {
                            coordinator.flow().goUp()
                        }
                    }, 500)
                }
            }
            // Only acts on tablets outside the call screen; see publishActiveConversation.
            ConvPresenter.Events.PUBLISH_ACTIVE_CONVERSATION -> publishActiveConversation(event.data as Bundle)
            // The bundle goes to the conversation list screen after 200 ms.
            ConvPresenter.Events.DESELECT_ALL_CONVERSATIONS -> post(object : Runnable {
                override fun run() {
                    sendMessage(event.data as Bundle, EScreenList.CONVERSATION_LIST)
                }
            }, 200)
            ConvPresenter.Events.CONVERSATION_UPDATED -> updateScreen()
            ConvPresenter.Events.SET_INPUT_TEXT -> setInputText(event.data as Editable?)
            ConvPresenter.Events.TITLE_UPDATED -> {
                // A null payload falls back to the presenter's own title.
                mTitleView.text = if (event.data != null) event.data as String else presenter.title
                invalidateMenu()
            }
            ConvPresenter.Events.INVALIDATE_MENU -> invalidateMenu()
            // Tablets show the edit screen as a dialog over this one, while phones navigate to it.
            // A null payload does nothing.
            ConvPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN -> if (event.data != null) {
                if (isInTabletMode) {
                    // put the edit screen in an overlay.
                    showDialog(CONTACT_EDIT_OVERLAY, event.data as Bundle)
                } else {
                    mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONTACT_EDIT)
                }
            }
            ConvPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> if (event.data != null) {
                @Suppress("name_shadowing")
                val data = event.data as Bundle
                mCoordinator.flow(data).goTo(EScreenList.XMPP_BUDDY_ADD)
            }
            ConvPresenter.Events.ON_IM_ERROR -> toastLong((event.data as BriaError).description)
            ConvPresenter.Events.SHOW_XMPP_NUMBER_CHOOSER -> {
                @Suppress("name_shadowing")
                val data = event.data as XmppBuddy
                // The buddy key goes under "IN_BUDDY_KEY" for the number chooser, whose answer
                // comes back through onNewMessage.
                val inBuddyKeyNumberBundle = Bundle()
                inBuddyKeyNumberBundle.putBundle("IN_BUDDY_KEY", data.key.toBundle())
                showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY, inBuddyKeyNumberBundle)
            }
            // Integer and string payloads are both toasted; anything else is ignored.
            ConvPresenter.Events.SHOW_TOAST -> {
                val data = event.data
                if (data is Int) {
                    toastShort(data)
                }
                if (data is String) {
                    toastShort(data)
                }
            }
            // Selection is cleared whether or not a target bundle was sent.
            ConvPresenter.Events.FORWARD_MESSAGES -> {
                if (event.data != null) {
                    @Suppress("name_shadowing")
                    val data = event.data as Bundle
                    mCoordinator.flow()
                            .withBundle(data)
                            .goTo(EScreenList.CONVERSATION)
                }
                adapter.clearSelection()
            }
            ConvPresenter.Events.START_CONVERSATION -> if (event.data != null) {
                @Suppress("name_shadowing")
                val data = event.data as Bundle
                mCoordinator.flow()
                        .withBundle(data)
                        .goTo(EScreenList.CONVERSATION)
            }
            // Group chats and rooms only refresh the header. One-to-one chats also recompute the
            // attach button and close the attach menu once files cannot be sent. The compose field
            // and the menu are refreshed in every case.
            ConvPresenter.Events.CHAT_STATE_CHANGED -> {
                updateComposeTextView()
                if (presenter.isChatRoom || presenter.isGroupChat) {
                    setupActionBar()
                } else {
                    mSendFile.visibility = if (canSendFile())
                        View.VISIBLE
                    else
                        View.GONE
                    if (!canSendFile()) sendFileContainerVisible = false
                    updateSendFileMenu()
                }
                invalidateMenu()
            }
            ConvPresenter.Events.UPDATE_ACTION_BAR -> setupActionBar()
            // Appends a space and the word; the cursor position is not set here.
            ConvPresenter.Events.ADD_MESSAGE_WORD -> mMessageText.setText(mMessageText.text.toString() + " " + event.data)
            ConvPresenter.Events.CLEAR_SELECTION -> adapter.clearSelection()
            ConvPresenter.Events.UPDATE_PARTICIPANTS_BAR -> updateParticipantsContainer()
            ConvPresenter.Events.GO_TO_CHAT_ROOM -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            // Copying happens only when MDM allows it, and the toast says whether some messages
            // were skipped. Selection is cleared either way.
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> {
                if (presenter.mdmAllowsCopying) {
                    val result = event.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("", result.text)
                    clipboard.primaryClip = clip
                    if (result.someWereSkipped) {
                        toastShort(R.string.tSomeOfTheMessagesWereNotCopied)
                    } else {
                        toastShort(R.string.tMessagesCopiedToClipboard)
                    }
                }
                adapter.clearSelection()
            }
            else -> {
            }
        }
    }

    /**
     * Uses a silent check, so a state change never toasts. A disabled room shows the unavailable
     * hint, and other chats show an empty hint.
     */
    private fun updateComposeTextView() {
        when {
            canSendMessage(false) -> {
                mMessageText.hint = getString(R.string.tTypeToCompose)
                mMessageText.isEnabled = true
            }
            else -> {
                mMessageText.hint = if (presenter.isChatRoom) getString(R.string.tRoomNotAvailable) else ""
                mMessageText.isEnabled = false
            }
        }
    }

    /**
     * Validates the conversation and updates the counter for the current draft length. It focuses
     * the field only on phones outside the call screen, then refreshes the whole screen and
     * hyperlink parsing.
     */
    @MainThread
    override fun onResume() {
        super.onResume()
        presenter.validateConversation()
        letterCounter.text = presenter.getSMSCounterValue(mMessageText.text.length)

        if (!isInTabletMode && !isInsideCallScreen()) {
            EditTextUtils.requestFocusAndPreserveSelection(mMessageText)
        }
        updateScreen()
        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
    }

    /**
     * The conversation id is saved beside the scroll state so the state is only restored for the
     * same conversation. Cursor positions are saved only while the field is enabled; otherwise
     * restore falls back to the end of the text.
     */
    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LAYOUT_STATE_LIST, layoutManager.onSaveInstanceState())
        stateBundle.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, presenter.conversationData.getId())
        stateBundle.putBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, mMoreMessagesContainer.visibility == View.VISIBLE)
        stateBundle.putBoolean(KEY_FILE_CONTAINER_VISIBLE, sendFileContainerVisible)
        stateBundle.putBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, mParticipantsExpandedPanelContainer.isVisible())
        stateBundle.putBoolean(KEY_LAYOUT_STATE_FOCUSED, mMessageText.isFocusable)

        if (mMessageText.isEnabled) {
            stateBundle.putInt(MESSAGE_SELECTION_START_KEY, mMessageText.selectionStart)
            stateBundle.putInt(MESSAGE_SELECTION_END_KEY, mMessageText.selectionEnd)
        }

        stateBundle.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    /**
     * Scroll state, banner, attach menu and participant panel come back only when list state was
     * saved. The cursor is clamped to the current text, so a saved 40..40 with 25 characters
     * becomes 25..25.
     */
    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        val parcelable: Parcelable? = stateBundle.getParcelable(KEY_LAYOUT_STATE_LIST)
        if (null != parcelable) {
            lastListState = Bundle()
            lastListState?.putParcelable(KEY_LAYOUT_STATE_LIST, parcelable)
            lastListState?.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID,
                    stateBundle.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1))
            mMoreMessagesContainer.visibility = if (stateBundle.getBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, false))
                View.VISIBLE
            else
                View.GONE
            sendFileContainerVisible = stateBundle.getBoolean(KEY_FILE_CONTAINER_VISIBLE, false)
            setExpandedParticipantsPanelVisibility(stateBundle.getBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, false))
            updateSendFileMenu()
        }
        val selectionStart = stateBundle.getInt(MESSAGE_SELECTION_START_KEY, mMessageText.length())
        val selectionEnd = stateBundle.getInt(MESSAGE_SELECTION_END_KEY, mMessageText.length())

        mSearchView.restoreState(stateBundle.getBundle(SEARCH_STATE))

        mMessageText.setSelection(Math.min(selectionStart, mMessageText.length()),
                Math.min(selectionEnd, mMessageText.length()))
    }

    /**
     * Files need both the feature and a silent send check.
     */
    private fun canSendFile(): Boolean {
        return presenter.isFileTransferEnabled && canSendMessage(false)
    }

    /**
     * Delete is hidden in chat rooms. A count of 0 brings back both normal toolbars; any other
     * count shows the selection bar with that number.
     */
    private fun updateSelectionToolbar(selectedMessageCount: Int) {
        mSelectDelete.visibility = if (presenter.isChatRoom) View.GONE else View.VISIBLE
        mSelectNumber.text = selectedMessageCount.toString()

        if (selectedMessageCount == 0) {
            mSelectToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.VISIBLE
        } else {
            mSelectToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.GONE
        }
    }

    /**
     * Removes the items the current state does not allow. Inside the call screen, adding
     * participants, calling, conference start and invite, delete, delete room and leave are all
     * removed. Search, members and configuration stay only in chat rooms, and members and
     * configuration also go once the room has been left remotely.
     */
    @MainThread
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)

        if (!presenter.canAddMoreParticipants() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_add_more)
        }

        if (!presenter.canCall() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_call)
        }

        if (!presenter.collabEnabled() || presenter.isConferenceLive() || isInsideCallScreen()
                || (presenter.isChatRoom && presenter.isRemotelyLeft())) {
            menu.removeItem(R.id.mi_chat_start_conf)
        }

        if (!presenter.collabEnabled() || !presenter.isConferenceHosted() || isInsideCallScreen()
                || (presenter.isChatRoom && presenter.isRemotelyLeft())) {
            menu.removeItem(R.id.mi_invite_to_conf)
        }

        if (!presenter.cannedEnabled()) {
            menu.removeItem(R.id.mi_chat_canned)
        }
        if (!presenter.isDeleteMenuItemVisible() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_delete)
        }
        if (!presenter.isDeleteChatRoomMenuItemVisible() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_delete_room)
        }
        if (!presenter.isLeaveRoomMenuItemVisible() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_leave_room)
        }
        if (!presenter.canSaveBuddy()) {
            menu.removeItem(R.id.mi_chat_add_buddy)
        }
        if (!presenter.canSaveContact()) {
            menu.removeItem(R.id.mi_chat_add_contact)
        }
        if (presenter.getParticipantBundle() == null) {
            menu.removeItem(R.id.mi_chat_view_buddy)
        }
        if (!presenter.canAddToExisting()) {
            menu.removeItem(R.id.mi_chat_add_to_existing)
        }

        if (!presenter.isChatRoom) {
            menu.removeItem(R.id.mi_chat_search)
        }

        if (!presenter.isChatRoom || presenter.isRemotelyLeft()) {
            menu.removeItem(R.id.mi_chat_room_members)
            menu.removeItem(R.id.mi_chat_room_configuration)
        }
    }

    /**
     * Clicks within 500 ms of the previous click fall straight to super. Handled items return
     * true, while search and unknown items also fall to super after acting.
     */
    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (menuItemClickEnabled) {
            menuItemClickEnabled = false
            post(Runnable {
                menuItemClickEnabled = true
            }, 500)
            when (item.itemId) {
                R.id.mi_chat_call -> {
                    presenter.call()
                    return true
                }

                R.id.mi_chat_add_more -> {
                    // The draft is saved before another screen opens over this one.
                    saveComposedText()
                    val data = Bundle()
                    data.putStringArrayList("present", presenter.participantList)
                    data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
                    showScreenForResult(EScreenList.BUDDY_PICKER, data)
                    return true
                }

                R.id.mi_chat_delete, R.id.mi_chat_delete_room -> {
                    showDialog(DELETE_CHAT_DIALOG)
                    return true
                }

                R.id.mi_invite_to_conf -> {
                    presenter.inviteParticipantToJoinConf()
                    return true
                }

                R.id.mi_chat_start_conf -> {
                    presenter.startHostWithParticipantInvite()
                    return true
                }

                R.id.mi_chat_leave_room -> {
                    presenter.handleDeleteConversation()
                    return true
                }

                // Without the contacts permission, a request is made, and
                // onRequestPermissionsResult repeats the action with the same code once it is
                // granted.
                R.id.mi_chat_add_contact -> {
                    if (checkOrRequestContactsPermission(PRES_ON_ADD_SAVE_CONTACT)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }

                // Only SIP conversations need the contacts permission before saving a buddy.
                R.id.mi_chat_add_buddy -> {
                    if (presenter.conversationType !== ChatType.SIP
                            || checkOrRequestContactsPermission(PRES_ON_ADD_XMPP_BUDDY)) {
                        presenter.handleSaveBuddy()
                    }
                    return true
                }

                R.id.mi_chat_add_to_existing -> {
                    if (checkOrRequestContactsPermission(PRES_ON_ADD_TO_EXISTING_CONTACT)) {
                        showContactPicker()
                    }
                    return true
                }

                R.id.mi_chat_canned -> {
                    saveComposedText()
                    showScreenForResult(EScreenList.CANNED_IM)
                    BIAnalytics.get().reportUIClick("quick-responses-used-in-chat")
                    return true
                }

                // The item is removed when there is no bundle, so a null here is reported as a
                // debug crash.
                R.id.mi_chat_view_buddy -> {
                    val participantBundle = presenter.getParticipantBundle()
                    if (participantBundle == null) {
                        CrashInDebug.with(name, "Clicked on 'view buddy' item, but no participant bundle available..")
                    } else {
                        Orion.get().showActivity(activity, EPhoneActivityList.MAIN,
                                "INTENT_ACTION_SHOW_CONTACT", participantBundle, false)
                    }
                    return true
                }

                R.id.mi_chat_search -> mSearchView.open(true)

                // Configuration opens only for an active room; otherwise a toast says the room
                // service is not ready.
                R.id.mi_chat_room_configuration -> {
                    if (presenter.isActiveRoom()) {
                        val bundle = Bundle(2)
                        bundle.putLong("CHAT_ROOM",
                                presenter.conversationData.getId())
                        goToChatRoom(bundle)
                    } else {
                        toastLong(getString(R.string.tChatRoomServiceNotReady))
                    }

                    return true
                }

                R.id.mi_chat_room_members -> {
                    val bundle = Bundle(1)
                    bundle.putLong("KEY_CHAT_ROOM_ID",
                            presenter.conversationData.getId())
                    mCoordinator.flow()
                            .withBundle(bundle)
                            .goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
                    return true
                }
            }
        }

        return super.onMenuItemClick(item)
    }

    /**
     * Picker, canned text, gallery and file picker screens open as dialogs. Buddy, SMS and contact
     * pickers take the toolbar colour on tablets. Other screens use the base behaviour.
     */
    @MainThread
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        when (whichScreen) {
            EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY -> return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY)
                    .style(0)
                    .showTitle(false)
                    .bundle(data)
                    .build()

            EScreenList.BUDDY_PICKER, EScreenList.SMS_PICKER, EScreenList.CONTACT_PICKER ->
                return if (isInTabletMode) {
                    val color = Coloring.decodeColor(presenter.toolbarColor)
                    ScreenHolderDialog.builder(activity)
                            .screen(whichScreen)
                            .style(9)
                            .backgroundColor(color)
                            .bundle(data)
                            .build()
                } else {
                    ScreenHolderDialog.builder(activity)
                            .screen(whichScreen)
                            .style(4)
                            .bundle(data)
                            .build()
                }

            EScreenList.CANNED_IM -> return ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
                    .build()

            EScreenList.GALLERY -> return ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
                    .build()

            EScreenList.FILE_PICKER -> return ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
                    .build()
        }

        return super.createDialogForResult(whichScreen, data)
    }

    /**
     * Single-choice picker, so onNewMessage only reads the first returned contact id.
     */
    private fun showContactPicker() {
        val data = Bundle(1)
        data.putInt("max_number_of_choices", 1) //single selection
        showScreenForResult(EScreenList.CONTACT_PICKER, data)
    }

    private fun goToChatRoom(conversationData: Bundle) {
        mCoordinator.flow(conversationData)
                .goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
    }

    /**
     * Stops typing, drops the presenter subscription, stores the draft, sets the window to not
     * adjust for the keyboard and removes the watcher added in onStart. A finishing stop also
     * closes the search and detaches its handler.
     */
    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        saveComposedText()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        mMessageText.removeTextChangedListener(mMessageTextWatcher)
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
    }

    @MainThread
    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.sendTypingNotification(false)
    }

    /**
     * A disabled field is never saved, so the presenter's draft is not overwritten while sending
     * is blocked.
     */
    protected fun saveComposedText() {
        if (mMessageText.isEnabled)
            presenter.setLastUnsentMessage(mMessageText.text)
    }

    /**
     * Private rooms show the title icon. The presence icon appears only when the presenter allows
     * it, and the subtitle is hidden for group, SMS and collab chats.
     */
    private fun setupActionBar() {
        mTitleView.text = presenter.title

        if (presenter.isPrivateChatRoom) {
            mTitleViewIcon.setVisibleIfNeeded()
        } else {
            mTitleViewIcon.setInvisible()
        }

        if (presenter.isPresenceIconVisible) {
            mPresenceIcon.setImageDrawable(presenter.presenceIcon)
            mPresenceIcon.visibility = View.VISIBLE
        } else
            mPresenceIcon.visibility = View.GONE

        mSubtitleView.visibility = if (presenter.isGroupChat || presenter.isSMS || presenter.isCollab) View.GONE else View.VISIBLE
        mSubtitleView.text = presenter.subtitleText
    }

    /**
     * Full refresh run on resume and on conversation updates. It covers the adapter account,
     * header, compose state (with a visible notice if sending is blocked), mentions setup, menu,
     * sync spinner, MDM copy blocking, participants, attach button and search.
     */
    private fun updateScreen() {
        adapter.accountId = presenter.accountUserAtDomain
        adapter.isHardwired = presenter.isHardwiredSession
        setupActionBar()

        if (canSendMessage(true)) {
            mMessageText.isEnabled = true
            mMessageText.hint = getString(R.string.tTypeToCompose)
        } else {
            mMessageText.isEnabled = false
            mMessageText.hint = if (presenter.isChatRoom) getString(R.string.tRoomNotAvailable) else ""
            mMessageText.clearFocus()
        }

        if (presenter.isChatRoom) {
            chatRoomMentionsAdapter.setChatRoom(
                    Optional.fromNullable(presenter.conversationData.chatRoom))
            mMessageText.setAdapter(chatRoomMentionsAdapter)
            // A threshold of 1 offers suggestions after a single typed character.
            mMessageText.threshold = 1
            mMessageText.setTokenizer(ChatRoomMentionsTokenizer())
        } else {
            mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mMessageText.setAdapter(null)
        }
        invalidateMenu()

        updateSwipeRefresh()

        // The spinner stops after 5 seconds through mRunnableImSyncLoadComplete.
        if (presenter.remoteSyncEnabled()) {
            fetchSyncedMsgsStart()
        }

        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText)
        }
        updateParticipantsContainer()
        mSendFile.visibility = if (canSendFile())
            View.VISIBLE
        else
            View.GONE
        updateSendFileMenu()
        // Search exists only for chat rooms, so it is closed for any other conversation.
        if (!presenter.isChatRoom) mSearchView.close()
    }

    private fun updateParticipantsContainer() {
        if (presenter.isGroupChat && presenter.hasParticipants() && !presenter.isCollab) {
            mParticipantsContainer.visibility = View.VISIBLE
            mParticipantsPanelShortList.text = presenter.participantNames
            mParticipantsExpandedPanelText.text = presenter.participantsText
        } else {
            mParticipantsContainer.visibility = View.GONE
        }
    }

    /**
     * Non-empty text puts the cursor at its end, while null or empty text clears the field.
     */
    private fun setInputText(text: Editable?) {
        if (!TextUtils.isEmpty(text)) {
            mMessageText.setText(text)
            mMessageText.setSelection(text!!.length)
        } else {
            mMessageText.setText("")
        }
    }

    /**
     * Only rewrites the field when the stored draft differs from what it already holds. A null or
     * empty draft clears it.
     */
    private fun updateLastUnsentMessage() {
        val lastMessage = presenter.getLastUnsentMessage()
        if (lastMessage != mMessageText.text) {
            if (!TextUtils.isEmpty(lastMessage)) {
                mMessageText.setText(lastMessage)
            } else {
                mMessageText.setText("")
            }
        }
    }

    /**
     * On tablets outside the call screen, the conversation list of the same type is shown, and 300
     * ms later it is sent the active conversation bundle. Phones and the call screen do nothing.
     */
    private fun publishActiveConversation(data: Bundle) {
        if (isInTabletMode && !isInsideCallScreen()) {
            val screenData = Bundle()
            screenData.putInt("CONVERSATION_TYPE", presenter.conversationType.typeId)
            mCoordinator.flow().withBundle(screenData).goTo(EScreenList.CONVERSATION_LIST)

            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    sendMessage(data, EScreenList.CONVERSATION_LIST)
                }
            }, 300)
        }
    }

    /**
     * Starting is skipped if the animation is already running. Stopping resets to frame 0, so the
     * next start begins at the first frame.
     */
    private fun animateTyping(showAnimation: Boolean) {
        if (showAnimation) {
            typingImage.visibility = View.VISIBLE
            if (!animationDrawable!!.isRunning()) {
                animationDrawable!!.start()
            }
        } else {
            animationDrawable?.stop()
            animationDrawable?.selectDrawable(0)
            typingImage.visibility = View.GONE
        }
    }

    /**
     * Routes taps by view id. The voice button starts speech recognition for a result, the attach
     * button toggles its menu, the banner scrolls to the last item, and the selection buttons
     * copy, delete, forward or clear. super.onClick runs for every tap afterwards.
     */
    @MainThread
    override fun onClick(v: View) {
        when (v.id) {
            R.id.conversation_screen_expanded_participant_panel_hide_button ->
                setExpandedParticipantsPanelVisibility(false)

            R.id.conversation_screen_participant_panel_details_button ->
                setExpandedParticipantsPanelVisibility(true)

            R.id.compose_message_text_voice -> {
                val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.tWaitingForVoice))
                activity.startActivityForResult(speechRecognizerIntent, 524)
            }
            R.id.compose_message_send_image -> {
                val data = Bundle()
                data.putString("SENDER_NAME", presenter.title)
                showScreenForResult(EScreenList.GALLERY, data)
            }
            R.id.compose_message_send_file -> {
                sendFileContainerVisible = !sendFileContainerVisible
                updateSendFileMenu()
            }
            R.id.compose_message_send_doc -> showScreenForResult(EScreenList.FILE_PICKER)
            R.id.compose_message_send_message -> sendMessage()
            R.id.conversation_screen_more_messages_container -> recyclerList.scrollToPosition(
                    adapter.itemCount - 1)
            R.id.conversation_screen_msel_copy -> copySelectedMessages()
            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
        }
        super.onClick(v)
    }

    /**
     * On phones, opening the attach menu hides the keyboard, and onSoftKeyboardOpen closes the
     * menu, so the two do not stay open together.
     */
    private fun updateSendFileMenu() {
        if (sendFileContainerVisible && !isInTabletMode)
            hideKeyboard()

        mSendFileContainer.visibility = if (sendFileContainerVisible) View.VISIBLE else View.GONE

    }

    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        if (!isInTabletMode) {
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
    }

    private fun copySelectedMessages() {
        presenter.prepareSelectedMessagesForCopying()
    }

    /**
     * A Wi-Fi-only registration without Wi-Fi shows a warning and stops, and a blocked
     * conversation shows its notice. Mention spans are swapped for wire text. The field and stored
     * draft are cleared only when the presenter reports success, so a failed message stays in the
     * field.
     */
    private fun sendMessage(): Boolean {
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            return false
        }
        if (!canSendMessage(true)) {
            return false
        }

        val messageWithMentions = replaceDisplayNamesWithMentions(mMessageText.text)
        val messageSent = presenter.sendMessage(messageWithMentions.toString())
        if (messageSent) {
            mMessageText.setText("")
            presenter.setLastUnsentMessage(null)
        }
        return messageSent
    }

    /**
     * A value of 0 means sending is allowed. Any other value is toasted, but only when showNotice
     * is set and the screen is visible.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        val messagesState = presenter.canSendMessages()
        if (showNotice && messagesState != 0 && isVisible) {
            toastShort(messagesState)
        }
        return messagesState == 0
    }

    /**
     * Releases the adapter's and the mentions adapter's resources.
     */
    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        adapter.cleanup()
        chatRoomMentionsAdapter.close()
    }

    /**
     * Results from child screens are dispatched by sender identity. SMS picker results forward
     * only with the forward action. Image and file results are passed on as path arrays. A contact
     * picker result uses only its first id and ignores an empty list.
     */
    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        if (sender === EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
            val number = message.getString("RESULT_SELECTED_NUMBER")
            presenter.callXmppNumber(number)
        } else if (sender === EScreenList.BUDDY_PICKER) {
            handleBuddyPickerMessageAction(message)
        } else if (sender === EScreenList.SMS_PICKER) {
            invalidateMenu()
            if (message.containsKey(ConvPresenter.KEY_CHAT_ACTION)
                    && ConvPresenter.ACTION_FORWARD == message.getString(ConvPresenter.KEY_CHAT_ACTION)) {
                val selectedPhoneList = message.getParcelableArrayList<PhoneNumber>("selected_numbers")
                if (selectedPhoneList != null) {
                    presenter.forwardSMSTo(selectedPhoneList)
                }
            }
        } else if (sender === EScreenList.CANNED_IM) {
            val cannedText = message.getString("KEY_MESSAGE_TEXT", "")
            parseCannedIm(cannedText)
        } else if (sender === EScreenList.GALLERY) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val imagePaths = message.getStringArray("IMAGES_TO_SEND")
            presenter.sendImages(imagePaths)
        } else if (sender === EScreenList.FILE_PICKER) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val filePaths = message.getStringArray("FILES_TO_SEND")
            presenter.sendFiles(filePaths)
        } else if (sender === EScreenList.CONTACT_PICKER) {
            val contactIdList = message.getStringArrayList("contacts_ids")
            if (null != contactIdList && !contactIdList.isEmpty()) {
                val newParticipantContactId = contactIdList[0]
                presenter.handleAddToExisting(newParticipantContactId)
            }
        }
    }

    /**
     * A chat action key marks a forward, and values other than ACTION_FORWARD do nothing. Without
     * the key, the picked buddies are added as participants. A missing id list is ignored.
     */
    fun handleBuddyPickerMessageAction(message: Bundle) {
        invalidateMenu()
        if (message.containsKey(ConvPresenter.KEY_CHAT_ACTION)) {
            if (message.getString(ConvPresenter.KEY_CHAT_ACTION) == ConvPresenter.ACTION_FORWARD) {
                val ids = message.getStringArrayList("BUDDY_IDS")
                if (ids != null) {
                    presenter.forwardSelectedMessagesTo(ids)
                }
            }
        } else {
            val ids = message.getStringArrayList("BUDDY_IDS")
            if (ids != null) {
                presenter.addParticipants(ids)
            }
        }
    }

    /**
     * Delete-messages shows the selected count and can be cancelled. Delete-chat uses room wording
     * for rooms and cannot be dismissed by back. The two overlays host contact edit or room
     * details as screens.
     */
    @MainThread
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG_DELETE_IMS) {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.tDelete)
                    .setMessage(String.format(getString(R.string.tDeleteMessages), adapter.selectedMessageCount))
                    .setIcon(R.drawable.ic_delete)
                    .setCancelable(true).setPositiveButton(R.string.tYes) { _, _ -> presenter.deleteSelectedMessages() }.setNegativeButton(R.string.tNo) { dialog, _ -> dialog.dismiss() }
                    .create()
        } else if (which == DELETE_CHAT_DIALOG) {
            val isChatRoom = presenter.conversationData.isChatRoom()

            val message = if (isChatRoom)
                getString(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
            else
                getString(R.string.tAreYouSureDialog)

            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { _, _ -> presenter.handleDeleteConversation() }
                    .setNegativeButton(getString(R.string.tNo)) { dialog, _ -> dialog.dismiss() }
            return alertDialogBuilder.create()
        } else if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(data)
                    .build()
        } else if (which == CHAT_ROOM_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
                    .style(4)
                    .bundle(data)
                    .build()
        }

        return super.createDialog(which, data)
    }

    /**
     * This function inserts text into the typing field The cursor's position will update accordingly
     *
     * @param insert Text to append
     */
    private fun parseCannedIm(insert: String?) {
        // Replaces the current selection with the inserted text and puts the cursor after it. For
        // "Hi there" with "there" selected (3..8) and "Bob" inserted, the field becomes "Hi Bob"
        // with the cursor at 6. A cursor past MAX_CHAT_LENGTH is clamped to it and a toast is
        // shown, and a null insert throws at the !!.
        val message = mMessageText.text!!.toString()
        val selectStart = mMessageText.selectionStart
        val selectEnd = mMessageText.selectionEnd

        val newMessage = message.substring(0, selectStart) + insert + message
                .substring(selectEnd)

        mMessageText.setText(newMessage)

        var newSelectionPoint = selectStart + insert!!.length
        if (newSelectionPoint > MAX_CHAT_LENGTH) {
            newSelectionPoint = MAX_CHAT_LENGTH

            Toast.makeText(activity, R.string.tMaxMeassage, Toast.LENGTH_LONG).show()
        }

        mMessageText.setSelection(newSelectionPoint)
        mMessageText.requestFocus()
    }

    /**
     * Unchecked cast, so subclasses with another presenter type must override this.
     */
    @MainThread
    override fun getPresenterClass(): Class<Presenter> {
        return ConvPresenter::class.java as Class<Presenter>
    }

    /**
     * The draft is saved first. IM and room conversations open the buddy picker with FORWARD_TO,
     * limited to a single choice when file transfers are selected or rooms are enabled, and to
     * XMPP buddies when file transfers are selected. SMS conversations open a single-choice SMS
     * picker that is given the numbers already in the chat.
     */
    open fun openForwardToDialog() {
        saveComposedText()
        val bundle = Bundle()
        bundle.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)

        // Old SMS/MMS type, only allow SMS/MMS forwards
        if (presenter.isImType || presenter.isChatRoom) {
            // IM type conversation, allow forward to buddy only
            bundle.putBoolean("FORWARD_TO", true)

            if (presenter.dataProvider.hasTransferMessagesInSelection() || presenter.isRoomFeatureEnabled()) {
                bundle.putInt("max_number_of_choices", 1) //single selection
            }

            if (!presenter.dataProvider.selectedFileTransferMessages.isEmpty()) {
                bundle.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }

            showScreenForResult(EScreenList.BUDDY_PICKER, bundle)
        } else {
            bundle.putInt("max_number_of_choices", 1) //single selection
            bundle.putStringArrayList("already_present_phones", presenter.phoneList)
            showScreenForResult(EScreenList.SMS_PICKER, bundle)
        }
    }

    /**
     * True when the last visible item is within the last two. With 50 items, a last visible
     * position of 48 gives 48 <= 48, true, while 47 gives false. An empty list gives -2 <= -1,
     * also true.
     */
    private fun isScrolledToTheBottom(): Boolean {
        val itemCount = layoutManager.itemCount
        val findLastVisibleItemPosition =
                layoutManager.findLastVisibleItemPosition()
        return itemCount - 2 <= findLastVisibleItemPosition
    }

    /**
     * Active means both resumed and visible.
     */
    private fun isScreenActive(): Boolean {
        return state === AbstractScreen.EScreenState.RESUMED && isVisible
    }

    /**
     * The range is reported only while active, so scrolls in the background do not update the
     * adapter.
     */
    private fun updateVisibleMessages() = when {
            isScreenActive() -> {
                val firstVisibleMessagePosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleMessagePosition = layoutManager.findLastVisibleItemPosition()

                adapter.setCurrentVisibleMessages(firstVisibleMessagePosition, lastVisibleMessagePosition)
            }
            else -> Unit
        }

    /**
     * Exactly one of the expanded and short panels is visible.
     */
    private fun setExpandedParticipantsPanelVisibility(visible: Boolean) {
        mParticipantsExpandedPanelContainer.setVisible(visible)
        mParticipantsShortContainer.setVisible(!visible)
    }

    /**
     * Replaces the refresh listener on each call, so repeated calls keep a single listener, and
     * stops any spinner.
     */
    private fun updateSwipeRefresh() {

        swipeRefresh.setOnRefreshListener {
            Log.d(TAG, "onRefresh: ")
            adapter.loadMoreMessages()
        }
        swipeRefresh.isRefreshing = false
    }

    /**
     * Posting sets the spinner after the view's pending work. The end runnable fires 5000 ms later
     * unless it is removed first.
     */
    private fun fetchSyncedMsgsStart() {
        swipeRefresh.post { swipeRefresh.isRefreshing = true }
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000)
    }

    /**
     * Removes the pending timeout so it cannot fire again after an early end.
     */
    private fun fetchSyncedMsgsEnd() {
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Kept as one instance so removeCallbacks matches the posted runnable.
     */
    private val mRunnableImSyncLoadComplete = Runnable { fetchSyncedMsgsEnd() }

    /**
     * A Back key press stops the typing animation. Returning false lets the key continue normally.
     */
    @MainThread
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                animateTyping(false)
            }
        }
        return false
    }

    /**
     * Opens the buddy display screen by the buddy's unique id.
     */
    private fun displayXmppBuddy(
            buddy: XmppBuddy) {
        val data = Bundle()
        data.putString(BuddyDisplayScreenPresenter.KEY_BUDDY_ID, buddy.getUniqueIdentifier())
        mCoordinator.flow(data).goTo(EScreenList.BUDDY_DISPLAY)
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it requests it with the
     * given code and returns false, leaving the action to onRequestPermissionsResult.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        val permissionGranted = checkPermission(Manifest.permission.WRITE_CONTACTS)
        if (!permissionGranted) {
            requestPermission(Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts))
            return false
        }
        return true
    }

    /**
     * Empty results, as on a cancelled request, and denials are ignored, and only the first result
     * is checked. A granted code reruns the action that asked for it.
     */
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isEmpty()) {
            return
        }

        val permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED

        if (!permissionGranted)
            return

        when (requestCode) {
            PRES_ON_ADD_SAVE_CONTACT -> presenter.handleSaveContact()
            PRES_ON_ADD_XMPP_BUDDY -> presenter.handleSaveBuddy()
            PRES_ON_ADD_TO_EXISTING_CONTACT -> showContactPicker()
            PERMISSIONS_REQUEST_CONTACTS -> adapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs 10 ms after the keyboard closes. If the last item is only partly visible while the one
     * before it is fully visible, the list scrolls to it; with 20 items, fully visible 18 and
     * partly visible 19 scrolls to 19.
     */
    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        ThreadExecutors.scheduleForegroundWork({
            val itemCount = adapter.itemCount
            val lastPosition = itemCount - 1 //All positions are 0 based
            val lastFullyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

            Log.d(TAG, "Last item in adapter is $lastPosition. Last fully visible: $lastFullyVisiblePosition. Last partially visible: $lastVisiblePosition")
            if (lastFullyVisiblePosition == lastPosition - 1 && lastVisiblePosition == lastPosition) {
                Log.d(TAG, "Last is partially visible, should fix it.")
                recyclerList.scrollToPosition(lastPosition)
            }
        }, 10)
    }

    /**
     * Empty; the header text is set on mTitleView by setupActionBar instead.
     */
    override fun getTitle(): String? {
        return ""
    }

    companion object {
        internal var TAG = "ConvScreen"
        /**
         * Bundle keys for saved state, read back by onRestoreState and listUpdated.
         */
        private var KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
        private var KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"

        private var KEY_FILE_CONTAINER_VISIBLE = "FILE_CONTAINER_VISIBLE"
        private var KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE = "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
        private var KEY_LAYOUT_STATE_FOCUSED = "LAYOUT_STATE_FOCUSED"
        private var MESSAGE_SELECTION_START_KEY = "MESSAGE_SELECTION_START_KEY"
        private var MESSAGE_SELECTION_END_KEY = "MESSAGE_SELECTION_END_KEY"
        private var KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
        private var SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"
        /**
         * Permission request codes passed to requestPermission and matched in
         * onRequestPermissionsResult.
         */
        private val PRES_ON_ADD_SAVE_CONTACT = 136
        private val PRES_ON_ADD_XMPP_BUDDY = 117
        private val PRES_ON_ADD_TO_EXISTING_CONTACT = 134
        private val PERMISSIONS_REQUEST_CONTACTS = 131

        /**
         * Cursor cap used by parseCannedIm. The text watcher uses the presenter's limit instead.
         */
        private const val MAX_CHAT_LENGTH = 1000

        /**
         * Dialog ids for showDialog, matched in createDialog.
         */
        private val CONTACT_EDIT_OVERLAY = 0xd0001
        private val DIALOG_DELETE_IMS = 0xd00002
        private val DELETE_CHAT_DIALOG = 0xd00003

        private var CHAT_ROOM_OVERLAY = 0xd0006

        /**
         * Display height in pixels that separates the small and large call-screen minimum heights
         * in onCreate.
         */
        private var COLLAB_SCREEN_SMALL_SIZE = 2000

        /**
         * This function will set Spans (other text styling, e.g color) on text typed by the user.
         * If the conversation is a chat room and the last character added is a mention delimiter,
         * then text starting with the last "@" and ending at the last character is considered a mention.
         */
        fun assignSpansIfMentionWithDisplayName(text: Editable,
                                                isChatRoom: () -> Boolean,
                                                getBuddyByDisplayName: (String) -> XmppBuddy?,
                                                @ColorInt spanForeColor: Int) {
            // Works only at the end of the text and only in chat rooms. For "Hi @Ann ", assuming
            // isMentionDelimiter accepts the final space, the last "@" is at 3 with a delimiter
            // before it. The candidate name is "Ann " including the trailing delimiter, and
            // setSpans gets 3 and 7, so the span covers "@Ann" without the delimiter. Unknown
            // names are checked against well-known mentions by trimmed "@" text. A known buddy
            // gets a span with its address username only if the first name character carries no
            // mention span yet.
            if (isChatRoom() && text.length >= 3) {
                val last = text.last()
                if (MentionsFinder.isMentionDelimiter(last)) { //possible end of user mention
                    // Get the last index of the @
                    val indexOfAt = text.lastIndexOf("@")
                    if (indexOfAt >= 0 && (indexOfAt == 0 || MentionsFinder.isMentionDelimiter(text[indexOfAt-1]))) { //the char before is marked as user delimiter or it's the beginning
                        val possibleDisplayName = text.subSequence(indexOfAt + 1, text.length).toString()
                        //Test if there is a buddy who has such displayName
                        val xmppBuddy: XmppBuddy? = getBuddyByDisplayName(possibleDisplayName)
                        if (xmppBuddy == null) {
                            val wellKnowMention = WellKnowMention.values()
                                    .firstOrNull { it.atText.trim() == "@$possibleDisplayName".trim() }
                            if (wellKnowMention != null) {
                                MentionsSpanner.setSpans(text, spanForeColor, indexOfAt, text.length - 1, wellKnowMention.atText)
                            }
                        } else {
                            // If buddy with such name exist, make sure there are no mention spans assigned to the name yet
                            val mentionInfo = text.getSpans(indexOfAt + 1, indexOfAt + 2, MentionsSpanner.MentionInfo::class.java)
                            if (mentionInfo.isEmpty()) {
                                // If not, assign mention span.
                                MentionsSpanner.setSpans(text, spanForeColor, indexOfAt, text.length-1, "@${ImpsUtils.getUsernameFromAddress(xmppBuddy.imAddress)}")
                            }
                        }

                    }
                }
            }
        }

        /**
         * Get the typed text from MessageEditText and replace any mention with the mention's wireText
         */
        fun replaceDisplayNamesWithMentions(text: Spanned): CharSequence {
            // Spans are applied last-first so each replacement leaves the earlier offsets valid,
            // since those offsets come from the original text. For "@Ann and @Bob" with spans 0..4
            // and 9..13, 9..13 is replaced first; replacing 0..4 first with a longer wire text
            // would shift the second span.
            val mentionSpans = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)
            val sortedMentions = mentionSpans.sortedByDescending { text.getSpanStart(it) } //Descending order where the item that starts last precedes the previous one.
            var textWithMentions = text.toString()
            for (mention in sortedMentions) {
                val start = text.getSpanStart(mention)
                val end = text.getSpanEnd(mention)
                textWithMentions = textWithMentions.replaceRange(start, end, mention.wireText)
            }
            return textWithMentions
        }

        /**
         * Ensure that the editable contains mentions that are not "corrupted"
         * This might happen as a result of copy/pasting with mentions, mentions being overridden by other spans,
         * mention covering more text then it originally should etc.
         *
         * Removes spans that doesn't contain valid mentions.
         */
        fun stripInvalidSpans(editable: Editable) {
            // A span whose current coverage no longer matches its recorded length is removed
            // together with its otherSpans. A mention recorded as 4 characters that now covers 6
            // after a paste loses all its spans.
            val length = editable.length
            val spans = editable.getSpans(0, length, MentionsSpanner.MentionInfo::class.java)

            spans.forEach { span ->
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                val spanLength = spanEnd - spanStart
                if (spanLength != span.length) {
                    for (currentSpan in span.otherSpans + span) {
                        editable.removeSpan(currentSpan)
                    }
                }
            }
        }

    }

    /**
     * Enforces the presenter's message length, sends typing notifications and maintains mention
     * spans on every edit of the compose field.
     */
    private val mMessageTextWatcher: TextWatcher = object : TextWatcher {
        // True only while mention spans are being assigned, so a nested call skips that step.
        private var inAssignSpansIfMentionWithDisplayName = false

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            // Warns on every change that leaves the text at or above the limit. The trimming
            // itself happens in afterTextChanged.
            if (text.length >= presenter.getMessageMaxLength()) {
                toastLong(R.string.tMaxMeassage)
            }
        }

        override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun afterTextChanged(text: Editable) {
            // Any non-empty text reports typing, and clearing the field reports that typing
            // stopped.
            presenter.sendTypingNotification(!TextUtils.isEmpty(text))

            // Trims from the end until the text is within the limit, two characters at a time when
            // the last two form an emoji, so no half emoji is left. Each delete edits the Editable
            // and can run the watcher again on the shorter text.
            while (text.length > presenter.getMessageMaxLength()) {

                if (ImpsUtils.isLast2CharEmoji(text)) {
                    text.delete(text.length - 2, text.length)
                } else {
                    text.delete(text.length - 1, text.length)
                }
            }
            // Assign mention spans for display names typed after "@"; guarded against re-entry.
            if (!inAssignSpansIfMentionWithDisplayName) {
                inAssignSpansIfMentionWithDisplayName = true
                try {
                    assignSpansIfMentionWithDisplayName(
                            text,
                            isChatRoom = { presenter.isChatRoom },
                            getBuddyByDisplayName = { presenter.getBuddyWithTrimmedDisplayName(it) },
                            spanForeColor = activity.resources.getColor(InstantMessageListAdapter.linkColor))
                } finally {
                    inAssignSpansIfMentionWithDisplayName = false
                }
            }
            /**
             * Some times, especially when copy/pasting, it's possible that mention spans might cover more text than allowed.
             * or get overridden by other spans, thus leaving them in corrupted state.
             */
            stripInvalidSpans(text)
        }
    }
}
