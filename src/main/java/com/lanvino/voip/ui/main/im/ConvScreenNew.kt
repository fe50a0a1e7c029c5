/*
 * Runs a chat conversation screen: a message list, a compose box with @mention support, a
 * multi-select toolbar, a group participant panel, in-list search and an attach menu for images
 * and files. The ConvPresenterNew presenter drives most changes by raising events that
 * onPresenterEvent turns into view updates, navigation, dialogs and toasts. The screen is
 * subscribed in onStart and unsubscribed in onStop, and the unsent draft is saved to and restored
 * from the presenter around these calls. The list adapter is built when the presenter reports
 * CONVERSATION_INITIALIZED, and it reports list refreshes, selection counts and item actions back
 * through callback and clickListener. While the user types, the companion helpers mark finished
 * "@name" words as mention spans, drop spans whose text was edited, and rewrite spans into wire
 * text when the message is sent.
 */
package com.lanvino.voip.ui.main.im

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
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.roomdb.entities.ChatType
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
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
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

import org.jetbrains.annotations.Nullable

/**
 * Layout and Menu bind the conversation layout and the chat menu, whose items updateMenuItems
 * prunes. The Presenter type parameter lets a subclass use a subclass of ConvPresenterNew, and
 * View.OnKeyListener is set on the compose field so a back press stops the typing animation.
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreenNew<Presenter : ConvPresenterNew> : AbstractScreen<Presenter>(), View.OnKeyListener {

    @InjectView(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @InjectView(R.id.conversation_screen_participants_container)
    private lateinit var mParticipantsShortContainer: ViewGroup

    @InjectView(R.id.conversation_screen_participants_panel_text_view)
    private lateinit var mParticipantsPanelShortList: TextView

    /**
     * Marked Clickable, so taps reach onClick, which opens the expanded participant panel in place
     * of the short one.
     */
    @Clickable
    @ColorView(fore = ESetting.ColorBrandTint, tag = 9)
    @InjectView(R.id.conversation_screen_participant_panel_details_button)
    private lateinit var mParticipantsPanelDetailsButton: TextView

    @InjectView(R.id.conversation_screen_participants_panel_container)
    private lateinit var mParticipantsContainer: ViewGroup

    @InjectView(R.id.conversation_screen_expanded_participants_panel_container)
    private lateinit var mParticipantsExpandedPanelContainer: ViewGroup

    @InjectView(R.id.conversation_screen_expanded_participants_panel_text_view)
    private lateinit var mParticipantsExpandedPanelText: TextView

    @Clickable
    @ColorView(fore = ESetting.ColorBrandTint, tag = 9)
    @InjectView(R.id.conversation_screen_expanded_participant_panel_hide_button)
    private lateinit var mParticipantsExpandedPanelHideButton: TextView

    /**
     * Shown instead of mToolbar and mFakeToolbar while one or more messages are selected;
     * updateSelectionToolbar switches between the two sets.
     */
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    @InjectView(R.id.conversation_screen_msel_toolbar)
    private lateinit var mSelectToolbar: LinearLayout

    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_back)
    private lateinit var mSelectBack: ImageView

    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_number)
    private lateinit var mSelectNumber: TextView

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

    @InjectView(R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    @InjectView(R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout

    @InjectView(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    /**
     * Tapping it scrolls to the last list item. Its container is shown by the adapter callback and
     * hidden again once onScrolled finds the list at the bottom.
     */
    @Clickable
    @InjectView(R.id.conversation_screen_more_messages)
    private lateinit var mMoreMessagesText: TextView

    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 5)
    @InjectView(R.id.conversation_screen_tvPresenceNote)
    private lateinit var mSubtitleView: TextView

    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 5)
    @InjectView(R.id.conversation_screen_tvContactName)
    private lateinit var mTitleView: TextView

    @ColorView
    @InjectView(R.id.conversation_screen_tvContactName_image)
    private lateinit var mTitleViewIcon: ImageView

    @InjectView(R.id.conversation_screen_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    /**
     * Compose field. Its Editable carries the MentionInfo spans handled by the companion helpers,
     * and its enabled state decides whether the draft is saved and whether the selection is stored
     * in onSaveState.
     */
    @InjectView(R.id.compose_message_text)
    private lateinit var mMessageText: MultiAutoCompleteTextView

    /**
     * Hidden in onStart; onResume fills it with the presenter's SMS counter text for the current
     * draft length.
     */
    @InjectView(R.id.compose_message_counter)
    private lateinit var letterCounter: TextView

    @Clickable
    @ColorView(fore = ESetting.ColorBrandTint)
    @InjectView(R.id.compose_message_send_message)
    private lateinit var mSendButton: ImageView

    @Clickable
    @InjectView(R.id.compose_message_text_voice)
    private lateinit var voiceInput: ImageView

    @Clickable
    @ColorView()
    @InjectView(R.id.compose_message_send_file)
    private lateinit var mSendFile: ImageView

    /**
     * Typing indicator. Its background is replaced by the chat_typing animation, which
     * animateTyping starts and stops.
     */
    @InjectView(R.id.conversation_screen_ivTyping)
    private lateinit var typingImage: ImageView

    @Clickable
    @ColorView()
    @InjectView(R.id.compose_message_send_image)
    private lateinit var mSendImage: ImageView

    @Clickable
    @ColorView()
    @InjectView(R.id.compose_message_send_doc)
    private lateinit var mSendDoc: ImageView

    /**
     * Attach menu with the image and document buttons. Its visibility follows
     * sendFileContainerVisible through updateSendFileMenu.
     */
    @ColorView()
    @InjectView(R.id.conversation_screen_send_file_container)
    private lateinit var mSendFileContainer: ConstraintLayout

    @InjectView(R.id.conversation_screen_compose_container)
    private lateinit var mComposeContainer: View

    /**
     * Second toolbar area holding the title, subtitle and presence icon. It is hidden together
     * with mToolbar while the selection toolbar is shown.
     */
    @InjectView(R.id.conversation_screen_toolbar_container)
    private lateinit var mFakeToolbar: ConstraintLayout

    /**
     * Opening it hides the compose container (see onStart), and its query filters the adapter
     * through the handler set in onCreate.
     */
    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.conversation_screen_filterable_no_results)
    private lateinit var filterableNoResults: TextView

    /**
     * Frame animation read from typingImage's background in onCreate and again in onStart.
     * animateTyping dereferences it with !! when showing, so it has to be set before any
     * USER_TYPING event.
     */
    private var animationDrawable: AnimationDrawable? = null
    /**
     * glide, builder and options are created in onCreate and passed to the adapter in initAdapter.
     * The scroll listener pauses and resumes requests on this RequestManager.
     */
    lateinit var glide: RequestManager
    lateinit var builder: RequestBuilder<Bitmap>
    lateinit var options: RequestOptions;
    /**
     * Square thumbnail edge in pixels, read from a dimension resource in onCreate and used in
     * options.override.
     */
    var thumbnailSize:Int = 0

    /**
     * Created in onCreate with the link colour and closed in onDestroy.
     */
    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    /**
     * Runs before onStart. It builds the image loading objects, the layout manager and the
     * decoration that initAdapter and the callbacks rely on, then configures the list, header,
     * compose field and search handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getDimensionPixelSize converts the dimension for the current density, so for example
        // 80dp at density 2.0 gives 160, and images are then requested at 160x160.
        thumbnailSize = activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)
        // Disk cache keeps the resized result, memory cache is skipped, and failed loads show the
        // article placeholder.
        options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(thumbnailSize,thumbnailSize).skipMemoryCache(true).error(R.drawable.article_photo_placeholder)
        glide  = Glide.with(activity)
        builder = glide.asBitmap()
        typingImage.setBackgroundResource(R.drawable.chat_typing)
        // The cast holds because chat_typing is set as the background on the line before;
        // animateTyping needs this reference.
        animationDrawable = typingImage.getBackground() as AnimationDrawable

        // Created here so dividerItemDecoration can take its orientation, and so the scroll
        // callbacks, isScrolledToTheBottom and onSaveState have a layout manager.
        layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        dividerItemDecoration = DividerItemDecoration(activity, layoutManager.getOrientation())
        layoutManager.supportsPredictiveItemAnimations()

        // On each scroll, the adapter is told which rows are visible, and the "more messages" bar
        // is hidden once the user reaches the bottom.
        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateVisibleMessages()

                if (isScrolledToTheBottom()) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // pause image loading while the list is moving
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> glide.pauseRequests()
                    // Requests queued while the list was dragging or settling start loading again
                    // once it comes to rest.
                    RecyclerView.SCROLL_STATE_IDLE -> glide.resumeRequests()
                }
            }
        })

        // On a phone inside the call screen, the holder's minimum height depends on the display:
        // for example a display 1920 pixels tall is below COLLAB_SCREEN_SMALL_SIZE (2000) and gets
        // the collaboration minimum height, while 2400 gets the default popup height.
        if (isInsideCallScreen() && isInTabletMode().not()) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            when {
                metrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE ->
                    mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight)
                else ->
                    mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.popup_window_default_height)
            }

        }

        recyclerList.setLayoutManager(layoutManager)
        swipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE
        recyclerList.itemAnimator = DefaultItemAnimator()

        // Subtitle, presence icon and "more messages" bar start empty and hidden, until
        // setupActionBar and the adapter callback fill them.
        mSubtitleView.text = ""
        mSubtitleView.visibility = View.GONE

        mPresenceIcon.setImageDrawable(null)
        mPresenceIcon.visibility = View.GONE

        mMoreMessagesContainer.visibility = View.GONE

        // The mentions adapter takes the same link colour the message list uses.
        chatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter(activity.resources.getColor(InstantMessageListAdapter.linkColor))

        /**
         * Chat EDIT fields configuration
         */
        mMessageText.imeOptions = EditorInfo.IME_ACTION_SEND
        // A raw input type of plain text, without the multi-line flag, lets the keyboard offer the
        // Send action set above instead of a newline key.
        mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Returning true for IME_ACTION_SEND marks the action as handled. The text is cleared only
        // when sendMessage succeeds, so a refused send leaves the draft in place.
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

        // Each query goes straight to adapter.filterData, with null treated as an empty query.
        // Closing the search resets the filter to empty, which restores the full list.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                adapter.filterData(searchString ?: "")
            }

            override fun onClear() {
            }

            override fun onOpened() {
            }

            override fun onClosed() {
                //clear filter
                adapter.filterData("")
            }
        })

        mSearchView.setDelayedSearchInterval(0)
    }

    /**
     * With a non-blank filter and zero matching items, the "no results" text replaces the list and
     * swipe layout. For example, filter "abc" with itemCount 0 shows the text, and any other case
     * shows the list. A blank filter shows the list even when it is empty.
     */
    fun updateRecyclerViewVisibility() {
        if (!adapter.filter.isBlank()) {
            if (adapter.itemCount == 0) {
                filterableNoResults.visibility = View.VISIBLE
                recyclerList.visibility = View.GONE
                swipeRefresh.visibility = View.GONE
            } else {
                recyclerList.visibility = View.VISIBLE
                swipeRefresh.visibility = View.VISIBLE
                filterableNoResults.visibility = View.GONE
            }
        } else {
            recyclerList.visibility = View.VISIBLE
            swipeRefresh.visibility = View.VISIBLE
            filterableNoResults.visibility = View.GONE
        }
    }

    @MainThread
    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)

        // The screen subscribes before initConversation, so that events raised while the
        // conversation is being set up can reach onPresenterEvent. When savedState is null, no
        // conversation is set up here.
        presenter.subscribe(this)
        savedState?.let {
            presenter.initConversation(it)
        }

        // The watcher added here is removed in onStop, so each start adds it once.
        mMessageText.setOnKeyListener(this)
        mMessageText.addTextChangedListener(mMessageTextWatcher)

        typingImage.visibility = View.GONE
        letterCounter.visibility = View.GONE

        updateSwipeRefresh()

        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.getBackground() as AnimationDrawable
        // The typing indicator starts hidden. It returns on a USER_TYPING event, or in onResume
        // when the presenter still reports typing.
        typingImage.visibility = View.GONE

        voiceInput.visibility = if (presenter.isVoiceInputEnabled()) View.VISIBLE else View.GONE

        // Puts the presenter's saved draft back into the compose field.
        updateLastUnsentMessage()

        // The search view's open state is inverted, so opening the search hides the compose box
        // and closing it shows the box again. Errors go to CrashInDebug instead of being thrown.
        mSearchView.isOpenObservable.map { isOpen -> !isOpen }.subscribe(
                Consumer<Boolean> { visible -> mComposeContainer.setVisible(visible) },
                Consumer<Throwable> { CrashInDebug.with(TAG, it) }
        ).addTo(mStartStopDisposables)
    }

    /**
     * Called when the screen gets a new config bundle. If the bundle names a different
     * conversation, the expanded participant panel and the attach menu are closed first.
     */
    @MainThread
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)

        if ((config != null) && !presenter.isSameId(config)) {
            setExpandedParticipantsPanelVisibility(false)

            sendFileContainerVisible = false
            updateSendFileMenu()
        }

        // The current draft is stored before initConversation, so the text goes to the presenter's
        // current conversation before it switches.
        if (mMessageText.isEnabled) {
            presenter.setLastUnsentMessage(mMessageText.text)
        }

        config?.let {
            presenter.initConversation(it)
        }

    }

    @SuppressLint("SetTextI18n")
    @MainThread
    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes every event comes from ConvPresenterNew; an event of another type would
        // throw ClassCastException here.
        val type = event.type as ConvPresenterNew.Events
        Log.d(TAG, "OnPresenterEvent " + type.name)
        when (type) {
            // The remote side is told typing stopped, then navigation up happens 500 ms later, and
            // only if the screen is still visible.
            ConvPresenterNew.Events.GO_UP -> {
                presenter.sendTypingNotification(false)
                if (isVisible) {
                    post(Runnable { coordinator.flow().goUp() }, 500)
                }
            }
            // This is where the adapter field is first assigned, so this event has to arrive
            // before any event or callback that touches adapter.
            ConvPresenterNew.Events.CONVERSATION_INITIALIZED -> initAdapter()
            ConvPresenterNew.Events.PUBLISH_ACTIVE_CONVERSATION -> publishActiveConversation(event.data as Bundle)
            // Forwards the event bundle to the conversation list screen 200 ms later.
            ConvPresenterNew.Events.DESELECT_ALL_CONVERSATIONS -> post(Runnable { sendMessage(event.data as Bundle, EScreenList.CONVERSATION_LIST) }, 200)
            // A null payload counts as false and hides the indicator.
            ConvPresenterNew.Events.USER_TYPING -> animateTyping(event.data != null && event.data as Boolean)
            ConvPresenterNew.Events.CONVERSATION_UPDATED -> {
                adapter.accountId = presenter.getAccountId()
                adapter.isHardwired = presenter.isHardwiredSession()
                updateScreen()
            }
            ConvPresenterNew.Events.SET_INPUT_TEXT -> setInputText(event.data as Editable?)
            ConvPresenterNew.Events.TITLE_UPDATED -> {
                // A null payload falls back to the presenter's own title.
                mTitleView.text = if (event.data != null) event.data as String else presenter.getTitle()
                invalidateMenu()
            }
            ConvPresenterNew.Events.INVALIDATE_MENU -> invalidateMenu()

            // Tablets show contact editing as an overlay dialog (CONTACT_EDIT_OVERLAY). Phones
            // navigate to the contact edit screen. A null payload does nothing.
            ConvPresenterNew.Events.GO_TO_CONTACT_EDIT_SCREEN -> {
                if (event.data != null) {
                    val data = event.data as Bundle
                    if (isInTabletMode()) {
                        showDialog(CONTACT_EDIT_OVERLAY, data)
                    } else {
                        mCoordinator.flow(data).goTo(EScreenList.CONTACT_EDIT)
                    }
                }

            }
            ConvPresenterNew.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> {

                if (event.data != null) {
                    val data = event.data as Bundle
                    mCoordinator.flow(data).goTo(EScreenList.XMPP_BUDDY_ADD)
                }
            }
            ConvPresenterNew.Events.ON_IM_ERROR -> {
                val error = event.data as BriaError
                toastLong(error.description)
            }
            // The chooser returns its result through onNewMessage, which reads
            // RESULT_SELECTED_NUMBER and calls callXmppNumber.
            ConvPresenterNew.Events.SHOW_XMPP_NUMBER_CHOOSER -> {
                val buddy = event.data as XmppBuddy
                val data = Bundle()

                data.putBundle("IN_BUDDY_KEY", buddy.key.toBundle())
                showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY, data)
            }
            // An Int payload is shown as a resource toast and a String payload as text; any other
            // payload is ignored.
            ConvPresenterNew.Events.SHOW_TOAST -> {
                event.data?.let {
                    when (it) {
                        is Int -> toastShort(it)
                        is String -> toastShort(it)
                        else -> {
                        }
                    }
                }
            }
            // The selection is cleared even when there is no bundle to navigate with.
            ConvPresenterNew.Events.FORWARD_MESSAGES -> {
                if (event.data != null) {
                    mCoordinator.flow()
                            .withBundle(event.data as Bundle)
                            .goTo(EScreenList.CONVERSATION)
                }
                adapter.clearSelection()
            }
            ConvPresenterNew.Events.START_CONVERSATION -> {
                if (event.data != null) {
                    mCoordinator.flow()
                            .withBundle(event.data as Bundle)
                            .goTo(EScreenList.CONVERSATION)
                }
            }
            // Chat rooms and group chats refresh the header. Other chats re-check file sending,
            // and the attach menu is closed when file sending is no longer allowed.
            ConvPresenterNew.Events.CHAT_STATE_CHANGED -> {
                updateComposeTextView()
                if (presenter.isChatRoom() || presenter.isGroupChat()) {
                    setupActionBar()
                } else {
                    mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
                    if (!canSendFile()) {
                        sendFileContainerVisible = false
                    }
                    updateSendFileMenu()
                }
                invalidateMenu()
            }

            ConvPresenterNew.Events.UPDATE_ACTION_BAR -> setupActionBar()
            // Stops the pull-to-refresh spinner started by a swipe or by fetchSyncedMsgsStart.
            ConvPresenterNew.Events.MESSAGES_FETCHED -> swipeRefresh.isRefreshing = false
            // The field is rebuilt as a plain string, a space and the word: for example "hi" and
            // "there" give "hi there".
            ConvPresenterNew.Events.ADD_MESSAGE_WORD -> mMessageText.setText(mMessageText.text.toString() + " " + event.data)
            ConvPresenterNew.Events.CLEAR_SELECTION -> adapter.clearSelection()
            ConvPresenterNew.Events.UPDATE_PARTICIPANTS_BAR -> updateParticipantsContainer()
            ConvPresenterNew.Events.GO_TO_CHAT_ROOM -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            // Copies to the clipboard only when the MDM policy allows it. A second toast tells the
            // user when some messages could not be copied. The selection is cleared whether or not
            // anything was copied.
            ConvPresenterNew.Events.SEND_TO_CLIPBOARD -> {
                if (presenter.getMdmAllowsCopying()) {
                    val toClipboard = event.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("", toClipboard.text)
                    clipboard.primaryClip = clip

                    if (toClipboard.someWereSkipped) {
                        toastShort(R.string.tSomeOfTheMessagesWereNotCopied)
                    } else {
                        toastShort(R.string.tMessagesCopiedToClipboard)
                    }
                }
                adapter.clearSelection()
            }
            else -> {}
        }
    }

    /**
     * canSendMessage(false) checks without showing a toast. When sending is blocked, the field is
     * disabled, and the hint explains why in chat rooms and is empty elsewhere.
     */
    private fun updateComposeTextView() {
        if (canSendMessage(false)) {
            mMessageText.hint = getString(R.string.tTypeToCompose)
            mMessageText.isEnabled = true
        } else {
            mMessageText.hint = if (presenter.isChatRoom()) getString(R.string.tRoomNotAvailable) else ""
            mMessageText.isEnabled = false
        }
    }

    /**
     * Re-checks the conversation with the presenter and refreshes the counter and the whole
     * screen. On phones outside the call screen, focus goes to the compose field with its
     * selection kept.
     */
    @MainThread
    override fun onResume() {
        super.onResume()

        presenter.validateConversation()
        letterCounter.setText(presenter.getSMSCounterValue(mMessageText.text.length))

        if (!isInTabletMode() && !isInsideCallScreen()) {
            EditTextUtils.requestFocusAndPreserveSelection(mMessageText)
        }

        updateScreen()

        if (presenter.isTyping()) {
            animateTyping(true)
        }
    }

    /**
     * The conversation id is saved next to the list scroll state, so the scroll state is restored
     * only into the same conversation (see listUpdated). The selection is saved only while the
     * field is enabled.
     */
    @MainThread
    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
        state.putParcelable(KEY_LAYOUT_STATE_LIST, layoutManager.onSaveInstanceState())
        state.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, presenter.getId())
        state.putBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, mMoreMessagesContainer.visibility == View.VISIBLE)
        state.putBoolean(KEY_FILE_CONTAINER_VISIBLE, sendFileContainerVisible)
        state.putBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, mParticipantsExpandedPanelContainer.isVisible())
        state.putBoolean(KEY_LAYOUT_STATE_FOCUSED, mMessageText.isFocusable)
        if (mMessageText.isEnabled) {
            state.putInt(MESSAGE_SELECTION_START_KEY, mMessageText.selectionStart)
            state.putInt(MESSAGE_SELECTION_END_KEY, mMessageText.selectionEnd)
        }
        state.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    /**
     * The list state is not applied here: it is kept in lastListState until the adapter reports an
     * update. The "new messages" flag, attach menu and participant panel are restored only when a
     * list state was saved.
     */
    @MainThread
    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)
        val listState = state.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)

        if (listState != null) {
            lastListState = Bundle()
            lastListState!!.putParcelable(KEY_LAYOUT_STATE_LIST, listState)
            lastListState!!.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, state.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1))

            mMoreMessagesContainer.visibility = if (state.getBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, false)) View.VISIBLE else View.GONE
            sendFileContainerVisible = state.getBoolean(KEY_FILE_CONTAINER_VISIBLE, false)

            setExpandedParticipantsPanelVisibility(state.getBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, false))

            updateSendFileMenu()
        }

        // A missing selection defaults to the end of the text. Both ends are capped at the current
        // length so setSelection stays in range: a saved start of 25 with 10 characters of text
        // becomes 10.
        val selectionStart = state.getInt(MESSAGE_SELECTION_START_KEY, mMessageText.length())
        val selectionEnd = state.getInt(MESSAGE_SELECTION_END_KEY, mMessageText.length())

        mSearchView.restoreState(state.getBundle(SEARCH_STATE))

        mMessageText.setSelection(
                Math.min(selectionStart, mMessageText.length()),
                Math.min(selectionEnd, mMessageText.length()))
    }

    /**
     * File sending needs both the presenter's file transfer flag and a conversation that accepts
     * messages.
     */
    private fun canSendFile(): Boolean = presenter.isFileTransferEnabled() && canSendMessage(false)

    /**
     * Fed by the debounced selected-count stream from initAdapter. A count of 3 shows the
     * selection toolbar with "3", and 0 brings back the normal toolbars. Delete is hidden in chat
     * rooms.
     */
    private fun updateSelectionToolbar(selectedMessages: Int) {
        mSelectDelete.visibility = if (presenter.isChatRoom()) View.GONE else View.VISIBLE
        mSelectNumber.text = selectedMessages.toString()
        if (selectedMessages == 0) {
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
     * Starts from the full chat menu and removes every item the conversation state does not allow.
     * Inside the call screen, add-more, call, conference, delete and leave items are removed
     * whatever the presenter says.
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
        if (!presenter.collabEnabled() || presenter.isConferenceLive() || isInsideCallScreen() || (presenter.isChatRoom() && presenter.isRemotelyLeft())) {
            menu.removeItem(R.id.mi_chat_start_conf)
        }

        if (!presenter.collabEnabled() || !presenter.isConferenceHosted() || isInsideCallScreen() || (presenter.isChatRoom() && presenter.isRemotelyLeft())) {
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

        if (!presenter.isChatRoom()) {
            menu.removeItem(R.id.mi_chat_search)
        }

        if (!presenter.isChatRoom() || presenter.isRemotelyLeft()) {
            menu.removeItem(R.id.mi_chat_room_members)
            menu.removeItem(R.id.mi_chat_room_configuration)
        }
    }

    /**
     * Click debounce flag: after a handled click, further menu clicks go straight to super for the
     * next 500 ms.
     */
    private var menuItemClickEnabled = true

    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (!menuItemClickEnabled) {
            return super.onMenuItemClick(item)
        }
        menuItemClickEnabled = false
        post(Runnable { menuItemClickEnabled = true }, 500)

        when (item.itemId) {
            R.id.mi_invite_to_conf -> {
                presenter.inviteParticipantToJoinConf()
                return true
            }
            R.id.mi_chat_add_more -> {
                saveComposedText()
                val data = Bundle()
                data.putStringArrayList("present", presenter.getParticipantList())
                data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
                showScreenForResult(EScreenList.BUDDY_PICKER, data)
                return true
            }
            R.id.mi_chat_start_conf -> {
                presenter.startHostWithParticipantInvite()
                return true
            }
            R.id.mi_chat_view_buddy -> {
                val extra = presenter.getParticipantBundle()
                if (extra == null) {
                    CrashInDebug.with(name, "Clicked on 'view buddy' item, but no participant bundle available..")
                } else {
                    Orion.get().showActivity(
                        activity, EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT",
                        extra, false
                    )
                }

                return true
            }
            R.id.mi_chat_add_contact -> {
                // The request codes 136, 134 and 117 are matched in onRequestPermissionsResult, so
                // the same action runs once the user grants the contacts permission.
                if (checkOrRequestContactsPermission(136)) {
                    presenter.handleSaveContact()
                }
                return true
            }
            R.id.mi_chat_add_to_existing -> {
                if (checkOrRequestContactsPermission(134)) {
                    showContactPicker()
                }
                return true
            }
            R.id.mi_chat_call -> {
                presenter.call()
                return true
            }
            R.id.mi_chat_canned -> {
                saveComposedText()
                showScreenForResult(EScreenList.CANNED_IM)
                BIAnalytics.get().reportUIClick(("quick-responses-used-in-chat"))
                return true
            }
            R.id.mi_chat_delete, R.id.mi_chat_delete_room -> {
                showDialog(DELETE_CHAT_DIALOG)
                return true
            }
            R.id.mi_chat_leave_room -> {
                presenter.handleDeleteConversation()
                return true
            }
            R.id.mi_chat_room_configuration -> {

                if (presenter.isActiveRoom()) {
                    val data = Bundle(2)
                    data.putLong("CHAT_ROOM", presenter.getId())
                    goToChatRoom(data)
                } else {
                    toastLong(getString(R.string.tChatRoomServiceNotReady))
                }
                return true
            }

            R.id.mi_chat_room_members -> {
                val data = Bundle(1)
                data.putLong("KEY_CHAT_ROOM_ID", presenter.getId())
                mCoordinator.flow().withBundle(data).goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
                return true
            }

            // This branch has no return of its own and reaches the super call after the when
            // block.
            R.id.mi_chat_search -> {
                mSearchView.open(true)
            }

            R.id.mi_chat_add_buddy -> {
                // SIP buddies are saved without the contacts permission check; other types need
                // WRITE_CONTACTS first.
                if (presenter.isSipType() || checkOrRequestContactsPermission(117)) {
                    presenter.handleSaveBuddy()
                }
                return true
            }
            else -> return super.onMenuItemClick(item)
        }
        return super.onMenuItemClick(item)
    }

    /**
     * Chooses how result screens are hosted. Pickers on tablets use style 9 with the presenter's
     * toolbar colour as background, the other listed screens use style 4, and the number chooser
     * uses style 0 without a title. Unlisted screens go to the base class.
     */
    @MainThread
    @Nullable
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        if (whichScreen === EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY).style(0).showTitle(false).bundle(data).build()
        } else if (whichScreen === EScreenList.BUDDY_PICKER || whichScreen === EScreenList.SMS_PICKER || whichScreen === EScreenList.CONTACT_PICKER) {
            return if (isInTabletMode()) {
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen).style(9)
                    .backgroundColor(Coloring.decodeColor(presenter.getToolbarColor()))
                    .bundle(data).build()
            } else {
                ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
        } else if (whichScreen === EScreenList.CANNED_IM) {

            return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        } else if (whichScreen === EScreenList.GALLERY) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        } else if (whichScreen === EScreenList.FILE_PICKER) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        } else {
            return super.createDialogForResult(whichScreen, data)
        }

    }

    /**
     * Limits the picker to one contact. onNewMessage takes the first returned id for
     * handleAddToExisting.
     */
    private fun showContactPicker() {
        val data = Bundle(1)
        data.putInt("max_number_of_choices", 1)

        showScreenForResult(EScreenList.CONTACT_PICKER, data)
    }

    private fun goToChatRoom(data: Bundle) {
        mCoordinator.flow(data).goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
    }

    /**
     * Stops typing and unsubscribes before the draft is saved and the watcher removed. When the
     * screen is finishing, the search view is also closed and its handler detached.
     */
    @MainThread
    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        saveComposedText()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        mMessageText.removeTextChangedListener(mMessageTextWatcher)
        if (isFinishing) {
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
     * A disabled field is not saved, so the empty text of a blocked conversation does not replace
     * a stored draft.
     */
    private fun saveComposedText() {
        if (mMessageText.isEnabled) {
            presenter.setLastUnsentMessage(mMessageText.text)
        }
    }

    /**
     * Refreshes the header from the presenter: title, private-room icon, presence icon, and a
     * subtitle that is hidden for group, SMS and collaboration chats.
     */
    private fun setupActionBar() {

        mTitleView.text = presenter.getTitle()

        if (presenter.isPrivateChatRoom()) {
            mTitleViewIcon.setVisible()
        } else {
            mTitleViewIcon.setInvisible()
        }

        if (presenter.isPresenceIconVisible()) {
            val icon = presenter.getPresenceIcon()
            mPresenceIcon.setImageDrawable(icon)
            mPresenceIcon.visibility = View.VISIBLE
        } else {
            mPresenceIcon.visibility = View.GONE
        }

        mSubtitleView.visibility = if (presenter.isGroupChat() || presenter.isSMS() || presenter.isCollab()) View.GONE else View.VISIBLE
        mSubtitleView.text = presenter.getSubtitleText()
    }

    /**
     * Builds the list adapter from the presenter's data provider, which must be a
     * MessagesDataProvider and non-null here. The Glide objects from onCreate, clickListener and
     * callback are passed in.
     */
    private fun initAdapter() {
        adapter = InstantMessageListAdapter(
            activity, builder, options,
                ParticipantMatcher(50, activity),
                clickListener, presenter.dataProvider!! as MessagesDataProvider, null, callback,
                presenter.imListAdapterMentionsHelper, BriaGraph.articleExtractor,
                presenter.collaborationController)

        recyclerList.adapter = adapter

        // Selection counts are debounced by 100 ms on the computation scheduler and delivered on
        // the main thread, so a quick run of toggles updates the toolbar once with the last count.
        adapter.getSelectedMessageCountObservable()
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> { updateSelectionToolbar(it) }, Consumer<Throwable> { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)

        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
    }

    /**
     * Re-applies everything that depends on conversation state. canSendMessage(true) may show the
     * presenter's reason as a toast, and a blocked field loses focus. Non-room chats have the
     * mention suggestion adapter removed. Remote sync, when enabled, starts the spinner with its 5
     * s fallback.
     */
    private fun updateScreen() {
        setupActionBar()

        val canSendMessage = canSendMessage(true)
        mMessageText.isEnabled = canSendMessage
        if (canSendMessage) {
            mMessageText.hint = getString(R.string.tTypeToCompose)
        } else {
            mMessageText.hint = if (presenter.isChatRoom()) getString(R.string.tRoomNotAvailable) else ""
        }
        if (!canSendMessage) {
            mMessageText.clearFocus()
        }

        if (!presenter.isChatRoom()) {
            // no mention suggestions outside chat rooms
            mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mMessageText.setAdapter(null)
        }
        invalidateMenu()
        updateSwipeRefresh()
        if (presenter.remoteSyncEnabled()) {
            fetchSyncedMsgsStart()
        }
        // When MDM restricts copy and paste, the compose field is blocked from it.
        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText)
        }
        updateParticipantsContainer()
        mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
        updateSendFileMenu()
    }

    /**
     * The participant bar appears only for non-collaboration group chats that have participants,
     * with a short name list and a longer expanded text.
     */
    private fun updateParticipantsContainer() {
        if (presenter.isGroupChat() && presenter.hasParticipants() && !presenter.isCollab()) {
            mParticipantsContainer.visibility = View.VISIBLE
            mParticipantsPanelShortList.text = presenter.getParticipantNames()
            mParticipantsExpandedPanelText.text = presenter.getParticipantsText()
        } else {
            mParticipantsContainer.visibility = View.GONE
        }
    }

    /**
     * The draft is written into the field only when it differs from the current text. A null or
     * empty draft clears the field.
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
     * On tablets outside the call screen, navigates to the conversation list filtered by this
     * chat's type, then delivers the bundle to that list 300 ms later. Phones do nothing here.
     */
    private fun publishActiveConversation(data: Bundle) {
        if (isInTabletMode() && !isInsideCallScreen()) {
            val bundle = Bundle()
            bundle.putInt("CONVERSATION_TYPE", presenter.getType.typeId)
            mCoordinator.flow().withBundle(bundle).goTo(EScreenList.CONVERSATION_LIST)
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    sendMessage(data, EScreenList.CONVERSATION_LIST)
                }
            }, 300)
        }
    }

    /**
     * Enforces the length limit, sends typing notifications and keeps mention spans in step with
     * the text.
     */
    private val mMessageTextWatcher = object : TextWatcher {
        // Re-entrancy guard, so a text change made while spans are assigned does not start mention
        // matching again.
        private var inAssignSpansIfMentionWithDisplayName = false

        override fun onTextChanged(chars: CharSequence, start: Int, before: Int, count: Int) {

            // Warns once the text reaches messageMaxLength; trimming happens in afterTextChanged.
            if (chars.length >= presenter.messageMaxLength) {
                toastLong(R.string.tMaxMeassage)
            }

        }

        override fun beforeTextChanged(chars: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(text: Editable) {
            // A non-empty field reports "typing" and an empty one reports "not typing", on every
            // edit.
            presenter.sendTypingNotification(!TextUtils.isEmpty(text))
            // Trims from the end until the limit holds, two characters at a time when ImpsUtils
            // reports the last two form an emoji. For example, with a limit of 5 and 7 characters
            // ending in such a pair, one pass removes 2 and leaves 5.
            while (text.length > presenter.messageMaxLength) {
                if (ImpsUtils.isLast2CharEmoji(text)) {
                    text.delete(text.length - 2, text.length)
                } else {
                    text.delete(text.length - 1, text.length)
                }
            }
            if(!inAssignSpansIfMentionWithDisplayName) {
                inAssignSpansIfMentionWithDisplayName = true
                try {
                    assignSpansIfMentionWithDisplayName(text, presenter::isChatRoom,
                            presenter::getBuddyByDisplayName,
                            getActivity().getResources().getColor(InstantMessageListAdapter.linkColor))
                } finally {
                    inAssignSpansIfMentionWithDisplayName = false
                }
            }
            // Runs after span assignment, so mentions whose text was just edited lose their spans
            // in the same change.
            stripInvalidSpans(text)
        }
    }

    /**
     * Showing starts the frame animation if it is not already running. Hiding stops it and resets
     * it to the first frame, so the next start begins from the beginning.
     */
    private fun animateTyping(show: Boolean) {
        if (show) {
            typingImage.visibility = View.VISIBLE
            if (!animationDrawable!!.isRunning) {
                animationDrawable!!.start()
            }
        } else {
            if (animationDrawable != null) {
                animationDrawable?.stop()
                animationDrawable?.selectDrawable(0)
            }

            typingImage.visibility = View.GONE
        }
    }

    @MainThread
    override fun onClick(v: View) {
        when (v.id) {
            R.id.compose_message_send_file -> {
                // The attach button toggles the menu; updateSendFileMenu hides the keyboard on
                // phones when the menu opens.
                sendFileContainerVisible = !sendFileContainerVisible
                updateSendFileMenu()
            }
            R.id.compose_message_text_voice -> {
                // Launches the system speech recognizer with free-form language and a prompt. The
                // result returns to the activity with request code 524.
                val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.tWaitingForVoice))
                activity.startActivityForResult(voiceIntent, 524)
            }
            R.id.compose_message_send_image -> {
                val data = Bundle()
                data.putString("SENDER_NAME", presenter.getTitle())
                showScreenForResult(EScreenList.GALLERY, data)
            }
            R.id.compose_message_send_doc -> showScreenForResult(EScreenList.FILE_PICKER)
            R.id.compose_message_send_message -> sendMessage()
            // Jumps to the newest message, the last adapter position.
            R.id.conversation_screen_more_messages -> recyclerList.scrollToPosition(adapter.itemCount - 1)
            R.id.conversation_screen_participant_panel_details_button -> setExpandedParticipantsPanelVisibility(true)
            R.id.conversation_screen_expanded_participant_panel_hide_button -> setExpandedParticipantsPanelVisibility(false)
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
            R.id.conversation_screen_msel_copy -> copySelectedMessages()
            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)

        }

        super.onClick(v)
    }

    /**
     * Saved and restored with the screen state. The attach button toggles it, and on phones a
     * keyboard opening resets it to false.
     */
    private var sendFileContainerVisible = false
    /**
     * On phones, opening the menu hides the keyboard and opening the keyboard closes the menu
     * (onSoftKeyboardOpen), so the two never share the screen there.
     */
    private fun updateSendFileMenu() {
        if (sendFileContainerVisible && !isInTabletMode()) {
            hideKeyboard()
        }
        mSendFileContainer.visibility = if (sendFileContainerVisible) View.VISIBLE else View.GONE
    }

    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        if (!isInTabletMode()) {
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
    }

    private fun copySelectedMessages() {
        presenter.prepareSelectedMessagesForCopying()
    }

    /**
     * A Wi-Fi-only registration without Wi-Fi shows a warning and sends nothing. Mention spans are
     * turned into wire text before sending, and the field and the stored draft are cleared only
     * when the presenter reports success.
     */
    private fun sendMessage(): Boolean {
        if (presenter.isWifiOnlyRegistration() && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            return false
        } else if (!canSendMessage(true)) {
            return false
        }

        val stringLineSequence = replaceDisplayNamesWithMentions(mMessageText.text)

        return presenter.sendMessage(stringLineSequence.toString()).apply {
            if(this) {
                mMessageText.setText("")
                presenter.setLastUnsentMessage(null)
            }
        }
    }

    /**
     * The presenter returns 0 when messages can be sent. Any other value is passed to toastShort
     * as the reason, but only when showNotice is true and the screen is visible.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        val messagesState = presenter.canSendMessages()
        if (showNotice && messagesState != 0 && isVisible) {
            toastShort(messagesState)
        }
        return messagesState == 0
    }

    /**
     * Releases the adapter and the mentions adapter built in initAdapter and onCreate.
     */
    @MainThread
    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        adapter.cleanup()
        chatRoomMentionsAdapter.close()
    }

    /**
     * Routes results from screens opened with showScreenForResult, by source screen.
     */
    @MainThread
    override fun onNewMessage(data: Bundle, from: IScreenEnum) {
        super.onNewMessage(data, from)

        if (from === EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
            val number = data.getString("RESULT_SELECTED_NUMBER")
            presenter.callXmppNumber(number)
        } else if (from === EScreenList.BUDDY_PICKER) {
            invalidateMenu()

            // Buddy picker results with the forward action forward the selected messages. Results
            // without an action add the chosen buddies as participants.
            if (data.containsKey(ConvPresenterNew.KEY_CHAT_ACTION)) {
                val action = data.getString(ConvPresenterNew.KEY_CHAT_ACTION)

                if (ConvPresenterNew.ACTION_FORWARD == action) {
                    val buddiesIds = data.getStringArrayList("BUDDY_IDS")
                    if (buddiesIds != null) {
                        presenter.forwardSelectedMessagesTo(buddiesIds)
                    }
                }
            } else {
                val newParticipantsIds = data.getStringArrayList("BUDDY_IDS")
                if (newParticipantsIds != null) {
                    presenter.addParticipants(newParticipantsIds)
                }
            }
        } else if (from === EScreenList.SMS_PICKER) {
            invalidateMenu()

            if (data.containsKey(ConvPresenterNew.KEY_CHAT_ACTION)
                    && ConvPresenterNew.ACTION_FORWARD == data.getString(ConvPresenterNew.KEY_CHAT_ACTION)) {
                val numbers = data.getParcelableArrayList<PhoneNumber>("selected_numbers")
                if (numbers != null) {
                    presenter.forwardSMSTo(numbers)
                }
            }
        } else if (from === EScreenList.CANNED_IM) {
            // A missing canned text arrives as an empty string and inserts nothing.
            val mesage = data.getString("KEY_MESSAGE_TEXT", "")
            parseCannedIm(mesage)
        } else if (from === EScreenList.GALLERY) {
            // Gallery and file picker results are sent as arrays of paths, after an analytics
            // click is reported.
            BIAnalytics.get().reportUIClick((" file-transfer-send"))
            presenter.sendImages(data.getStringArray("IMAGES_TO_SEND"))
        } else if (from === EScreenList.FILE_PICKER) {
            BIAnalytics.get().reportUIClick((" file-transfer-send"))
            presenter.sendFiles(data.getStringArray("FILES_TO_SEND"))
        } else if (from === EScreenList.CONTACT_PICKER) {
            // Only the first contact id is used, which fits the single-choice picker opened by
            // showContactPicker.
            val ids = data.getStringArrayList("contacts_ids")
            if (ids != null && !ids.isEmpty()) {
                presenter.handleAddToExisting(ids[0])
            }
        }
    }

    /**
     * Builds dialogs by id: message deletion shows the current selected count, conversation
     * deletion has room-specific wording and cannot be cancelled by tapping outside, and the two
     * overlay ids host screens in style 4.
     */
    @MainThread
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG_DELETE_IMS) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.tDelete)
                    .setMessage(String.format(getString(R.string.tDeleteMessages), adapter.selectedMessageCount))
                    .setIcon(R.drawable.ic_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.tYes) { dialog, id -> presenter.deleteSelectedMessages() }
                    .setNegativeButton(R.string.tNo) { dialog, id -> dialog.cancel() }
            return builder.create()
        } else if (which == DELETE_CHAT_DIALOG) {
            val message: String
            if (presenter.getType == ChatType.CHAT_ROOM) {
                message = getString(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
            } else {
                message = getString(R.string.tAreYouSureDialog)
            }

            val builder = AlertDialog.Builder(activity)
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { dialog, id -> presenter.handleDeleteConversation() }
                    .setNegativeButton(getString(R.string.tNo)) { dialog, id -> dialog.cancel() }
            return builder.create()
        } else if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CONTACT_EDIT).style(4).bundle(data).build()
        } else if (which == CHAT_ROOM_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CHAT_ROOM_DETAILS_SCREEN).style(4).bundle(data).build()
        }
        return super.createDialog(which, data)
    }

    /**
     * Replaces the current selection with the canned text and puts the cursor after it. For
     * example, "Hello world" with 6..11 selected and "there" gives "Hello there" with the cursor
     * at 11. A cursor past 1000 is set to 1000 with a length toast.
     */
    private fun parseCannedIm(cannedMessage: String) {
        val message = mMessageText.text.toString()

        val cursorStart = mMessageText.selectionStart
        val cursorEnd = mMessageText.selectionEnd

        val newMessage = StringBuilder()
        newMessage.append(message.substring(0, cursorStart))

        newMessage.append(cannedMessage)


        newMessage.append(message.substring(cursorEnd))


        mMessageText.setText(newMessage.toString())
        var position = cursorStart + cannedMessage.length
        if (position > 1000) {
            Toast.makeText(activity,
                    R.string.tMaxMeassage,
                    Toast.LENGTH_LONG)
                    .show()
            position = 1000
        }

        mMessageText.setSelection(position)
        mMessageText.requestFocus()
    }


    /**
     * The draft is saved first, then a picker opens with the forward action. IM and room chats get
     * the buddy picker, limited to one choice when file transfers are selected or the room feature
     * is on, and to XMPP buddies when file transfers are selected. Other chats get the SMS picker
     * with one choice and the phones already present.
     */
    private fun openForwardToDialog() {
        saveComposedText()

        val data = Bundle()
        data.putString(ConvPresenterNew.KEY_CHAT_ACTION, ConvPresenterNew.ACTION_FORWARD)

        if (presenter.isImType() || presenter.isChatRoom()) {
            data.putBoolean("FORWARD_TO", true)
            val dataProvider = presenter.dataProvider

            if (dataProvider!!.hasTransferMessagesInSelection() || presenter.isRoomFeatureEnabled()) {
                data.putInt("max_number_of_choices", 1)
            }

            if (!presenter.dataProvider!!.selectedFileTransferMessages.isEmpty()) {
                data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }

            showScreenForResult(EScreenList.BUDDY_PICKER, data)
        } else {
            data.putInt("max_number_of_choices", 1)
            data.putStringArrayList("already_present_phones", presenter.getPhoneList())
            showScreenForResult(EScreenList.SMS_PICKER, data)
        }
    }

    /**
     * Compares with the second-to-last position, so being one row short of the end counts as the
     * bottom. With 20 items, lastPosition is 18 and a last visible position of 18 or 19 returns
     * true.
     */
    private fun isScrolledToTheBottom(): Boolean {
        val lastPosition = layoutManager.itemCount - 2
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        return lastPosition <= lastVisibleItem
    }

    /**
     * True only while the screen is resumed and visible.
     */
    private val isScreenActive: Boolean
        get() = state == AbstractScreen.EScreenState.RESUMED && isVisible

    /**
     * Reports the visible range to the adapter, but only while the screen is active.
     */
    private fun updateVisibleMessages() {
        if (isScreenActive) {
            val startLocation = layoutManager.findFirstVisibleItemPosition()
            val endLocation = layoutManager.findLastVisibleItemPosition()
            adapter.setCurrentVisibleMessages(startLocation, endLocation)
        }
    }


    /**
     * Non-empty text is placed with the cursor at its end; null or empty clears the field.
     */
    private fun setInputText(inputText: Editable?) {
        if (inputText != null && !TextUtils.isEmpty(inputText)) {
            mMessageText.setText(inputText)
            mMessageText.setSelection(inputText.length)
        } else {
            mMessageText.setText("")
        }
    }

    /**
     * The expanded and short participant panels are shown one at a time.
     */
    private fun setExpandedParticipantsPanelVisibility(visible: Boolean) {
        mParticipantsExpandedPanelContainer.setVisible(visible)
        mParticipantsShortContainer.setVisible(!visible)
    }

    /**
     * Selection mode. A long press starts selecting when nothing is selected. Once something is
     * selected, taps and long presses both toggle the tapped item. A tap with no selection does
     * nothing here.
     */
    private val clickListener = object : IOnRecyclerViewItemEventsListener {
        override fun onItemClick(v: View?, position: Int) {
            if (adapter.selectedMessageCount > 0) {
                adapter.toggleSelectionByIndex(position)
            }
        }

        override fun onItemLongClick(v: View?, position: Int) {
            if (adapter.selectedMessageCount == 0) {
                adapter.toggleSelectionByIndex(position)
            } else {
                onItemClick(v, position)
            }
        }
    }

    /**
     * Pulling down asks the adapter for older messages. The spinner is cleared here, and later by
     * MESSAGES_FETCHED or listUpdated.
     */
    private fun updateSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "onRefresh: ")
                adapter.loadMoreMessages()
            }
        })

        swipeRefresh.isRefreshing = false
    }

    /**
     * The spinner is posted so it is set after the swipe layout has been laid out. The 5 s timer
     * is a fallback that ends it when nothing else does.
     */
    private fun fetchSyncedMsgsStart() {
        swipeRefresh.post(object : Runnable {
            override fun run() {
                swipeRefresh.isRefreshing = true //show load pane
            }
        })

        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000)
    }

    /**
     * The same Runnable instance is posted and removed, so removeCallbacks in fetchSyncedMsgsEnd
     * cancels every pending copy left by repeated starts.
     */
    private val mRunnableImSyncLoadComplete = Runnable { fetchSyncedMsgsEnd() }

    private fun fetchSyncedMsgsEnd() {
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Returning false leaves the back key to normal handling after the typing animation is
     * stopped.
     */
    @MainThread
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            animateTyping(false)
        }
        return false
    }

    private fun displayXmppBuddy(buddy: XmppBuddy) {
        val data = Bundle()
        data.putString(BuddyDisplayScreenPresenter.KEY_BUDDY_ID, buddy.uniqueIdentifier)

        mCoordinator.flow(data).goTo(EScreenList.BUDDY_DISPLAY)
    }

    /**
     * Returns true when WRITE_CONTACTS is already granted. Otherwise it requests the permission
     * with the given code and returns false, and onRequestPermissionsResult runs the action later.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if (!checkPermission(android.Manifest.permission.WRITE_CONTACTS)) {
            requestPermission(android.Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts))
            return false
        }
        return true
    }


    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array is ignored, and only the first permission's result is checked.
        if (grantResults.size == 0) return

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                117 -> presenter.handleSaveBuddy()
                136 -> presenter.handleSaveContact()
                134 -> showContactPicker()
                131 -> adapter.notifyDataSetChanged()
            }
        }
    }

    private val callback = object : InstantMessageListAdapter.IInstantMessageListAdapterCallback {
        override fun isMessageSelected(): Boolean {
            TODO("not implemented")
        }

        override fun getMessageSelectedId(): Long {
            TODO("not implemented")
        }

        override fun joinRoom(chatRoomJID: String) {
            //not implemented yet
        }


        // Closing the search also clears the adapter filter through the onClosed handler, then the
        // list and no-results view are updated.
        override fun goToMessage(messageId: Long) {
            mSearchView.close()
            updateRecyclerViewVisibility()
        }

        override fun acceptIncomingFileClicked(msg: MessageListItemData) {
            presenter.acceptIncomingFileClicked(msg)
        }

        // A null position means a full refresh: visibility is rechecked, and a divider is added
        // while a filter is active (once, since the count is checked first) and removed otherwise.
        // A saved scroll state is applied once, with a blank filter and a matching conversation
        // id, and then dropped. Otherwise the list scrolls to the given position.
        override fun listUpdated(selectedPositionMaybe: Int?) {
            if (selectedPositionMaybe == null) {
                updateRecyclerViewVisibility()
                if (!adapter.filter.isBlank() && recyclerList.itemDecorationCount == 0) {
                    recyclerList.addItemDecoration(dividerItemDecoration)
                } else {
                    recyclerList.removeItemDecoration(dividerItemDecoration)
                }
            }
            swipeRefresh.isRefreshing = false
            if (lastListState != null && adapter.filter.isBlank()) {
                Log.d(TAG, "Loading previous screen state")
                val layout = lastListState?.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
                val lastSavedId = lastListState?.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
                if (lastSavedId != null && lastSavedId == presenter.getId()) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager?.onRestoreInstanceState(layout)
                }
                lastListState = null
            } else {
                Log.d(TAG, "scroll to: " + selectedPositionMaybe)
                if (selectedPositionMaybe != null) {
                    recyclerList.scrollToPosition(selectedPositionMaybe)
                }
            }
        }

        override fun setMoreMessagesVisibility(visible: Boolean) {
            mMoreMessagesContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun handleBuddyClicked(buddy: XmppBuddy) {
            displayXmppBuddy(buddy)
        }

        override fun canSendMessage(): Boolean {
            return this@ConvScreenNew.canSendMessage(true)
        }

        override fun handleSelfClicked(buddy: XmppBuddy) {
            toastShort(getString(R.string.tChatRoomTappedSelf))
        }

        // From Android N on, a file URI handed to another app raises FileUriExposedException, so a
        // FileProvider content URI is used, with the package name as authority and read access
        // granted. A missing viewer app or a null path shows a toast.
        override fun openFile(path: String?) {
            if (path != null) {
                val file = Factories.getIOFactory().newFile(path)
                var contentUri: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentUri = FileProvider.getUriForFile(activity, activity.packageName, file)
                } else {
                    contentUri = Uri.fromFile(file)
                }

                val target = Intent(Intent.ACTION_VIEW)
                target.setData(contentUri)
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(target)
                } catch (e: ActivityNotFoundException) {
                    toastLong("No handler for this type of file.")
                }
            } else {
                toastLong("File could not be found")
            }

        }
    }

    /**
     * Assigned in initAdapter when CONVERSATION_INITIALIZED arrives.
     */
    private lateinit var adapter: InstantMessageListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Filled in onRestoreState and used and cleared by the first listUpdated call that runs with a
     * blank filter.
     */
    private var lastListState: Bundle? = null

    /**
     * Created in onCreate. listUpdated adds it while results are filtered and removes it
     * otherwise.
     */
    lateinit var dividerItemDecoration: DividerItemDecoration

    override fun getPresenterClass(): Class<Presenter> {
        return ConvPresenterNew::class.java as Class<Presenter>
    }

    /**
     * Returns an empty title; the visible title is set on mTitleView by setupActionBar and
     * TITLE_UPDATED.
     */
    override fun getTitle(): String? {
        return ""
    }

    /**
     * Holds the state bundle keys, dialog ids and the display threshold, all assigned in the init
     * block below, plus the mention helpers used by the text watcher and sendMessage.
     */
    companion object {
        internal lateinit var TAG: String

        private lateinit var KEY_LAYOUT_STATE_LIST: String

        private lateinit var KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID: String


        private lateinit var KEY_FILE_CONTAINER_VISIBLE: String

        private lateinit var KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE: String

        private lateinit var KEY_LAYOUT_STATE_FOCUSED: String

        private lateinit var MESSAGE_SELECTION_START_KEY: String

        private lateinit var MESSAGE_SELECTION_END_KEY: String
        private lateinit var KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG: String

        private lateinit var SEARCH_STATE: String

        /**
         * Dialog ids passed to showDialog and matched in createDialog; each value has to differ
         * from the others.
         */
        private var CONTACT_EDIT_OVERLAY = 0x000d0001

        private var DIALOG_DELETE_IMS = 0x00d00002

        private var DELETE_CHAT_DIALOG = 0x00d00003

        private var CHAT_ROOM_OVERLAY = 0x000d0006

        /**
         * Display height in pixels compared with heightPixels in onCreate.
         */
        private var COLLAB_SCREEN_SMALL_SIZE = 2000

        init {
            TAG = "ConvScreen"

            KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
            KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
            KEY_FILE_CONTAINER_VISIBLE = "FILE_CONTAINER_VISIBLE"
            KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE = "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
            KEY_LAYOUT_STATE_FOCUSED = "LAYOUT_STATE_FOCUSED"
            MESSAGE_SELECTION_START_KEY = "MESSAGE_SELECTION_START_KEY"
            MESSAGE_SELECTION_END_KEY = "MESSAGE_SELECTION_END_KEY"
            KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
            SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"

            CONTACT_EDIT_OVERLAY = 0x000d0001

            DIALOG_DELETE_IMS = 0x00d00002

            DELETE_CHAT_DIALOG = 0x00d00003

            CHAT_ROOM_OVERLAY = 0x000d0006

            COLLAB_SCREEN_SMALL_SIZE = 2000

        }

        // Marks an "@name" just closed by a delimiter as a mention, either of a room buddy or of a well-known mention
        fun assignSpansIfMentionWithDisplayName(text: Editable,
                                                isChatRoom: () -> Boolean,
                                                getBuddyByDisplayName: (String) -> XmppBuddy?,
                                                @ColorInt spanForeColor: Int) {
            // Works only in chat rooms on text of at least 3 characters, such as "@a" plus a
            // delimiter. The most recent "@" is used, and it must start the text or follow a
            // delimiter. For "hi @Ann " the name looked up is "Ann " with the delimiter included,
            // and the span covers "@Ann" without it.
            if (isChatRoom() && text.length >= 3) {
                val last = text.last()
                if (MentionsFinder.isMentionDelimiter(last)) {
                    val atIndex = text.lastIndexOf("@")
                    if (atIndex >= 0 && (atIndex == 0 || MentionsFinder.isMentionDelimiter(text[atIndex - 1]))) {
                        val displayName = text.subSequence(atIndex + 1, text.length).toString()
                        val buddy = getBuddyByDisplayName(displayName)
                        if (buddy == null) {
                            // With no buddy match, the name is compared trimmed against the
                            // well-known mentions' text. If nothing matches, no span is set.
                            val mention = WellKnowMention.values().firstOrNull {
                                it.atText.trim() == ("@" + displayName).trim()
                            }
                            if (mention != null) {
                                MentionsSpanner.setSpans(text, spanForeColor, atIndex, text.length - 1, mention.atText)
                            }
                            return
                        }
                        // A MentionInfo span already right after the "@" means this mention was
                        // handled, so it is not spanned again.
                        val spans = text.getSpans(atIndex + 1, atIndex + 2, MentionsSpanner.MentionInfo::class.java)
                        if (spans.isEmpty()) {
                            val username = ImpsUtils.getUsernameFromAddress(buddy.imAddress)
                            MentionsSpanner.setSpans(text, spanForeColor, atIndex, text.length - 1, "@" + username)
                        }
                    }
                }
            }
        }

        // Replaces each mention span with its wire text, starting from the last one so earlier offsets stay valid
        fun replaceDisplayNamesWithMentions(text: Spanned): CharSequence {
            // The result is a plain string without spans. For "Hi @Ann Lee " with the span over
            // "@Ann Lee" and wire text "@ann", the result is "Hi @ann ".
            val spans = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)
            val sorted = spans.sortedByDescending { text.getSpanStart(it) }
            var result = text.toString()
            for (info in sorted) {
                val spanStart = text.getSpanStart(info)
                val spanEnd = text.getSpanEnd(info)
                result = result.replaceRange(spanStart, spanEnd, info.wireText).toString()
            }
            return result
        }

        // Removes mention spans whose covered text no longer has the original length
        fun stripInvalidSpans(text: Editable) {
            // Each MentionInfo keeps its original length. When the covered text changes, for
            // example "@Ann" edited to "@An" (3 instead of 4), the span and its companion spans
            // are all removed, and the text stays as typed.
            for (info in text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)) {
                val spanStart = text.getSpanStart(info)
                if (text.getSpanEnd(info) - spanStart != info.length) {
                    for (span in info.otherSpans + info) {
                        text.removeSpan(span)
                    }
                }
            }
        }
    }


}
