/*
 * Feeds an @-mention drop-down for a chat room. It merges room updates with the buddy list into a
 * member set, sorts the members by the contact sort setting, adds fixed @ items after them, and
 * filters everything by typed text that starts with "@". Rooms from setChatRoom and from the
 * repository pass through an Rx chain that sets members on the main thread. The Filter rebuilds
 * data from members and lastFilter, and both paths end in notifyDataSetChanged. close disposes the
 * subscription.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.support.annotation.ColorInt
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Serves two kinds of rows from one layout: a buddy row when the item holds a buddy, and an @ row
 * otherwise. bind and the matchers use !! on atItem, so every item without a buddy must carry an @
 * item.
 */
class ChatRoomMentionsAdapter(
        private val context: Context,
        private val settings: Settings,
        private val xmppBuddies: XmppBuddies,
        chatRepo: ChatRepo,
        private val chatRoomApi: ChatRoomApi,
        @param:ColorInt private val spanForeColor: Int) : ListAdapter, Filterable {

    /**
     * Last constraint passed to performFiltering. Member updates reuse it so a new list stays
     * filtered by what was typed. It is written on the filter's worker thread and read on the main
     * thread.
     */
    private var lastFilter: CharSequence? = null
    /**
     * Room members found among all buddies, unsorted; each emission replaces the whole list.
     */
    private var members: List<XmppBuddy> = emptyList()
    /**
     * Items currently shown, read by getCount, getItem and getView. It stays empty until a filter
     * string starting with "@" has been seen.
     */
    private var data: List<ChatRoomMentionItem> = emptyList()
    // Lets observers registered from the outside be notified when the displayed data changes.
    private val dataSetObservable = DataSetObservable()

    private val simpleFilter = SimpleFilter()
    /**
     * Current room, starting as missing. setChatRoom and the repository filter compare against its
     * value.
     */
    private val chatRoomSubject = BehaviorSubject.createDefault(Optional.missing<ChatRoom>())
    /**
     * Seeded with the buddy list at construction, so withLatestFrom has a value before the first
     * room arrives.
     */
    private val xmppBuddiesSubject = BehaviorSubject.createDefault(xmppBuddies.allBuddies)
    /**
     * The buddy list holds this only weakly, so this field is what keeps it alive while the
     * adapter lives.
     */
    private var buddyCtrlObserver = object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() {
            xmppBuddiesSubject.onNext(xmppBuddies.allBuddies)
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            // Refresh only if the buddy is among the displayed items
            if (data.any { it.buddy == buddy }) {
                notifyDataSetChanged()
            }
        }
    }

    private var subscription: Disposable? = null
    /**
     * Built once on first use from the known @ items, ordered by their order field and wrapped
     * with no buddy. They come after the members in every list.
     */
    private val predefinedItems: List<ChatRoomMentionItem> by lazy {
        ChatRoomMentionAtItem.getKnownItems(context).sortedBy { it.order }.map { ChatRoomMentionItem(null, it) }
    }

    init {
        this.xmppBuddies.observable.attachWeakObserver(buddyCtrlObserver)

        // Emits a room whenever the current room is updated in the repository or a different room
        // is set. It then reduces the room to its member keys and drops repeated equal key sets,
        // so room updates that leave members unchanged do nothing.
        val membersUpdated = chatRepo.onRoomUpdatedObservable
                .flatMapIterable({ it }) // Listen for item changes not containers
                .filter { chatRoomSubject.value != null && chatRoomSubject.value!!.hasValue && chatRoomSubject.value!!.value?.id == it.id }
                .mergeWith(chatRoomSubject.filter { it.hasValue }.map { it.value!! }.distinctUntilChanged())
                .observeOn(Schedulers.computation())
                .map(::chatRoomMemberKeys)
                .distinctUntilChanged()
                .observeOn(Schedulers.computation())
        val allBuddies = xmppBuddiesSubject
                .observeOn(Schedulers.computation())
        // Each member-key set is paired with the latest buddy list. A change to the buddy list
        // alone does not emit here; it only takes effect with the next key set. For example, keys
        // {a, b} with buddies a and c give members [a].
        this.subscription = membersUpdated.withLatestFrom(allBuddies, BiFunction { memberKeys: Set<String>, allBuddies: Collection<XmppBuddy> ->
            allBuddies.filter { memberKeys.contains(it.uniqueIdentifier) }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    // Recalculates data with the last typed text, so before any filter the list
                    // stays empty.
                    members = it
                    data = calcDisplayedData(lastFilter?.toString())
                    notifyDataSetChanged()
                }, { CrashInDebug.with(TAG, it) })
    }

    /**
     * Asks the server for the member list only when a room was already set and the new room has a
     * different id. The first room set, or the same room set again, sends no request. Pushing the
     * room afterwards lets the Rx chain pick it up.
     */
    fun setChatRoom(chatRoom: Optional<ChatRoom>) {
        // users that are existing on server should be updated from there; the new room is
        // compared with the one held before it is pushed
        if (chatRoom.hasValue && chatRoomSubject.hasValue() && chatRoomSubject.value?.hasValue == true && chatRoomSubject.value?.value?.id != chatRoom.value!!.id) {
            chatRoomApi.requestMembersList(chatRoom.value!!)
        }
        chatRoomSubject.onNext(chatRoom)
    }

    /**
     * Stops member updates; the weak buddy observer stays attached.
     */
    fun close() {
        subscription?.dispose()
    }

    /**
     * convertView can be reused as it is because there is only one view type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.chat_room_mention_item, parent, false)
        val item = getItem(position) as ChatRoomMentionItem

        bind(v, item)

        return v
    }

    /**
     * Shows one container and hides the other. Recycled views may come from the other kind of row,
     * so both must be set every time.
     */
    private fun bind(v: View, item: ChatRoomMentionItem) {
        val buddyContainer = v.findViewById<View>(R.id.buddy_container)
        val atContainer = v.findViewById<View>(R.id.at_container)

        val buddy = item.buddy

        if (buddy != null) {
            buddyContainer.visibility = View.VISIBLE
            atContainer.visibility = View.GONE

            bindBuddy(v, buddy)
        } else {
            buddyContainer.visibility = View.GONE
            atContainer.visibility = View.VISIBLE

            bindAtItem(v, item.atItem!!)
        }
    }

    private fun bindBuddy(v: View, buddy: XmppBuddy) {
        val avatar = v.findViewById<ImageView>(R.id.avatar)
        val name = v.findViewById<TextView>(R.id.display_name)
        val presence = v.findViewById<ImageView>(R.id.presence_image)
        val buddyAvatar = buddy.avatarIcon
        // Falls back to the default avatar when the buddy has no icon.
        if (buddyAvatar != null) {
            avatar.setImageBitmap(buddyAvatar)
        } else {
            avatar.setImageDrawable(AndroidUtils.getDrawable(context, R.drawable.default_avatar))
        }
        name.text = buddy.displayName
        presence.setImageDrawable(buddy.getPresenceIcon(context))
    }

    private fun bindAtItem(v: View, item: ChatRoomMentionAtItem) {
        val desc = v.findViewById<TextView>(R.id.notify_whom_text)
        desc.text = item.description

        val atText = v.findViewById<TextView>(R.id.at_text)
        atText.text = item.atText
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun isEmpty(): Boolean {
        return data.isEmpty()
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    /**
     * Reads the sort order from settings on each call, builds buddy items, adds the predefined
     * items after them, then filters. A null string, or one without a leading @, gives an empty
     * list.
     */
    private fun calcDisplayedData(filterString: String?): List<ChatRoomMentionItem> {
        val sortedMembers = members.sortedWith(BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))))

        val sortsAndFilterableItems = sortedMembers.map { ChatRoomMentionItem(it, null) } + predefinedItems

        return filter(sortsAndFilterableItems, filterString)
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        dataSetObservable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        dataSetObservable.unregisterObserver(observer)
    }

    override fun getFilter(): Filter {
        return simpleFilter
    }

    private fun notifyDataSetChanged() {
        // Posts the notification as foreground work, so observers are not called directly on the
        // filter or computation thread.
        ThreadExecutors.scheduleForegroundWork { dataSetObservable.notifyChanged() }
    }

    private fun notifyDataSetInvalidated() {
        ThreadExecutors.scheduleForegroundWork { dataSetObservable.notifyInvalidated() }
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    /**
     * The position serves as the id, which is why hasStableIds reports false: ids shift whenever
     * the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    inner class SimpleFilter : Filter() {

        /**
         * Stores the constraint before computing, so later member updates reuse it. If calculation
         * throws, the result keeps no values, and publishResults then shows an empty list.
         */
        override fun performFiltering(atSearchString: CharSequence?): Filter.FilterResults {
            lastFilter = atSearchString

            val result = FilterResults()
            try {
                val filteredItems = calcDisplayedData(atSearchString?.toString())
                result.values = filteredItems
                result.count = filteredItems.size
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }


            return result
        }

        /**
         * Builds the text inserted when an item is picked. For a buddy, the visible text is "@"
         * plus the display name, or "@" plus the username when the name is blank, while the span
         * carries "@" plus the username. For an @ item, both the visible text and the span are its
         * atText.
         */
        override fun convertResultToString(resultValue: Any?): CharSequence {
            if (resultValue !is ChatRoomMentionItem) {
                return ""
            }

            val atSearchString: String
            val spanString: String

            val buddy = resultValue.buddy
            if (buddy != null) {
                spanString = "@" + ImpsUtils.getUsernameFromAddress(buddy.imAddress)
                atSearchString = if (buddy.displayName.isNullOrBlank()) spanString else "@" + buddy.displayName
            } else {
                val atItem = resultValue.atItem!!
                spanString = atItem.atText
                atSearchString = spanString
            }

            val span = SpannableStringBuilder()
            span.append(atSearchString)
            MentionsSpanner.setSpans(span, this@ChatRoomMentionsAdapter.spanForeColor, 0, atSearchString.length, spanString)
            return span
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // A null or non-list value becomes an empty list.
            data = results.values as? List<ChatRoomMentionItem> ?: emptyList()
            notifyDataSetChanged()
        }

    }

    companion object {
        private const val TAG = "ChatRoomMentionsAdapter"

        /**
         * Text without a leading @ matches nothing, so the drop-down stays empty until @ is typed.
         * With "@" alone, every buddy with any non-null searched field matches, because the
         * trimmed query is empty.
         */
        fun filter(list: List<ChatRoomMentionItem>, atSearchString: CharSequence?) : List<ChatRoomMentionItem> {
            if (atSearchString == null || !atSearchString.startsWith("@")) {
                return emptyList()
            }

            return list.filter { it.matches(atSearchString) }
        }

        /**
         * Buddies are matched with the leading @ removed. @ items keep it, since their atText is
         * compared with it included.
         */
        private fun ChatRoomMentionItem.matches(atSearchString: CharSequence): Boolean {
            return if (buddy != null) {
                buddy.matches(atSearchString.trimStart('@'))
            } else {
                atItem!!.matches(atSearchString)
            }
        }

        /**
         * Tries a case-insensitive prefix match on first name, last name, display name and
         * address. If none matches and the query has no space, it falls back to FilterQueryMatcher
         * on the display name. For example, "jo" matches first name "John".
         */
        private fun XmppBuddy.matches(searchStringWithoutAt: CharSequence): Boolean {
            val fieldsToSearch = listOf(firstName, lastName, displayName, imAddress)

            return fieldsToSearch.any { it?.startsWith(searchStringWithoutAt, true) == true }
                    ||
                    !searchStringWithoutAt.contains(' ') &&
                    FilterQueryMatcher(searchStringWithoutAt.toString()).isMatch(displayName)
        }

        /**
         * atText is compared with the full typed text, @ included. The description is compared
         * with the text after @ is stripped from both ends.
         */
        private fun ChatRoomMentionAtItem.matches(prefixIncludesAt: CharSequence): Boolean {
            return atText.startsWith(prefixIncludesAt, true) ||
                    description.startsWith(prefixIncludesAt.trim('@'), true)
        }
    }
}
