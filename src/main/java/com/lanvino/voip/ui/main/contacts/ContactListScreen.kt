/*
 * The presenter owns all list state: the active tab, sub-filter, search query, active item and
 * data provider. The screen mirrors that state; user input becomes presenter calls, and presenter
 * events redraw the tabs, list, sub-filter and info text. onStart subscribes, rebuilds the tabs
 * and binds the active tab's provider to the single GenericPersonAdapter made in onCreate; onStop
 * unsubscribes. A row click or long press first records the row through selectItem, since every
 * row action the presenter runs works on that active item. Row actions are offered through a popup
 * menu trimmed in onBeforePopupMenuPops, or through the request answers screen.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.annotation.MenuRes
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The contacts tab: one list per contact source (local contacts, buddies, favorites, directories)
 * behind tabs, with search, the buddy sub-filter (all, online, requests) and an action popup on the
 * long-pressed row. The branded lists (Genband, BroadWorks, teams) extend it.
 */
@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
open class ContactListScreen<Presenter : ContactListPresenter> : AbstractScreen<Presenter>() {

    @InjectView(R.id.contact_list_screen_tabs)
    private var mTabs: TabLayout? = null

    @InjectView(R.id.contact_list_search_view)
    protected var mSearchView: CustomSearchView? = null

    @InjectView(R.id.contact_list_screen_sub_filter)
    private var mSubFilter: Spinner? = null

    @InjectView(R.id.contact_list_screen_requests_buttons)
    private var mRequestsButtons: LinearLayout? = null

    @Clickable
    @InjectView(R.id.contact_list_screen_accept_all)
    private var mAcceptAll: View? = null

    @Clickable
    @InjectView(R.id.contact_list_screen_decline_all)
    private var mDeclineAll: View? = null

    @InjectView(R.id.contact_list_screen_list_info)
    private var mListInfo: TextView? = null

    @InjectView(R.id.contact_list_screen_recycler_view)
    private var mRecyclerView: RecyclerView? = null

    /** The row last clicked or long-pressed; popups are anchored to it. */
    protected var mActiveItemView: View? = null

    private var mAdapter: GenericPersonAdapter? = null

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out Presenter> {
        // Unchecked: it always names ContactListPresenter, which fits only when Presenter is that
        // class. A subclass with a narrower presenter type overrides this.
        return ContactListPresenter::class.java as Class<out Presenter>
    }

    override fun getTitle(): String? = null

    // ---------------------- LIFECYCLE ------------------------

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = mRecyclerView!!
        // One adapter serves the screen's whole life; bindActiveTab swaps its data provider.
        mAdapter = GenericPersonAdapter(recyclerView).also { adapter ->
            adapter.setOnItemClickListener(OnRecyclerItemClickListener { view, position ->
                selectItem(view, position)
                // A request row has nothing to show in detail: its answers are offered instead.
                if (presenter.isRequestSubFilter()) showOptionsDialog() else presenter.viewDetailsScreen()
            })
            // A long press always offers options, whatever the sub-filter.
            adapter.setOnItemLongClickListener(OnRecyclerItemLongClickListener { view, position ->
                selectItem(view, position)
                showOptionsDialog()
            })
        }
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = mAdapter

