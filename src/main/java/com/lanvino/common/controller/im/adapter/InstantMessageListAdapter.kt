/*
 * Shows one conversation's messages in a RecyclerView, driven by a MessagesDataProvider stream.
 * Each emitted list is debounced, copied and diffed on a computation thread, then swapped into the
 * adapter's list under a lock on the main thread, where either the diff or a full refresh is
 * dispatched and the screen callback is told where to scroll. Binding picks one layout per message
 * type, or a search layout while a filter is set, and fills rows with emoticons, mentions, links,
 * article previews, avatars and names from the participant matcher or the buddy store. Article and
 * participant lookups answer asynchronously through the two listener interfaces, which patch rows
 * and rebind them. Clicks on rows and transfer controls go through the view holder to the transfer
 * handler, the screen callback or the provider's selection.
 */
package com.lanvino.common.controller.im.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.IntDef
import android.support.v4.content.ContextCompat
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.articles.OnArticleExtractedListener
import com.lanvino.common.controller.im.dataprovider.InstantMessageDiffUtils
import com.lanvino.common.controller.im.storiodb.entities.*
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.im.v2.MessagesDataProvider
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uireusable.adapters.safeAdapterPosition
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_COMPOSING
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_DIVIDER
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_INCOMING
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_INCOMING_FILE_TRANSFER
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_LOCAL
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_OUTGOING
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_OUTGOING_FILE_TRANSFER
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER
import com.lanvino.common.uireusable.datatypes.MessageListItemData.Companion.MESSAGE_TYPE_ROOM_INVITATION
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.LinkifyUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Suppress("NON_EXHAUSTIVE_WHEN")
class InstantMessageListAdapter(
    private val context: Context,
    private val glideBuilder: RequestBuilder<Bitmap>,
    private val glideOptions: RequestOptions,
    private var matcher: ParticipantMatcher,
    internal val eventsListener: IOnRecyclerViewItemEventsListener?,
    private var messageDataProvider: MessagesDataProvider,
    internal var fileTransferActionsHandler: FileTransferActionsHandler?,
    internal val screenCallback: IInstantMessageListAdapterCallback,
    private val imListAdapterMentionsHelper: ImListAdapterMentionsHelper,
    private val articleExtractor: ArticleExtractor,
    private val collaborationController: CollaborationController
) : RecyclerView.Adapter<InstantMessageListAdapter.InstantMessageViewHolder>(), OnParticipantMatchedListener, OnArticleExtractedListener {
    /**
     * Holds the provider subscription added in onSubscribe. cleanup() clears it, which stops
     * further lists from reaching onNext.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Rows currently shown. onNext replaces its contents in place on the main thread. It is
     * internal so the inner view holder can read rows by adapter position.
     */
    internal var list: ArrayList<MessageListItemData> = ArrayList()
    /**
     * First and last visible positions from setCurrentVisibleMessages, or null before the first
     * report. A last position of -1 is treated as unknown by the scroll and unread checks.
     */
    private var visibleRange: Pair<Int, Int>? = null
    private val mContactsSearchQueryColorizer: SearchQueryColorizer
    /**
     * When false, onNext skips article and room-invite parsing, and updateArticle hides previews
     * on the next bind.
     */
    private var parseHyperlinks = true
    /**
     * Guards list in getItemCount, getItemAt, onNext and onArticleExtracted, so a swap and a read
     * of the same list do not interleave.
     */
    private val lock = Any()
    /**
     * Filter text seen at the previous emission. When it differs from the provider's current
     * filter, onNext refreshes everything instead of dispatching the diff, because every view type
     * shifts by the search offset when a filter starts or ends.
     */
    private var previousFilter: String = ""
    /**
     * The previous emitted copy, which the next list is diffed against. It is written only inside
     * the computation-thread map and is separate from list.
     */
    private var diffBaseList: List<MessageListItemData> = emptyList()
    /**
     * Offset added to the message type while a filter is set, so search rows never share view
     * types with normal rows. With a filter, a divider's type plus 20 selects the date layout and
     * every other type selects the search layout.
     */
    private val BIG_ENOUGHT_TYPE_ID = 20
    /**
     * Read on each emission to choose the outgoing bubble color, so a change shows after the next
     * list arrives.
     */
    var isHardwired = false
    /**
     * Id of a message to flash once with the marker, or -1 for none. It is set when the filter
     * changes while a message is selected, and processMarkedMessage resets it when that row is
     * bound.
     */
    private var markedIm: Long = -1L
    /**
     * Forwards DiffUtil operations to the matching notify calls. dispatchUpdatesTo in onNext uses
     * it.
     */
    val updateCallBack: ListUpdateCallback
    /**
     * One of the two companion bubble colors. Gray selects the link color for mentions and the
     * briax bubble drawable; blue selects white and the other drawable.
     */
    @OutgoingBubbleColor
    private var outgoingBubbleColor = 0
    /**
     * Name and avatar used for outgoing messages in search results. When null, the name shown is
     * "Me".
     */
    var selfInfo: Buddy? = null
    /**
     * Cache behind circleDefaultAvatar, filled on first use.
     */
    private var mDefaultAvatar: Bitmap? = null
    /**
     * Account part of the XMPP buddy keys built for lookups in the buddy store. It is empty until
     * the owner sets it.
     */
    var accountId: String = ""


    /**
     * Runs at construction: the search highlighter takes the brand tint from settings, the adapter
     * registers itself with the matcher and the article extractor, and it subscribes to the
     * provider at once. No separate start call is needed before data can arrive.
     */
    init {
        val contactSearchResultColor = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandTint))
        mContactsSearchQueryColorizer = SearchQueryColorizer(contactSearchResultColor)
        matcher.setListener(this)
        articleExtractor.setListener(this)
        subscribeOnProvide()
        // Each callback logs and then calls the matching notify method. The payload is logged but
        // not passed on, so changed rows get a full rebind.
        updateCallBack = object : ListUpdateCallback {
            override fun onChanged(position: Int, count: Int, payload: Any?) {
                Log.d(TAG, "notifyItemRangeChanged(pos:$position, count $count, payload $payload)")
                notifyItemRangeChanged(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                Log.d(TAG, "notifyItemMoved(fromPosition:$fromPosition, toPosition $toPosition)")
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onInserted(position: Int, count: Int) {
                Log.d(TAG, "notifyItemRangeInserted(pos:$position, count $count)")
                notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                Log.d(TAG, "notifyItemRangeRemoved(pos:$position, count $count)")
                notifyItemRangeRemoved(position, count)
            }
        }
    }

    /**
     * Pipeline: debounce keeps only the last list of a burst once 200 ms pass without a new one.
     * The copy and the diff are computed on a computation thread. The list and its diff then go to
     * the main thread together.
     */
    private fun subscribeOnProvide() {
        messageDataProvider.source
                .debounce(200, TimeUnit.MILLISECONDS)
                .toObservable()
                .subscribeOn(Schedulers.computation())
                .map { it: List<MessageListItemData> ->
                    // The provider emits its own live list, so a copy is diffed and shown.
                    val newList = ArrayList(it)
                    // Diffs against the previous emission, not against list. For example, the
                    // first emission of 30 rows against an empty base yields one insertion of 30
                    // rows.
                    val diffUtil = DiffUtil.calculateDiff(InstantMessageDiffUtils(diffBaseList, newList))
                    // The base moves forward before the pair is returned, so the following
                    // emission is diffed against this one.
                    diffBaseList = newList
                    return@map Pair(newList, diffUtil)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Pair<List<MessageListItemData>, DiffUtil.DiffResult>> {
                    // Runs on the main thread. The scroll decisions must be computed from the old
                    // rows before list is cleared, because each one compares the old list with the
                    // new one.
                    override fun onNext(paire: Pair<List<MessageListItemData>, DiffUtil.DiffResult>) {
                        synchronized(lock) {
                            val scrollToTheBottom = shouldScrollToTheBottom(list, paire.first)
                            val moreMessagesBellow: Boolean = !scrollToTheBottom && hasMoreMessagesBellow(paire.first)
                            val scrollUpOneMessage: Boolean = !scrollToTheBottom && shouldScrollUpOneMessage(list, paire.first)
                            list.clear()
                            list.addAll(paire.first)
                            // Recomputed on every emission from isHardwired.
                            outgoingBubbleColor = if (isHardwired) BUBBLE_COLOR_BLUE else BUBBLE_COLOR_GRAY
                            // Parsing runs before anything is dispatched. parseArticle can turn a
                            // row into a room invitation and attach cached article data, and the
                            // rows bound after the notify calls must already see those changes.
                            if (parseHyperlinks) {
                                list.filterNot { it.checkedForArticle }.forEach {
                                    parseArticle(it)
                                }
                            }
                            // With a changed filter the diff is ignored and everything is rebound.
                            // The requested scroll target is then the selected message's position
                            // (-1 if that message is not in the list) or null. Storing the
                            // selected id in markedIm makes its row flash when it is bound.
                            if (previousFilter != filter.toString()) {
                                previousFilter = filter.toString()
                                notifyDataSetChanged()
                                if (screenCallback.isMessageSelected()) {
                                    markedIm = screenCallback.getMessageSelectedId()
                                    screenCallback.listUpdated(getMessagePositionById(screenCallback.getMessageSelectedId()))
                                } else {
                                    screenCallback.listUpdated(null)
                                }
                            } else {
                                // list already holds the new rows at this point, which is what
                                // DiffUtil expects when dispatching updates to an adapter.
                                paire.second.dispatchUpdatesTo(updateCallBack)
                                // Scroll target. At the bottom it is the last index, so 50 rows
                                // give 49. After older messages load it is one above the first
                                // visible row: a first visible position of 10 gives 9, position 0
                                // gives max(0, -1) = 0, and no visible range gives 1 - 1 = 0.
                                // Otherwise it is null.
                                val desiredPosition: Int? = if (scrollToTheBottom) {
                                    list.size - 1
                                } else if (scrollUpOneMessage) {
                                    maxOf(0, (visibleRange?.first ?: 1) - 1)
                                } else null

                                // The unread-below indicator is only updated once the screen has
                                // reported a visible range.
                                visibleRange?.let {
                                    screenCallback.setMoreMessagesVisibility(moreMessagesBellow)
                                }
                                Log.d(TAG, "List updated")
                                screenCallback.listUpdated(desiredPosition)
                            }
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable.add(d)
                    }

                    // Logs the error and raises a crash in debug builds. Under the Rx contract,
                    // onError ends this subscription, so no later provider lists reach the
                    // adapter.
                    override fun onError(e: Throwable) {
                        Log.e(TAG, "Stack trace: ${Log.getCallerStackStr(30)}")
                        val message = e.message
                        e.printStackTrace()
                        Log.e(TAG, "message $message ; onError: ${Unit}")
                        CrashInDebug.with("IM ADAPTER", "Data provider stuck!!!")
                    }

                    override fun onComplete() {
                        Log.d(TAG, "onComplete:")
                    }
                })
    }

    /**
     * Returns true on the first data, when the first rows' conversation ids differ (or either list
     * is empty), or when the last row got newer and the reader is near the bottom. Example: the
     * old list has 40 rows and the newest time rises. A last visible position of 30 is below 40 -
     * 5 = 35, so the reader stays put. A last visible position of 36 scrolls to the bottom.
     */
    fun shouldScrollToTheBottom(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean {
        val receivedFirstData = oldList.isEmpty() && newList.isNotEmpty()
        val receivedNewMessage = oldList.isNotEmpty() && newList.isNotEmpty() &&
                oldList[oldList.size - 1].time < newList[newList.size - 1].time
        val userOpenedAnotherConversation = !(oldList.isNotEmpty() && newList.isNotEmpty() &&
                oldList[0].conversationId == newList[0].conversationId)
        val alreadyReadAllOldMessages = visibleRange?.let { it.second != -1 && it.second < oldList.size - 5 } ?: false
        return userOpenedAnotherConversation || receivedFirstData || (receivedNewMessage && !alreadyReadAllOldMessages)
    }

    /**
     * Returns true on the first data, or when the earliest row's time drops, meaning older
     * messages were added at the top. Example: an old first time of 500 and a new first time of
     * 300 give true.
     */
    fun shouldScrollUpOneMessage(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean {
        return (oldList.isEmpty() && newList.isNotEmpty()) ||
                (oldList.isNotEmpty() && newList.isNotEmpty()
                        && oldList[0].time > newList[0].time)
    }

    /**
     * Checks every row from the last visible index through the end of the new list and returns
     * true on the first unread one. Transfers count as unread by their own transfer flag, other
     * rows by isRead. Example: a last visible position of 20 with 25 rows checks indices 20 to 24.
     * A position of -1, or one at or past the last index, gives false.
     */
    fun hasMoreMessagesBellow(newList: List<MessageListItemData>): Boolean {
        var result = false
        var unreadBellow = emptyList<MessageListItemData>()
        visibleRange?.let {
            if ((it.second != -1) && (it.second < newList.size - 1)) {
                val range = (it.second..newList.size - 1)
                unreadBellow = range.map { i -> newList[i] }
                if (unreadBellow.isNotEmpty()) {
                    for (item in unreadBellow) {
                        val isRead = if (item.isTransfer()) !item.isFileTransferUnread()
                        else item.isRead
                        if (!isRead) {
                            result = true
                            break
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * While a filter is set, only two layouts are used: date for dividers and search for
     * everything else. Unknown types fall back to the incoming layout. Row-level click listeners
     * are attached only outside search mode, because search rows set their own click in
     * updateSearchedMessage.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstantMessageViewHolder {
        val resourceId: Int
        if (filter.isNotBlank()) {
            resourceId = if (viewType == BIG_ENOUGHT_TYPE_ID + MESSAGE_TYPE_DIVIDER) R.layout.im_message_item_date else R.layout.im_message_item_search
        } else {
            when (viewType) {
                MESSAGE_TYPE_INCOMING -> resourceId = R.layout.im_message_item_left_group
                MESSAGE_TYPE_OUTGOING -> resourceId = R.layout.im_message_item_right_group
                MESSAGE_TYPE_LOCAL -> resourceId = R.layout.im_message_item_local
                MESSAGE_TYPE_COMPOSING -> resourceId = R.layout.im_message_item_composing
                MESSAGE_TYPE_DIVIDER -> resourceId = R.layout.im_message_item_date
                MESSAGE_TYPE_INCOMING_FILE_TRANSFER -> resourceId = R.layout.im_message_item_transfer_file_left
                MESSAGE_TYPE_OUTGOING_FILE_TRANSFER -> resourceId = R.layout.im_message_item_transfer_file_right
                MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER -> resourceId = R.layout.im_message_item_transfer_image_left
                MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER -> resourceId = R.layout.im_message_item_transfer_image_right
                MESSAGE_TYPE_ROOM_INVITATION -> resourceId = R.layout.im_message_item_room_invite
                else -> resourceId = R.layout.im_message_item_left_group
            }
        }
        val itemView = LayoutInflater.from(parent.context).inflate(resourceId, parent, false)
        val viewHolder = InstantMessageViewHolder(itemView)
        if (filter.isBlank()) {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION for a row being removed or not yet laid out. Such
                // clicks are dropped.
                val pos = viewHolder.adapterPosition
                if (pos != RecyclerView.NO_POSITION && eventsListener != null) {
                    eventsListener.onItemClick(itemView, pos)
                }
            }
            itemView.setOnLongClickListener {
                val pos = viewHolder.adapterPosition
                if (pos != RecyclerView.NO_POSITION && eventsListener != null) {
                    eventsListener.onItemLongClick(itemView, pos)
                }
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
        return viewHolder
    }


    override fun onBindViewHolder(holder: InstantMessageViewHolder, position: Int) {
        val item = getItemAt(position)
        // Stored so the bubble's click listener can dispatch by type without reading the list.
        holder.messageType = item.msgType

        if (filter.isNotBlank()) {
            if (item.msgType == MESSAGE_TYPE_DIVIDER) {
                holder.message!!.text = item.getMessage(context)
            } else {
                updateSearchedMessage(holder, item)
            }
        } else if (item.msgType == MESSAGE_TYPE_INCOMING) {
            updateIncomingTextMessage(holder, item, position)
        } else if (item.msgType == MESSAGE_TYPE_ROOM_INVITATION) {
            updateRoomInvitationMessage(holder, item, position)
        } else if (item.msgType == MESSAGE_TYPE_OUTGOING) {
            updateOutgoingTextMessage(holder, item, position)
        } else if (item.msgType == MESSAGE_TYPE_LOCAL) {
            holder.message!!.text = item.getMessage(context)
        } else if (item.msgType == MESSAGE_TYPE_DIVIDER) {
            holder.message!!.text = item.getMessage(context)
        } else if (item.msgType == MESSAGE_TYPE_OUTGOING_FILE_TRANSFER || item.msgType == MESSAGE_TYPE_INCOMING_FILE_TRANSFER) {
            updateFileTransferMessage(item, holder)
        } else if (item.msgType == MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER || item.msgType == MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER) {
            updateFileTransferMessage(item, holder)
        }

        holder.overlay?.visibility = if (item.selected) View.VISIBLE else View.GONE
        // linkify dereferences the message view for every row, so every layout used here must
        // contain the message text view.
        linkify(item.msgType, holder.message!!)
        processMarkedMessage(holder, item)
    }

    /**
     * Fills an invitation row. Both texts come from the same room-invitation string with the room
     * name, and both go through mentions processing in the link color. The time is hidden, and the
     * join button shows only for invitations the user did not send; it calls joinRoom with the
     * room address.
     */
    private fun updateRoomInvitationMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var joinButtonText = context.getString(R.string.tJoinRoomInvitation, item.roomInviteName)
        var participantNameText = context.getString(R.string.tJoinRoomInvitation, item.roomInviteName)
        viewHolder.time?.visibility = View.GONE
        viewHolder.joinButton?.visibility = if (item.isOutgoingRoomInvite) View.GONE else View.VISIBLE
        viewHolder.joinButton?.setOnClickListener {
            screenCallback.joinRoom(item.roomInviteJid)
        }
        viewHolder.time?.text = item.timeString

        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, item.jid)
        val buddies = BriaGraph.buddies
        if (buddies.getBuddyByNewKey(key) != null) {
            joinButtonText = context.getString(R.string.tJoinRoomInvitation, item.roomInviteName)
        }

        // The previous row counts as the same sender when it is an incoming message or an
        // invitation with an equal jid. The avatar stays hidden either way; only its height and
        // the top margin change, which packs consecutive rows tighter.
        val itemAt = if (position > 0) getItemAt(position - 1) else null
        if (itemAt != null && (itemAt.msgType in intArrayOf(MESSAGE_TYPE_INCOMING, MESSAGE_TYPE_ROOM_INVITATION)) && TextUtils.equals(item.jid, itemAt.jid)) {
            viewHolder.avatar?.visibility = View.GONE
            viewHolder.avatar?.layoutParams?.height = 1
            viewHolder.setSmallerTopMargin(true)
        } else {
            viewHolder.avatar?.visibility = View.GONE
            viewHolder.avatar?.layoutParams?.height = viewHolder.avatar?.layoutParams?.width ?: 0
            viewHolder.setSmallerTopMargin(false)
        }
        val linkedMessage = EmoticonUtils.injectEmoticons(participantNameText)
        viewHolder.message?.text = processMentions(linkedMessage, context.resources.getColor(linkColor))
        viewHolder.participantName?.text = processMentions(joinButtonText, context.resources.getColor(linkColor))
    }


    /**
     * Flashes the marked row once. markedIm is reset before the animation so later rebinds do not
     * replay it. The marker fades from 0.4 to fully transparent over three seconds.
     */
    private fun processMarkedMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData) {
        if (markedIm == item.id) {
            Log.d(TAG, "Marked : $markedIm")
            markedIm = -1
            viewHolder.marker?.apply {
                alpha = .4f
                visibility = View.VISIBLE
                animate().alpha(0.0f).setDuration(3000).interpolator = AnticipateInterpolator()

            }
        }
    }

    /**
     * Fills a search result row with the message text, date and time, and a sender resolved from
     * selfInfo for outgoing rows or from the matcher for others. Tapping the row asks the screen
     * to jump to that message. The query highlight is applied last, after the text is set.
     */
    private fun updateSearchedMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData) {
        val linkedMessage = EmoticonUtils.injectEmoticons(item.getMessage(context))
        viewHolder.message?.text = imListAdapterMentionsHelper.processMentions(linkedMessage, context.resources.getColor(R.color.link_color),
                messageDataProvider.isChatRoom,
                screenCallback::handleBuddyClicked,
                screenCallback::handleSelfClicked)

        val dateAndTime = context.getString(R.string.tDateAtTime, item.dateString, item.timeString)
        viewHolder.time?.text = dateAndTime
        viewHolder.participantName?.visibility = View.VISIBLE
        viewHolder.avatar?.visibility = View.VISIBLE
        viewHolder.avatar?.layoutParams?.height = viewHolder.avatar?.layoutParams?.width ?: 0
        // The jid is always part of the key. A SIP number without the domain is added only for SIP
        // conversations.
        val key = MatcherKey()
        key.xmppJid = item.jid
        if (messageDataProvider.isSip) {
            key.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
        }
        // Reads the matcher's current result. On a miss, the row shows the item's own avatar and
        // name and starts a lookup; onParticipantMatched then refreshes every row so the match is
        // used.
        val matchedInfo = matcher.getMatchedInfo(key)
        if (item.isOutgoing) {
            selfInfo?.let { info ->
                viewHolder.setAvatar(info.avatarIcon)
                viewHolder.participantName?.text = info.displayName
            }
                    ?: run { viewHolder.participantName?.text = "Me" }

        } else {
            // Uses the matched name unless it equals the raw jid, in which case a non-empty item
            // display name wins. Example: a match named exactly like the jid, with the item
            // display name "Alice", shows "Alice". The chosen text is shown without its domain.
            val jid =
                    if (matchedInfo != null) {
                        val displayName = matchedInfo.displayName
                        viewHolder.setAvatar(matchedInfo.photo)
                        if (TextUtils.equals(displayName, item.jid)) {
                            if (!TextUtils.isEmpty(item.displayName)) {
                                item.displayName
                            } else {
                                displayName
                            }
                        } else {
                            displayName
                        }
                    } else {
                        viewHolder.setAvatar(item.avatar)
                        matcher.loadParticipantInfo(key, item.jid)
                        item.participantName
                    }
            viewHolder.participantName?.text = ImpsUtils.removeDomainFromAddress(jid)
        }
        viewHolder.itemView.setOnClickListener { screenCallback.goToMessage(item.id) }
        if (viewHolder.message != null)
            mContactsSearchQueryColorizer.colorize(viewHolder.message!!, filter.toString())
    }

    /**
     * Every section sets visibility in both directions because holders are recycled across
     * transfer states. The item's own predicates decide which parts show. The bubble tag carries
     * the message id.
     */
    private fun updateFileTransferMessage(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        Log.d(TAG, "updateFileTransfer status: ${item.getStatusDescription()}")

        // Set bubble tag
        viewHolder.bubble?.tag = item.id

        viewHolder.fileName?.text = item.fileName
        viewHolder.fileSize?.text = context.getString(R.string.tFileSize, item.fileSize)

        if (item.isImageTransfer()) {
            viewHolder.image?.run {
                // The adapter's context is cast to Activity here, so image transfer rows require
                // an Activity context. The light gray placeholder shows until Glide loads the
                // file.
                GlideApp.with(this@InstantMessageListAdapter.context as Activity)
                        .load(item.filePath)
                        .centerCrop()
                        .placeholder(R.color.gray_light)
                        .into(this)
            }
        } else {
            // Non-image transfers show a file-type icon tinted white.
            viewHolder.image?.setImageResource(item.getIconByFileType())
            viewHolder.image?.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        }

        // Status icon
        viewHolder.statusIcon?.run {
            if (item.isStatusIconVisible()) {
                setImageResource(item.getStatusIcon())
                // The status icon is tinted red for rejected transfers and white otherwise.
                val filter = if (item.isRejected()) R.color.red else R.color.white
                setColorFilter(context.resources.getColor(filter), PorterDuff.Mode.SRC_ATOP)
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // Status text
        viewHolder.statusText?.run {
            if (item.isStatusTextVisible()) {
                text = item.getStatusText(context)
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // Progress bar
        viewHolder.progressBar?.run {
            if (item.isProgressBarVisible()) {
                progress = item.fileTransferProgress
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // Bottom status
        viewHolder.bottomStatus?.run {
            if (item.isBottomStatusVisible()) {
                text = item.getStatusBottomText(context)
                // Red marks an outgoing transfer that failed to send. Compound drawables are
                // cleared so a recycled view shows none.
                val textColor = if (item.isOutgoingFailToSend()) R.color.red else R.color.white
                setCompoundDrawables(null, null, null, null)
                setTextColor(context.resources.getColor(textColor))
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // Accept/decline
        viewHolder.acceptDeclineContainer?.run {
            // The accept and decline images are tinted white each time the container is shown.
            if (item.isAcceptDeclineVisible()) {
                this.visibility = View.VISIBLE
                viewHolder.acceptButton?.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                viewHolder.declineButton?.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            } else {
                this.visibility = View.GONE
            }
        }

        // Transfer action info
        viewHolder.transferActionInfo?.run {
            if (item.isTransferActionInfoVisible()) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // Time
        viewHolder.time?.run {
            if (item.isTimeVisible()) {
                viewHolder.time?.text = item.timeString
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }
    }

    /**
     * Only forwards the filter to the provider. The filtered rows arrive later through the stream,
     * and onNext sees the changed filter and refreshes everything.
     */
    fun filterData(filter: String) {
        messageDataProvider.filterData(filter)
    }

    /**
     * Read live from the provider by getItemViewType, onCreateViewHolder and onBindViewHolder, so
     * layouts switch as soon as the provider's filter changes.
     */
    val filter: CharSequence
        get() = messageDataProvider.filter

    /**
     * Fills an outgoing text row. Conference links are shown as the join-my-conference string with
     * the link, and their join button opens the link with ACTION_VIEW when some app can handle it,
     * otherwise through the collaboration controller. Emoticons and mentions are then applied.
     */
    private fun updateOutgoingTextMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var linkedMessage = item.getMessage(context)
        if (item.isVccsInviteLink) {
            linkedMessage = context.getString(R.string.tJoinMyConference, item.articleUrl)
            if (linkedMessage == null) {
                linkedMessage = item.getMessage(context)
            }
            viewHolder.joinButton?.visibility = View.GONE
            viewHolder.joinButton?.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.articleUrl))
                if (AndroidUtils.canHandleIntent(intent, context)) {
                    context.startActivity(intent)
                } else {
                    collaborationController.startCollaboration(Uri.parse(item.getMessage(context)))
                }
            }
        } else {
            viewHolder.joinButton?.visibility = View.GONE
        }

        // Mentions use the link color on a gray bubble and white on the blue bubble.
        val color = if (outgoingBubbleColor == BUBBLE_COLOR_GRAY) linkColor else R.color.white
        linkedMessage = EmoticonUtils.injectEmoticons(linkedMessage)

        viewHolder.message!!.text = processMentions(linkedMessage, context.resources.getColor(color))
        viewHolder.time!!.text = item.timeString

        // A directly preceding outgoing row gets a smaller top margin, so consecutive sent
        // messages stack closer.
        val itemAt = if (position > 0) getItemAt(position - 1) else null
        if (itemAt != null && itemAt.msgType == MESSAGE_TYPE_OUTGOING) {
            viewHolder.setSmallerTopMargin(true)
        } else {
            viewHolder.setSmallerTopMargin(false)
        }
        // Both the text and its links turn red when the message has an error; otherwise both are
        // white.
        val textColorRes = if (item.error) R.color.red else R.color.white
        viewHolder.message!!.setTextColor(context.resources.getColor(textColorRes)) // Error
        viewHolder.message!!.setLinkTextColor(context.resources.getColor(textColorRes))
        setOutgoingBackgroundColor(viewHolder)
        updateArticle(item, viewHolder)
    }

    /**
     * Restricts outgoingBubbleColor to the two companion constants at compile time; it is not kept
     * at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(BUBBLE_COLOR_GRAY, BUBBLE_COLOR_BLUE)
    annotation class OutgoingBubbleColor

    /**
     * The bubble background drawable follows the current outgoing color, which onNext chooses.
     */
    private fun setOutgoingBackgroundColor(viewHolder: InstantMessageViewHolder) {
        val drawableRes = if (outgoingBubbleColor == BUBBLE_COLOR_GRAY) R.drawable.im_panel_right_briax_bkg else R.drawable.im_panel_right_bkg
        viewHolder.bubble?.background = ContextCompat.getDrawable(context, drawableRes)
    }

    /**
     * Builds mention spans in the given color. The chat-room flag comes from the provider, and
     * taps on a mention go to the screen callback as a buddy or a self click.
     */
    private fun processMentions(messageText: String, @ColorInt spanForeColor: Int): CharSequence {
        return imListAdapterMentionsHelper.processMentions(messageText, spanForeColor, messageDataProvider.isChatRoom,
                screenCallback::handleBuddyClicked,
                screenCallback::handleSelfClicked)
    }

    /**
     * Fills an incoming text row. There are three cases: a conference link (join opens the link or
     * starts collaboration), a room invitation (join calls joinRoom and the text becomes the
     * invitation string), or plain text (no join button). A row from the same sender as the
     * previous incoming or invitation row hides its name and shrinks its avatar to height 1. Only
     * header rows resolve a name and avatar.
     */
    private fun updateIncomingTextMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var linkedMessage = item.getMessage(context)

        if (item.isVccsInviteLink) {
            linkedMessage = context.getString(R.string.tJoinMyConference, item.articleUrl)
            if (linkedMessage == null) {
                linkedMessage = item.getMessage(context)
            }
            viewHolder.joinButton?.visibility = View.VISIBLE
            viewHolder.joinButton?.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.articleUrl))
                if (AndroidUtils.canHandleIntent(intent, context)) {
                    context.startActivity(intent)
                } else {
                    collaborationController.startCollaboration(Uri.parse(item.getMessage(context)))
                }
            }
        } else if (item.isRoomInviteLink) {
            viewHolder.joinButton?.visibility = View.VISIBLE
            viewHolder.joinButton?.setOnClickListener {
                screenCallback.joinRoom(item.roomInviteJid)
            }
            linkedMessage = context.getString(R.string.tJoinRoomInvitation, item.roomInviteName)
        } else {
            viewHolder.joinButton?.visibility = View.GONE
        }
        linkedMessage = EmoticonUtils.injectEmoticons(linkedMessage)
        viewHolder.message?.text = processMentions(linkedMessage, context.resources.getColor(linkColor))
        viewHolder.time?.text = item.timeString
        val itemAt = if (position > 0) getItemAt(position - 1) else null
        val isIncomingOrRoomInviteFromSameUser = itemAt != null && (itemAt.msgType in intArrayOf(MESSAGE_TYPE_INCOMING, MESSAGE_TYPE_ROOM_INVITATION)) && TextUtils.equals(item.jid, itemAt.jid)
        if (isIncomingOrRoomInviteFromSameUser) {
            viewHolder.participantName?.visibility = View.GONE
            viewHolder.avatar?.visibility = View.INVISIBLE
            viewHolder.avatar?.layoutParams?.height = 1
            viewHolder.setSmallerTopMargin(true)
        } else {
            viewHolder.participantName?.visibility = View.VISIBLE
            viewHolder.avatar?.visibility = View.VISIBLE
            viewHolder.avatar?.layoutParams?.height = viewHolder.avatar?.layoutParams?.width ?: 0

            viewHolder.setSmallerTopMargin(false)

            extractNameAndAvatar(item, viewHolder)
        }

        updateArticle(item, viewHolder)
    }

    /**
     * Resolves the header name and avatar. SIP conversations use the participant matcher with the
     * jid and the domain-less number. Other conversations look the jid up as an XMPP buddy under
     * accountId, using its name and circle image. When no buddy is found, the row shows the
     * default circle avatar and participantName without its domain.
     */
    private fun extractNameAndAvatar(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        val isSip = messageDataProvider.isSip
        val isChatRoom = messageDataProvider.isChatRoom
        val isCollab = messageDataProvider.isCollab
        if (isSip) {
            val key = MatcherKey()
            key.xmppJid = item.jid
            key.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
            val matchedInfo = matcher.getMatchedInfo(key)
            val jid =
                    if (matchedInfo != null) {
                        val displayName = matchedInfo.displayName
                        viewHolder.setAvatar(matchedInfo.photo)
                        if (TextUtils.equals(displayName, item.jid)) {
                            if (!TextUtils.isEmpty(item.displayName)) {
                                item.displayName
                            } else {
                                displayName
                            }
                        } else {
                            displayName
                        }
                    } else {
                        viewHolder.setAvatar(item.avatar)
                        // On a miss a lookup starts. onParticipantMatched later refreshes all
                        // rows, and the next bind finds the match.
                        matcher.loadParticipantInfo(key, item.jid)
                        viewHolder.setAvatar(circleDefaultAvatar)
                        item.participantName
                    }
            viewHolder.participantName?.text = ImpsUtils.removeDomainFromAddress(jid)
        } else {
            // XMPP account type
            // Expect item.getJid() uses New Buddies Api JID format
            val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, item.jid)
            val buddies = BriaGraph.buddies
            // If we know user as a buddy, use data from buddy
            buddies.getBuddyByNewKey(key)?.also {
                viewHolder.participantName?.text = it.displayName
                viewHolder.setAvatar(it.circleImage ?: circleDefaultAvatar)
            }
                    // Otherwise, try use any data received in a message
                    ?: if (isCollab || isChatRoom) {
                        viewHolder.setAvatar(circleDefaultAvatar)
                        viewHolder.participantName?.text = SipAddressUtils.removeDomain(item.participantName)
                    } else {
                        viewHolder.setAvatar(circleDefaultAvatar)
                        viewHolder.participantName?.text = SipAddressUtils.removeDomain(item.participantName)
                    }
        }
    }

    /**
     * Article photos are hidden when the device type reported for this context equals 3.
     */
    private val isToSmallToShowPhoto: Boolean
        get() {
            return AndroidUtils.getDeviceType(context) == 3
        }

    // An incoming image waiting for the user's answer is accepted through the screen, which first
    // asks for storage permission; an incoming file goes straight to the transfer handler.
    private fun isIncomingPendingImActionNeeded(data: MessageListItemData): Boolean =
            data.isIncomingImage() && data.isWaitingForUserPrompt()

    private fun isIncomingPendingFtActionNeeded(data: MessageListItemData): Boolean =
            data.isIncomingFile() && data.isWaitingForUserPrompt()

    private fun formatLocalMessage(inputMessage: String): String {
        var message = inputMessage
        val delimiterIndex = message.indexOf("|")
        if (delimiterIndex == -1) return message // Nothing to change
        val prefix = message.substring(0, delimiterIndex)
        var buddyKey = message.substring(delimiterIndex + 1)
        val buddies = BriaGraph.buddies
        val newBuddy = buddies.getBuddyByNewKey(buddyKey)
        if (newBuddy != null) {
            buddyKey = newBuddy.displayName
        } else {
            val jid = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey)
            if (jid != null) {
                buddyKey = ImpsUtils.getUsernameFromAddress(jid)
            }
        }

        if (!TextUtils.isEmpty(prefix)) {
            when (prefix) {
                "LOCAL_JOINED" -> message = context.getString(R.string.tYouHaveEnteredTheRoom)
                "JOINED" -> message = context.getString(R.string.tParticipantJoined, buddyKey)
                        ?: (buddyKey + " has joined the Group Chat")
                "LEFT" -> message = context.getString(R.string.tParticipantLeft, buddyKey)
                        ?: (buddyKey + " has left the Group Chat")
                "ADDED" -> message = context.getString(R.string.tAddedParticipant, buddyKey)
                        ?: "Added $buddyKey"
                "LOCAL_INVITED" -> message = context.getString(R.string.tYouWereInvitedToChatRoom)
            }
        }

        return message
    }


    /**
     * Shows the article preview only for rows carrying article data while parsing is enabled.
     * Layouts reaching the first branch must contain every article view. Rows with a container but
     * no article hide it and reset the bubble to wrap its content.
     */
    private fun updateArticle(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        if (item.containsArticle() && parseHyperlinks) {
            viewHolder.articleContainer!!.visibility = View.VISIBLE
            viewHolder.articleTitle!!.text = item.articleTitle
            viewHolder.articleDetails!!.text = item.articleDetails
            if (TextUtils.isEmpty(item.articleDetails))
                viewHolder.articleDetails!!.visibility = View.GONE
            else
                viewHolder.articleDetails!!.visibility = View.VISIBLE
            // Details of 80 characters or more widen the bubble to the maximum message width
            var singleLine = TextUtils.isEmpty(item.articleDetails) || (item.articleDetails?.length ?: 0) < 80
            // Example: details of 120 characters set singleLine to false and the bubble to the
            // maximum width; 40 characters keep wrap content.
            adaptViewSize(viewHolder.bubble!!, singleLine)
            if (item.articlePhotoUrl != null && !isToSmallToShowPhoto) {
                viewHolder.articlePhoto!!.visibility = View.VISIBLE
                glideBuilder
                        .load(item.articlePhotoUrl)
                        .into(viewHolder.articlePhoto!!)
            } else {
                viewHolder.articlePhoto!!.visibility = View.GONE
            }
        } else if (viewHolder.articleContainer != null) {
            viewHolder.articleContainer!!.visibility = View.GONE
            adaptViewSize(viewHolder.bubble!!, true)
        }
    }

    /**
     * Casts the bubble's layout params to LinearLayout params, so the bubble's parent must be a
     * LinearLayout. The width is changed in place on the existing params.
     */
    private fun adaptViewSize(view: View, wrapContent: Boolean) {
        val params = view.layoutParams as LinearLayout.LayoutParams
        if (!wrapContent) {
            params.width = context.resources.getDimensionPixelSize(R.dimen.message_max_width)
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Whether links are added depends on the message type through LinkifyUtils. The span types
     * used by the mentions helper are passed along with the text view.
     */
    private fun linkify(messageType: Int, target: TextView) {
        if (LinkifyUtils.isLinksSupportedFor(context, messageType)) {
            LinkifyUtils.addLinks(target, ImListAdapterMentionsHelper.spanTypesUsed)
        }
    }

    /**
     * Read under the lock so the count matches the list that onNext last swapped in.
     */
    override fun getItemCount(): Int {
        synchronized(lock) {
            return list.size
        }
    }

    fun getItemAt(position: Int): MessageListItemData {
        synchronized(lock) {
            return list[position]
        }
    }

    /**
     * Example: with the filter "abc", a divider's type gets 20 added, and onCreateViewHolder maps
     * that sum to the date layout. Every other shifted type maps to the search layout.
     */
    override fun getItemViewType(position: Int): Int {
        val type = getItemAt(position).msgType
        return type + if (!filter.isBlank()) BIG_ENOUGHT_TYPE_ID else 0
    }

    /**
     * The row id is the message id.
     */
    override fun getItemId(position: Int): Long {
        return getItemAt(position).id
    }

    /**
     * The default avatar is loaded and cropped to a circle once, then reused for every row. The
     * drawable must be a BitmapDrawable for the cast to hold.
     */
    private val circleDefaultAvatar: Bitmap?
        get() {
            if (mDefaultAvatar == null) {
                val bitmap = (AndroidUtils.getDrawable(context, R.drawable.default_avatar) as BitmapDrawable).bitmap
                mDefaultAvatar = BitmapUtils.cropToCircle(bitmap)
            }
            return mDefaultAvatar
        }

    /**
     * A match can affect any visible row, so every row is rebound and reads the new result from
     * the matcher.
     */
    override fun onParticipantMatched(matched: ParticipantMatch) {
        if (ClientConfig.get().isDebugMode) {
            Log.d(TAG, "Matched: $matched")
        }
        notifyDataSetChanged()
    }

    /**
     * Disposes the provider subscription and detaches the article listener. After this, no new
     * lists or article results reach the adapter.
     */
    fun cleanup() {
        disposable.clear()
        articleExtractor.setListener(null)
    }

    /**
     * Stored for the next emission's scroll and unread checks, and forwarded to the provider.
     */
    fun setCurrentVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        visibleRange = Pair(firstVisibleItemPosition, lastVisibleItemPosition)
        messageDataProvider.setVisibleMessages(firstVisibleItemPosition, lastVisibleItemPosition)
    }

    /**
     * One holder class serves every layout, so every view reference is nullable and is found only
     * when the inflated layout contains it. The click handling set up here reads messageType and
     * the adapter position at click time, not at bind time.
     */
    inner class InstantMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var messageType: Int = 0
        var bubble: ViewGroup? = null
        var message: TextView? = null
        var avatar: ImageView? = null
        var participantName: TextView? = null
        var time: TextView? = null
        var articleContainer: ViewGroup? = null
        var articleTitle: TextView? = null
        var articleDetails: TextView? = null
        var articlePhoto: ImageView? = null
        var overlay: View? = null
        var acceptDeclineContainer: ViewGroup? = null
        var acceptButton: ImageView? = null
        private var acceptText: TextView? = null
        var declineButton: ImageView? = null
        private var declineText: TextView? = null
        var image: ImageView? = null
        var fileName: TextView? = null
        var fileSize: TextView? = null
        var statusIcon: ImageView? = null
        var statusText: TextView? = null
        var progressBar: ProgressBar? = null
        var bottomStatus: TextView? = null
        var transferActionInfo: TextView? = null
        var marker: View? = null
        var joinButton: Button? = null

        private val normalMargin: Int
        private val smallMargin: Int

        fun setAvatar(newAvatar: Bitmap?) {
            avatar?.setImageBitmap(newAvatar ?: circleDefaultAvatar)
        }

        /**
         * While any message is selected, a click toggles this row's selection instead of running
         * the handler. If the holder has no valid position, the click does nothing.
         */
        internal fun clickIfNotInSelectionMode(clickHandler: () -> Unit) {
            if (messageDataProvider.selectedMessagesCount != 0) {
                this.safeAdapterPosition?.apply(this@InstantMessageListAdapter::toggleSelectionByIndex)
            } else {
                clickHandler()
            }
        }

        init {
            bubble = itemView.findViewById<View>(R.id.im_message_item_bubble) as ViewGroup?
            message = itemView.findViewById<View>(R.id.im_message_item_message_text) as TextView?
            message?.movementMethod = LinkMovementMethod.getInstance()
            avatar = itemView.findViewById<View>(R.id.im_message_item_avatar) as ImageView?
            participantName = itemView.findViewById<View>(R.id.im_message_item_participant_name) as TextView?
            time = itemView.findViewById<View>(R.id.im_message_item_message_time) as TextView?
            articleContainer = itemView.findViewById<View>(R.id.message_article_container) as ViewGroup?
            articleTitle = itemView.findViewById<View>(R.id.message_article_title) as TextView?
            articleDetails = itemView.findViewById<View>(R.id.message_article_details) as TextView?
            articlePhoto = itemView.findViewById<View>(R.id.message_article_photo) as ImageView?
            overlay = itemView.findViewById(R.id.im_message_item_overlay)
            acceptDeclineContainer = itemView.findViewById<View>(R.id.im_message_item_accept_decline) as ViewGroup?
            acceptButton = itemView.findViewById<View>(R.id.im_message_item_accept_image) as ImageView?
            acceptText = itemView.findViewById<TextView>(R.id.im_message_item_accept_text)
            declineButton = itemView.findViewById<View>(R.id.im_message_item_decline_image) as ImageView?
            declineText = itemView.findViewById<TextView>(R.id.im_message_item_decline_text)
            image = itemView.findViewById<View>(R.id.im_message_item_image) as ImageView?
            fileName = itemView.findViewById<View>(R.id.im_message_item_file_name) as TextView?
            fileSize = itemView.findViewById<View>(R.id.im_message_item_file_size) as TextView?
            statusIcon = itemView.findViewById<View>(R.id.im_message_item_image_status_icon) as ImageView?
            statusText = itemView.findViewById<View>(R.id.im_message_item_image_status_text) as TextView?
            progressBar = itemView.findViewById<View>(R.id.im_message_item_file_progress) as ProgressBar?
            bottomStatus = itemView.findViewById<View>(R.id.im_message_item_file_bottom_status) as TextView?
            transferActionInfo = itemView.findViewById<View>(R.id.im_message_item_transfer_action_info) as TextView?
            marker = itemView.findViewById(R.id.im_message_item_marker)
            joinButton = itemView.findViewById(R.id.im_message_item_join_button)

            // The two top margins that setSmallerTopMargin switches between when rows are grouped.
            normalMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
            smallMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_micro)

            // The bubble click depends on the bound type. Incoming transfers go to
            // fileStatusClicked (retry, cancel or open); outgoing transfers open the file. Other
            // types do nothing here. Both paths honour selection mode.
            setOnLongListener(bubble)
            bubble?.setOnClickListener {
                when (messageType) {
                    MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER -> clickIfNotInSelectionMode(this::fileStatusClicked)

                    MESSAGE_TYPE_INCOMING_FILE_TRANSFER -> clickIfNotInSelectionMode(this::fileStatusClicked)

                    MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER -> clickIfNotInSelectionMode(this::openFileOnClick)

                    MESSAGE_TYPE_OUTGOING_FILE_TRANSFER -> clickIfNotInSelectionMode(this::openFileOnClick)
                }
            }

            // The image, name, size and status views call fileStatusClicked directly, without the
            // selection-mode check the bubble uses.
            setOnLongListener(image)
            image?.setOnClickListener { fileStatusClicked() }

            setOnLongListener(fileName)
            fileName?.setOnClickListener { fileStatusClicked() }

            setOnLongListener(fileSize)
            fileSize?.setOnClickListener { fileStatusClicked() }

            // Accepting an incoming image goes through the screen callback. Accepting an incoming
            // file goes to the transfer handler. A row in neither pending state ignores the tap.
            val acceptHandler: () -> Unit = {
                clickIfNotInSelectionMode {
                    val pos = safeAdapterPosition
                    if (pos != null) {
                        val data = getItemAt(pos)
                        when {
                            isIncomingPendingImActionNeeded(data) -> screenCallback.acceptIncomingFileClicked(data)
                            isIncomingPendingFtActionNeeded(data) -> fileTransferActionsHandler?.accept(data)
                        }
                    }
                }
            }
            setOnLongListener(acceptButton)
            acceptButton?.setOnClickListener { clickIfNotInSelectionMode(acceptHandler) }

            setOnLongListener(acceptText)
            acceptText?.setOnClickListener { clickIfNotInSelectionMode(acceptHandler) }

            setOnLongListener(declineButton)
            // Both the decline image and the decline text reject the transfer at the clicked
            // position through the handler, unless selection mode turns the tap into a selection
            // toggle.
            declineButton?.setOnClickListener {
                clickIfNotInSelectionMode {
                    val pos = safeAdapterPosition
                    if (pos != null) {
                        val data = getItemAt(pos)
                        fileTransferActionsHandler?.reject(data)
                    }
                }
            }

            setOnLongListener(declineText)
            declineText?.setOnClickListener {
                clickIfNotInSelectionMode {
                    val pos = safeAdapterPosition
                    if (pos != null) {
                        val data = getItemAt(pos)
                        fileTransferActionsHandler?.reject(data)
                    }
                }
            }

            setOnLongListener(statusIcon)
            statusIcon?.setOnClickListener { fileStatusClicked() }

            setOnLongListener(statusText)
            statusText?.setOnClickListener { fileStatusClicked() }
        }

        /**
         * Long presses on inner views are reported as long presses on the whole row, and returning
         * true consumes them.
         */
        private fun setOnLongListener(view: View?) {
            view?.setOnLongClickListener {
                val position = safeAdapterPosition
                if (position != null && eventsListener != null) {
                    eventsListener.onItemLongClick(itemView, position)
                }
                true
            }
        }

        // Click handlers
        internal fun fileStatusClicked() {
            val pos = this.safeAdapterPosition
            if (pos != null) {
                // The list is read here without the lock; the position comes from
                // safeAdapterPosition, which is null when the holder has no valid position.
                val data = list[pos]

                var isDone = false
                if (data.isOutgoingFailToSend()) {
                    // Retry
                    if (screenCallback.canSendMessage()) {
                        fileTransferActionsHandler?.retry(data)
                    }
                    isDone = true
                } else if (data.isInProgress()) {
                    // Reject
                    fileTransferActionsHandler?.reject(data)
                    isDone = true
                }

                if (!isDone) openFileOnClick()
            }
        }

        internal fun openFileOnClick() {
            val pos = this.safeAdapterPosition
            if (pos != null) {
                val data = list[pos]
                // Only transfers that are outgoing, or incoming and already received, have a file
                // to open.
                if (data.isTransfer() && (data.isOutgoingFT() || data.isIncomingReceived())) {
                    screenCallback.openFile(data.filePath)
                }
            }
        }

        /**
         * The new top margin is applied only when the item view carries RecyclerView layout
         * params. Left, right and bottom margins are kept.
         */
        fun setSmallerTopMargin(apply: Boolean) {
            if (this.itemView.layoutParams is RecyclerView.LayoutParams) {
                val lp = this.itemView.layoutParams as RecyclerView.LayoutParams
                lp.setMargins(lp.leftMargin, if (apply) smallMargin else normalMargin, lp.rightMargin, lp.bottomMargin)
            }
        }
    }


    /**
     * Implemented by the screen hosting the list. The adapter uses it to scroll, open files,
     * accept images, join rooms, jump to search results and ask about the current selection.
     */
    interface IInstantMessageListAdapterCallback {
        fun canSendMessage(): Boolean
        fun openFile(filePath: String?)
        /**
         * Receives the row the adapter wants shown after an update, or null when it has none.
         */
        fun listUpdated(desiredPosition: Int? = null)
        fun acceptIncomingFileClicked(messageListItemData: MessageListItemData)
        fun setMoreMessagesVisibility(visible: Boolean)
        fun isMessageSelected(): Boolean
        fun getMessageSelectedId(): Long
        fun goToMessage(id: Long)
        fun handleSelfClicked(buddy: XmppBuddy)
        fun handleBuddyClicked(buddy: XmppBuddy)
        fun joinRoom(roomInviteJid: String)
    }

    /**
     * Only incoming, outgoing and transfer rows can be selected. The row is rebound in every case.
     */
    fun toggleSelectionByIndex(position: Int) {
        val item = getItemAt(position)
        if (item.msgType == MESSAGE_TYPE_OUTGOING || item.msgType == MESSAGE_TYPE_INCOMING || item.isTransfer()) {
            toggleSelection(item.id)
        }
        notifyItemChanged(position)
    }

    private fun toggleSelection(id: Long) {
        messageDataProvider.toggleSelection(id)
    }

    fun isSelected(id: Long): Boolean {
        return messageDataProvider.isSelected(id)
    }

    /**
     * Any row may have been selected, so every row is rebound after the provider clears the
     * selection.
     */
    fun clearSelection() {
        messageDataProvider.clearSelection()
        notifyDataSetChanged()
    }

    val selectedMessageCount: Int get() {
        return messageDataProvider.selectedMessagesCount
    }

    fun getSelectedMessageCountObservable(): Observable<Int> {
        return messageDataProvider.selectedMessageCountObservable
    }

    fun loadMoreMessages() {
        messageDataProvider.loadMoreMessages()
    }

    /**
     * Room invitations are detected first and skip article work. The cache key is the id, a bar,
     * then the text: id 42 with text "hello" gives "42|hello". A cached result is attached at
     * once. The URL search runs only for items not yet flagged, and the flag set here makes onNext
     * skip the item on later emissions.
     */
    private fun parseArticle(messageListItemData: MessageListItemData) {
        val isRoomInvite = parseRoomInvite(messageListItemData)
        if (isRoomInvite) {
            return
        }
        val message = messageListItemData.getMessage(context)
        val messageId = messageListItemData.id.toString() + "|" + message
        val articleResult = articleExtractor.getArticleInfo(messageId)
        if (articleResult != null) {
            messageListItemData.addArticleResult(articleResult)
        }
        if (!messageListItemData.checkedForArticle) {
            messageListItemData.checkedForArticle = true
            val url = findUrlForArticleExtraction(message)
            var readableUrl = url
            if (url != null) {
                Log.d(TAG, "Article extraction: found URL $readableUrl")
                // transformUrl turns the found text into the form handed to the extractor. An
                // empty result starts no load.
                readableUrl = LinkifyUtils.transformUrl(readableUrl)
            }
            if (!TextUtils.isEmpty(readableUrl)) {
                articleExtractor.loadArticleData(readableUrl!!, messageId)
            }
        }
    }

    /**
     * Changes the item in place: it becomes a room invitation, is marked as already checked for
     * articles, and stores the room's jid and name. Outgoing invitations are flagged so their join
     * button stays hidden. Because onNext calls this before dispatching, the new type is what
     * getItemViewType reports.
     */
    private fun parseRoomInvite(messageListItemData: MessageListItemData): Boolean {
        ImHelper.parseRoomInvite(messageListItemData.getMessage(context))?.let {
            val (jid, roomName) = it
            if (messageListItemData.isOutgoing) messageListItemData.isOutgoingRoomInvite = true
            messageListItemData.msgType = MESSAGE_TYPE_ROOM_INVITATION
            messageListItemData.checkedForArticle = true
            messageListItemData.isRoomInviteLink = true
            messageListItemData.roomInviteJid = jid
            messageListItemData.roomInviteName = roomName
            return true
        }
        return false
    }

    override fun onArticleExtracted(result: ArticleResult) {
        if (result.isSuccess()) {
            val messageId = result.messageId
            // The key is split on bars and trailing empty parts are dropped. "42|hello" gives two
            // parts, so the id is 42. "42|" leaves only one part, so the id is empty and the
            // result is ignored.
            val param = messageId.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val messageIdValue = if (param.size > 1) param[0] else ""
            if (TextUtils.isEmpty(messageIdValue)) {
                return
            }
            try {
                // A non-numeric id throws NumberFormatException, which is only logged.
                val id = messageIdValue.toLong()
                synchronized(lock) {
                    var pos: Int? = null
                    // Rows are searched linearly for the id under the lock. If that message is no
                    // longer listed, the result is dropped.
                    for (i in list.indices) {
                        if (list[i].id == id) {
                            pos = i
                            break
                        }
                    }
                    pos?.let {
                        list[it].addArticleResult(result)
                        notifyItemChanged(it)
                    }
                }
            } catch (nfe: NumberFormatException) {
                Log.e(TAG, "MessageId, not Correct")
            }

        }
    }

    /**
     * Applies from the next emission for parsing and from the next bind for previews.
     */
    fun parseHyperlinks(shouldParseHyperlinks: Boolean) {
        parseHyperlinks = shouldParseHyperlinks
    }

    /**
     * Linear search over list by message id. Returns -1 when the id is absent.
     */
    fun getMessagePositionById(messageID: Long): Int {
        list.forEachIndexed { index, messageListItemData ->
            if (messageListItemData.id == messageID) {
                return index
            }
        }
        return -1
    }

    companion object {
        /**
         * Values of the OutgoingBubbleColor annotation.
         */
        private const val BUBBLE_COLOR_GRAY = 1
        private const val BUBBLE_COLOR_BLUE = 0
        @ColorRes
        val linkColor = R.color.link_color
        private const val TAG = "InstantMessageListAdapter"

        /**
         * Takes the first web URL match in the text. If the first email match overlaps it, null is
         * returned. Example: a URL at [10, 18) and an email at [5, 18) give not(18 < 5 or 10 >
         * 18), which is an overlap, so the URL is treated as part of the address. Only the first
         * email match is compared.
         */
        fun findUrlForArticleExtraction(messageText: String): String? {
            val webUrlMatcher = Patterns.WEB_URL.matcher(messageText)
            if (webUrlMatcher.find()) {
                val start = webUrlMatcher.start(0)
                val end = webUrlMatcher.end(0)
                val possibleUrl = messageText.substring(start, end)

                val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(messageText)
                if (emailMatcher.find()) {
                    val emailStart = emailMatcher.start(0)
                    val emailEnd = emailMatcher.end(0)
                    if (!(end < emailStart || start > emailEnd)) {
                        // this url is part of email, skip it
                        return null
                    }
                }
                return possibleUrl
            }
            return null
        }
    }
}
