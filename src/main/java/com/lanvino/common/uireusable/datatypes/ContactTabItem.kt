/*
 * Describes one contacts tab: its filter type, display and search options, and the provider that
 * supplies its person items.
 */
package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.util.GlobalConstants

/**
 * Only tagName and dataProvider lack defaults, so every other setting may be omitted;
 * dataProvider, hasRemoteContact, cleanSearchOnClose and hasAlphabetIndexer are fixed after
 * construction, while the rest, including lastSearchString, stay mutable.
 */
class ContactTabItem (var tagName: GlobalConstants.EContactsFilterType,
                      var textNameId: Int = 0,
                      var hasPermissionForCheck: Boolean = false,
                      var hasSubFilter: Boolean = false,
                      var loadingStringId: Int = 0,
                      var hasSearchFromMenu: Boolean = true,
                      var presenceMatcher: IPresenceMatcher? = null,
                      val dataProvider: IContactActionDataProvider<IPersonListItem>,
                      var lastSearchString: String = "",
                      val hasRemoteContact: Boolean = false,
                      val cleanSearchOnClose: Boolean = true,
                      val hasAlphabetIndexer: Boolean = true,
                      var visibility: Boolean = true,
                      var iconTabId: Int = 0,
                      var hasAddNewContact: Boolean = true )