        mSearchView!!.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String) {
                search(searchString)
            }

            override fun onClear() {
                // Only tabs with remote contacts have search data to drop; local tabs filter
                // through setSearchQuery and initSearch.
                if (presenter.activeTab.hasRemoteContact) presenter.clearAllSearchData()
            }

            override fun onOpened() {}

            override fun onClosed() {
                // Closing runs an empty search, which brings back the full list, but only on tabs
                // that ask for it; other tabs keep their filter.
                if (presenter.activeTab.cleanSearchOnClose) search("")
            }
        })
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Subscribed before the setup calls, so events they fire already reach onPresenterEvent.
        presenter.subscribe(this)
        setupTabs()
        presenter.setupDataProviderSubscription()
        // Bound last, after the tabs exist and the presenter has set up its provider subscription.
        bindActiveTab()
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Pairs with the subscribe in onStart, so a stopped screen gets no events.
        presenter.unsubscribe()
    }

    // ---------------------- PRESENTER EVENTS ------------------------

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other enum types, such as a subclass's own, are skipped here; without this
        // check the cast below would throw ClassCastException.
        if (event.type !is ContactListPresenter.Events) return
        when (event.type as ContactListPresenter.Events) {
            ContactListPresenter.Events.FILTER_TYPE_CHANGED -> bindActiveTab()
            ContactListPresenter.Events.LIST_UPDATED, ContactListPresenter.Events.REMOVED_ACTIVE_ITEM -> mAdapter?.notifyDataChanged()
            ContactListPresenter.Events.ITEM_UPDATED -> {
                // A row position refreshes that row alone; a null position refreshes the whole
                // list.
                val position = event.data as Int?
                if (position != null) mAdapter?.notifyDataChanged(position) else mAdapter?.notifyDataChanged()
            }
            ContactListPresenter.Events.SHOW_TOAST -> toastLong(event.data as String)
            // showDialog comes back to createDialog with this id and bundle.
            ContactListPresenter.Events.FAVORITE_CALL_OPTION_DIALOG -> showDialog(FAVORITE_CALL_OPTIONS_DIALOG, event.data as Bundle)
            ContactListPresenter.Events.SHOW_CONTACT_EDIT_SCREEN -> goToContactEditScreen(event.data as Bundle)
            // XMPP buddies are edited on their details screen (display name).
            ContactListPresenter.Events.SHOW_BUDDY_EDIT_SCREEN -> coordinator.flow(event.data as Bundle).goTo(EScreenList.BUDDY_DISPLAY)
            ContactListPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> showUndoFavoriteRemove(event.data as FavoriteDataItem)
            ContactListPresenter.Events.SETUP_VISIBILITY -> updateListInfo()
            // Fired when the requests reload in their sub-filter, also after new requests switched the tab to them.
            ContactListPresenter.Events.SETUP_SPINER -> { setupTabs(); bindActiveTab() }
            // Only the tabs are rebuilt; the bound list stays as it is.
            ContactListPresenter.Events.REINIT_TABS -> setupTabs()
            ContactListPresenter.Events.SHOW_DETAILS_SCREEN -> showDetailsScreen(event.data as Bundle)
            ContactListPresenter.Events.SHOW_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
        }
    }

    // ---------------------- MENUS ------------------------

    /**
     * Offers what can be done with the active row: a request row opens the request answers, other
     * rows get the action popup. Tabs of the branded lists that this screen doesn't know are left
     * to them.
     */
    open fun showOptionsDialog() {
        val tag = presenter.activeTab.tagName
        if (tag === EContactsFilterType.FRIENDS || tag === EContactsFilterType.DIRECTORY) return
        if (tag === EContactsFilterType.BUDDIES && presenter.isRequestSubFilter()) {
            // The active item's data goes to the request answers screen, which is opened for a
            // result.
            showScreenForResult(EScreenList.BUDDY_REQUEST_ACTIONS, 8, presenter.getActiveItemData())
            return
        }
        // Nothing is shown until a row has been clicked or long-pressed, since the popup needs an
        // anchor.
        val anchor = mActiveItemView ?: return
        showPopupMenu(R.menu.contact_list_operations, anchor, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }

    /** Drops the row actions that don't apply to the active row (also for the friends popup). */
    override fun onBeforePopupMenuPops(@MenuRes menuID: Int, menu: android.view.Menu) {
        super.onBeforePopupMenuPops(menuID, menu)
        // Other popups are left as the base screen made them.
        if (menuID != R.menu.contact_list_operations && menuID != R.menu.friend_list_operations_v2) return
        val tag = presenter.activeTab.tagName
        val favorites = tag === EContactsFilterType.FAVORITES
        // Example: on the favorites tab both flags are true, so delete, add favorite and edit go
        // and remove favorite stays. A non-favorite on the contacts tab keeps add favorite and
        // edit and loses remove favorite.
        val favorite = favorites || presenter.isContactFavorite
        if (!presenter.canSendImActiveItem()) menu.removeItem(R.id.contact_option_send_im)
        // On the favorites tab an entry leaves through remove favorite, so delete is dropped
        // there.
        if (!presenter.canDeleteActiveItem() || favorites) menu.removeItem(R.id.contact_option_delete)
        if (tag !== EContactsFilterType.CONTACTS || favorite) menu.removeItem(R.id.contact_option_add_favorite)
        if (!favorite) menu.removeItem(R.id.contact_option_remove_favorite)
        if (tag !== EContactsFilterType.CONTACTS && tag !== EContactsFilterType.BUDDIES && tag !== EContactsFilterType.FRIENDS) {
            menu.removeItem(R.id.contact_option_edit)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Handled ids return true below; anything else goes to the base screen.
        when (menuItem!!.itemId) {
            R.id.contact_list_menu_search -> mSearchView!!.open(true)
            R.id.contact_list_menu_add -> handleAddPerson()
            R.id.contact_option_view -> presenter.viewDetailsScreen()
            R.id.contact_option_edit -> presenter.viewEditScreen()
            R.id.contact_option_send_im -> presenter.sendIm()
            R.id.contact_option_add_favorite -> presenter.addContactToFavorite()
            R.id.contact_option_remove_favorite -> presenter.deleteActiveItemFromFavorite()
            R.id.contact_option_delete -> presenter.deleteActiveItem()
            else -> return super.onMenuItemClick(menuItem)
        }
        return true
    }

    /**
     * On the buddies tab a buddy is added to the first account that can take buddies; elsewhere a
     * new local contact is started.
     */
    open fun handleAddPerson() {
        if (presenter.activeTab.tagName === EContactsFilterType.BUDDIES) {
            // The first addable account is taken; with none, the user gets a toast and nothing
            // opens.
            val account = presenter.getAllBuddyAddableAccounts().firstOrNull()
            if (account == null) {
                toastLong(getString(R.string.tNoActiveAccount))
                return
            }
            val b = Bundle(1)
            // The nickname tells the add buddy form which account to add the buddy to.
            b.putString(AddXmppBuddyPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            coordinator.flow(b).goTo(EScreenList.XMPP_BUDDY_ADD)
        } else {
            val b = Bundle(2)
            // The contact edit screen opens in add mode for a local contact.
            b.putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
            b.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            goToContactEditScreen(b)
        }
    }

    protected fun goToContactEditScreen(bundle: Bundle) {
        coordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
    }

    @MainThread
    override fun onClick(v: View) {
        // Base handling runs first; only the two request buttons, both marked @Clickable, are
        // handled here.
        super.onClick(v)
        when (v.id) {
            R.id.contact_list_screen_accept_all -> presenter.acceptAllBuddyRequests()
            R.id.contact_list_screen_decline_all -> presenter.declineAllBuddyRequests()
        }
    }

    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {
        if (dialogId == FAVORITE_CALL_OPTIONS_DIALOG && data != null) {
            // The bundle must carry both the favorite and its numbers; if either is absent, the !!
            // throws.
            val favorite = data.getParcelable<FavoriteDataItem>(ContactListPresenter.KEY_FAVORITE_ITEM)!!
            val numbers = data.getParcelableArrayList<ArrayListItem>(ContactListPresenter.KEY_FAVORITE_NUMBERS)!!
            // Each row reads primary then secondary text: "Work" and "100" give "Work 100".
            val labels = numbers.map { it.primaryText + " " + it.secondaryText }.toTypedArray()
            // A tap on a row hands that row's secondary text to directlyCallFavorite as the number
            // to call.
            return AlertDialog.Builder(activity)
                    .setTitle(favorite.name)
                    .setItems(labels) { _, which -> presenter.directlyCallFavorite(favorite, numbers[which].secondaryText!!) }
                    .create()
        }
        // Any other id, or the favorite dialog without data, goes to the base screen.
        return super.createDialog(dialogId, data)
    }

    // ---------------------- HELPERS ------------------------

    private fun selectItem(view: View, position: Int) {
        // Both are kept: the view anchors popups, and the position makes the row the presenter's
        // active item.
        mActiveItemView = view
        presenter.setActiveItemPosition(position)
    }

    private fun search(searchString: String) {
        // The query is stored in every case, so bindActiveTab can restore it later.
        presenter.setSearchQuery(searchString)
        if (presenter.activeTab.hasRemoteContact) {
            // On remote tabs an empty query stops the remote search instead of starting one.
            if (searchString.isEmpty()) presenter.stopRemoteProcess() else presenter.startRemoteProcess(searchString)
        } else {
            // Local tabs filter in the presenter.
            presenter.initSearch(searchString)
        }
    }

    /** One tab per visible contact source; picking one makes it the presenter's active tab. */
    private fun setupTabs() {
        val tabs = mTabs!!
        // The listener is removed before the tabs are cleared and comes back only after they are
        // re-added, so a rebuild never calls changedFilterTab.
        tabs.clearOnTabSelectedListeners()
        tabs.removeAllTabs()
        val activeTag = presenter.activeTab.tagName
        for (item in presenter.getAllTabs()) {
            if (!item.visibility) continue
            val tab = tabs.newTab().setTag(item.tagName)
            // A zero id means the tab gets no text or no icon.
            if (item.textNameId != 0) tab.setText(item.textNameId)
            if (item.iconTabId != 0) tab.setIcon(item.iconTabId)
            // The active tab is added already selected, so the strip shows the presenter's choice.
            tabs.addTab(tab, item.tagName === activeTag)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                presenter.changedFilterTab(tab.tag as EContactsFilterType)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /** Shows the active tab's list (or its requests) with its search text and sub-filter. */
    @Suppress("UNCHECKED_CAST")
    private fun bindActiveTab() {
        // There is nothing to bind until onCreate has made the adapter.
        val adapter = mAdapter ?: return
        adapter.setPresenceMatcher(presenter.presenceMatcher)
        adapter.setDataProvider(presenter.dataProvider as IContactActionDataProvider<IPersonListItem>?)
        val query = presenter.searchQuery
        // An empty query leaves the search view as it is; a stored query is put back and the view
        // opened.
        if (query.isNotEmpty()) {
            mSearchView!!.setSearchString(query)
            mSearchView!!.open(false)
        }
        updateSubFilter()
        updateListInfo()
    }

    /** The sub-filter shows on tabs that have one; the requests entry only while requests wait. */
    private fun updateSubFilter() {
        val spinner = mSubFilter!!
        // Cleared first, so the adapter and selection changes below don't write back to
        // subFilterType.
        spinner.onItemSelectedListener = null
        val visible = presenter.activeTab.hasSubFilter
        spinner.visibility = if (visible) View.VISIBLE else View.GONE
        // The accept all and decline all buttons follow the presenter, even when the spinner is
        // hidden.
        mRequestsButtons!!.visibility = if (presenter.areRequestsButtonsVisible()) View.VISIBLE else View.GONE
        if (!visible) return
        val labels = arrayListOf(getString(R.string.tContactsSubFilterAll), getString(R.string.tContactsSubFilterOnline))
        if (presenter.isRequestAvailable() || presenter.isRequestSubFilter()) labels.add(getString(R.string.tContactsSubFilterRequests))
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
        // Clamped to the last entry: with two labels, a stored 2 selects 1.
        spinner.setSelection(presenter.subFilterType.coerceAtMost(labels.size - 1), false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // If the spinner reports the position already stored, this check keeps it from
                // setting the same value again.
                if (position != presenter.subFilterType) presenter.subFilterType = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Loading, error or empty text over the list, from the active provider's state. */
    private fun updateListInfo() {
        val info = mListInfo!!
        // Loading wins over empty: a provider that is both shows the loading text.
        val text = when {
            presenter.isDataProviderLoading -> presenter.loadingString
            presenter.isDataProviderEmpty -> presenter.errorDataString
            else -> null
        }
        info.text = text
        info.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun showDetailsScreen(data: Bundle) {
        // Only a BUDDIES item whose sub type is "XMPP" opens the buddy display. Every other item,
        // including buddies of other sub types, opens the contact display.
        val xmppBuddy = data.getSerializable("CONTACT_TYPE") === EContactsFilterType.BUDDIES
                && data.getString("CONTACT_SUB_TYPE") == "XMPP"
        coordinator.flow(data).goTo(if (xmppBuddy) EScreenList.BUDDY_DISPLAY else EScreenList.CONTACT_DISPLAY)
    }

    private fun showUndoFavoriteRemove(removed: FavoriteDataItem) {
        // Undo hands the removed favorite back to the presenter for as long as the snackbar shows.
        Snackbar.make(mRecyclerView!!, R.string.tContactsFavoriteRemoved, Snackbar.LENGTH_LONG)
                .setAction(R.string.tContactsUndo) { presenter.undoFavoriteRemove(removed) }
                .show()
    }

    companion object {
        /**
         * The id that showDialog hands back to createDialog for the favorite number chooser.
         */
        private const val FAVORITE_CALL_OPTIONS_DIALOG = 0xC0001
    }
}
