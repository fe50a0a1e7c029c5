/*
 * Runs directory searches against an LDAP server through the SIP SDK's LDAP client and keeps the
 * latest result list for lookup and display. Once the SIP stack manager is emitted, a client
 * handle is created and an event handler registered. connect() pushes server settings and the
 * attribute map to the client before connecting, and a Connected state event replays the
 * remembered query as a search. Result events replace the shared result list, and every change
 * reaches observers through onDirectoryListUpdated, which also clears isDataLoading.
 */
package com.lanvino.common.controller.contacts.ldap

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Validator
import com.rendator.sdk.SipLdapApi
import com.rendator.sdk.SipPhone
import com.rendator.sdk.handler.SipLdapHandler
import com.rendator.sdk.pb.Ldap

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Registers itself as a network observer so that losing the network empties the results and
 * disconnects the client.
 */
class LdapModule(val mContext: Context, val mNetworkModule: NetworkModule) : INetworkObserver {
    private val TAG = LdapModule::class.java.simpleName

    /**
     * Assigned only in initLdapApi. Until the stack manager observable has emitted, any method
     * that touches it throws UninitializedPropertyAccessException.
     */
    private lateinit var mApi: SipLdapApi

    /**
     * Client handle returned by CreateClient. Every call into mApi passes it so the call applies
     * to this module's client.
     */
    private var mLdapHandle = 0
    /**
     * Reset at the start of each search and incremented by addLdapFilterIfEnabled for each
     * attribute clause added. The search uses it to decide whether the clauses need an OR wrapper.
     */
    private var mTotalFilters = 0
    private var mStackManagerDisposable: Disposable? = null
    private var mCheckServerAvailabilityDisposable: Disposable? = null
    /**
     * Set to true by connect() and set back to false by each fireOnDirectoryListUpdated call, so
     * any notification ends the loading state.
     */
    var isDataLoading = false
    /**
     * Replaced as a whole by result events. getLdapList hands out this same list object, so
     * callers see later changes to it.
     */
    private var mDirectorySearchData: MutableList<LdapContactDataObject> = ArrayList()
    private val m_observableAdapter = SyncObservableDelegate<ILdapModuleObserver>()
    /**
     * Follows the SDK state events, but disconnect() sets it locally. setDirectorySearchString
     * branches on this value.
     */
    private var mCurrentState = Ldap.LdapState.Disconnected
    /**
     * Updated by error events and by local failures. getErrorDataString turns it into a message
     * resource.
     */
    private var mCurrentError = Ldap.LdapErrorType.NoError
    /**
     * Remembered so that onStateChanged can run the search again once the client reaches
     * Connected.
     */
    private var lastSearchedQuery = ""

    /**
     * Called from the init subscription. It binds the API to the stack's phone, creates one client
     * handle, and then starts receiving SDK and network events.
     */
    private fun initLdapApi(sipStackManager: SipStackManager) {
        mApi = SipLdapApi.get(sipStackManager.sipPhone as SipPhone)
        mLdapHandle = mApi.CreateClient()
        mApi.addHandler(mHandlerSipLdapHandler)
        BriaGraph.networkModule.attachWeakObserver(this)
    }

    /**
     * Disposing the pending availability check first stops a late result from calling Connect
     * after this disconnect. The state is set here directly instead of waiting for an event, so
     * the next search call reconnects.
     */
    fun disconnect() {
        mCheckServerAvailabilityDisposable?.dispose()
        mApi.Disconnect(mLdapHandle)
        mCurrentState = Ldap.LdapState.Disconnected
        fireOnDirectoryListUpdated()
    }

    /**
     * Runs the configuration check on the io scheduler. Each of its outcomes ends either in
     * Connect or in an error notification.
     */
    fun connect() {
        isDataLoading = true
        // Cancels any earlier check that is still pending, so only the latest connect attempt
        // acts.
        mCheckServerAvailabilityDisposable?.dispose()
        mCheckServerAvailabilityDisposable = isLdapServerAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        { isAvailable ->
                            Log.d(TAG, "Ldap server available: $isAvailable")
                            // Settings and the data map are applied before Connect, so the
                            // connection uses the current server and attribute mapping.
                            if (isAvailable) {
                                applyDataSettings()
                                mApi.Connect(mLdapHandle)
                            } else {
                                // A missing server counts as a connection error. Observers are
                                // notified so the loading state ends.
                                mCurrentError = Ldap.LdapErrorType.LdapConnectionError
                                fireOnDirectoryListUpdated()
                            }
                        },
                        { e ->
                            Log.w(TAG, "Check LDAP server availability error", e)
                            mCurrentError = Ldap.LdapErrorType.LdapConnectionError
                            fireOnDirectoryListUpdated()
                        }
                )
    }

    /**
     * Checks only that the LdapServer setting is non-empty; it does not contact the server. The
     * Single emits its value immediately.
     */
    private fun isLdapServerAvailable(): Single<Boolean> {
        return if (TextUtils.isEmpty(Settings.get(mContext).getStr(ESetting.LdapServer))) {
            Single.just(false)
        } else Single.just(true)
    }

    /**
     * Disconnects before removing the handler and detaching from network events.
     */
    fun destroy() {
        disconnect()
        mApi.removeHandler(mHandlerSipLdapHandler)
        BriaGraph.networkModule.detachObserver(this)
    }

    /**
     * Empties the results and notifies observers, but leaves the connection and lastSearchedQuery
     * as they are.
     */
    fun clearAllCollections() {
        mDirectorySearchData.clear()
        fireOnDirectoryListUpdated()
    }

    /**
     * Receives SDK callbacks for results, state changes and errors, and routes them into this
     * module's shared fields.
     */
    private val mHandlerSipLdapHandler: SipLdapHandler.SipLdapHandlerAdapter = object : SipLdapHandler.SipLdapHandlerAdapter() {
        override fun onLdapData(sipLdapApi: SipLdapApi?, onLdapDataEvent: Ldap.onLdapDataEvent) {
            Log.i(TAG, "onStateChanged state")
            val list = ArrayList<LdapContactDataObject>()
            // Each entry is built from displayName, an id of -1, first and last name and mobile
            // phone. Optional fields are assigned only when non-empty, so empty values leave the
            // object's own defaults in place.
            for (data in onLdapDataEvent.dataEntry) {
                Log.i(TAG, "============ LDAP DATA  =============== ")
                Log.i(TAG, "onStateChanged: DisplayName = " + data.displayName)
                Log.i(TAG, "onStateChanged: FirstName = " + data.firstName)
                Log.i(TAG, "onStateChanged: LastName = " + data.lastName)
                Log.i(TAG, "onStateChanged: Softphone = " + data.softphone)
                Log.i(TAG, "onStateChanged: JobTitle = " + data.jobTitle)
                Log.i(TAG, "onStateChanged: Department = " + data.department)
                Log.i(TAG, "onStateChanged: City = " + data.city)
                Log.i(TAG, "onStateChanged: WorkPhone = " + data.workPhone)
                Log.i(TAG, "onStateChanged: OfficePhone = " + data.officePhone)
                Log.i(TAG, "onStateChanged: HomePhone = " + data.homePhone)
                Log.i(TAG, "onStateChanged: MobilePhone = " + data.mobilePhone)
                Log.i(TAG, "onStateChanged: Email = " + data.email)
                Log.i(TAG, "onStateChanged: Jabber = " + data.jabber)
                val dataObject = LdapContactDataObject(data.displayName, -1, data.firstName, data.lastName, data.mobilePhone)
                if (data.email.isNotEmpty()) {
                    dataObject.emailAddress = data.email
                }
                if (data.officePhone.isNotEmpty()) {
                    dataObject.officePhoneNumber = data.officePhone
                }
                if (data.workPhone.isNotEmpty()) {
                    dataObject.businessPhoneNumber = data.workPhone
                }
                if (data.homePhone.isNotEmpty()) {
                    dataObject.homePhoneNumber = data.homePhone
                }
                if (data.softphone.isNotEmpty()) {
                    dataObject.softphone = data.softphone
                }
                if (data.department.isNotEmpty()) {
                    dataObject.department = data.department
                }
                if (data.jabber.isNotEmpty()) {
                    dataObject.jabber = data.jabber
                }
                if (data.jobTitle.isNotEmpty()) {
                    dataObject.jobTitle = data.jobTitle
                }
                if (data.city.isNotEmpty()) {
                    dataObject.city = data.city
                }
                list.add(dataObject)
            }
            // The full list is built locally first and then swapped in, followed by one
            // notification.
            mDirectorySearchData.clear()
            mDirectorySearchData.addAll(list)
            fireOnDirectoryListUpdated()
        }

        override fun onStateChanged(sipLdapApi: SipLdapApi?, onStateChangedEvent: Ldap.onStateChangedEvent) {
            Log.i(TAG, "onStateChanged state = " + onStateChangedEvent.ldapState)
            mCurrentState = onStateChangedEvent.ldapState
            // Reaching Connected replays the remembered query. If that query is empty, the search
            // path clears the results instead.
            if (mCurrentState == Ldap.LdapState.Connected) {
                setDirectorySearchString(lastSearchedQuery)
            }
        }

        // Connection and search errors tear down the connection; the next search call then
        // reconnects.
        override fun onError(sipLdapApi: SipLdapApi?, onErrorEvent: Ldap.onErrorEvent) {
            mCurrentError = onErrorEvent.errorType
            if (mCurrentError == Ldap.LdapErrorType.LdapConnectionError ||
                    mCurrentError == Ldap.LdapErrorType.LdapSearchError) {
                disconnect()
            }
            // A no-results error empties the previous results, so stale entries are not shown for
            // the new query.
            if (mCurrentError == Ldap.LdapErrorType.LdapNoResults) {
                mDirectorySearchData.clear()
                fireOnDirectoryListUpdated()
            }
        }
    }

    /**
     * Waits for the stack manager before any API use. A failure in the stream is rethrown as a
     * RuntimeException.
     */
    init {
        mStackManagerDisposable = SipStackManagerInstanceObservable.getObservable()
                .subscribe(
                        { sipStackManager -> initLdapApi(sipStackManager) },
                        { e -> throw RuntimeException(e) })
    }

    /**
     * Maps the error's numeric value to a string resource. Value 3 and any unlisted value,
     * including no error, both give tNoResults.
     */
    fun getErrorDataString(): Int {
        return when (mCurrentError.value) {
            1 -> R.string.tLdapConnectionError
            2 -> R.string.tLdapSearchError
            3 -> R.string.tNoResults
            else -> R.string.tNoResults
        }
    }

    /**
     * Reads every LDAP setting fresh on each call and pushes it to the client. An empty server
     * records a connection error and returns before anything is applied.
     */
    private fun applyDataSettings() {
        //  Ldap Client settings
        val settings = Ldap.LdapClientSettings()
        val server = Settings.get(mContext).getStr(ESetting.LdapServer)
        if (TextUtils.isEmpty(server)) {
            Log.e(TAG, "Bad ldap server setting")
            mCurrentError = Ldap.LdapErrorType.LdapConnectionError
            return
        }

        // Any unrecognised encryption value falls back to None.
        val encryption = when (Settings.get(mContext).getStr(ESetting.LdapEncryption)) {
            "ldaps" -> Ldap.LdapEncryption.Ldaps
            "starttls" -> Ldap.LdapEncryption.Starttls
            "none" -> Ldap.LdapEncryption.None
            else -> Ldap.LdapEncryption.None
        }

        // Any unrecognised certificate strategy falls back to Hard.
        val certStrategy = when (Settings.get(mContext).getStr(ESetting.LdapCertStrategy)) {
            "never" -> Ldap.LdapCertStrategy.Never
            "allow" -> Ldap.LdapCertStrategy.Allow
            "demand" -> Ldap.LdapCertStrategy.Demand
            "hard" -> Ldap.LdapCertStrategy.Hard
            else -> Ldap.LdapCertStrategy.Hard
        }

        // If use SSL security protocol is turned On
        // override the default (ESetting.LdapEncryption) encryption selection
        // by using LDAPS
        val selectedEncryption: Ldap.LdapEncryption = if (encryption == Ldap.LdapEncryption.None && Settings.get(mContext).getBool(
                        ESetting.LdapUseSSL)) {
            // For example, encryption "none" with LdapUseSSL on becomes Ldaps, while "starttls"
            // stays Starttls whatever LdapUseSSL says.
            Ldap.LdapEncryption.Ldaps
        } else {
            encryption
        }

        val serverUrl = if (selectedEncryption == Ldap.LdapEncryption.Ldaps) {
            "ldaps://$server"
        } else {
            "ldap://$server"
        }
        val userName = Settings.get(mContext).getStr(ESetting.LdapUserName)
        val password = Settings.get(mContext).getStr(ESetting.LdapPassword)

        settings.userName = userName
        settings.password = password
        settings.serverUrl = serverUrl
        settings.encryption = selectedEncryption
        settings.certStrategy = certStrategy
        // Fixed value passed as is; the SDK defines its unit.
        settings.connectionTimeout = 15
        mApi.ApplySettings(mLdapHandle, settings)

        // Field map settings
        val dataMap = Ldap.LdapDataMap()

        val displayName = Settings.get(mContext).getStr(ESetting.DisplayName)
        // The data map holds the attribute names from settings, the same names
        // addLdapFilterIfEnabled puts into the filter. Trimming with it <= ' ' strips spaces and
        // control characters from both ends.
        dataMap.displayName = displayName.trim { it <= ' ' }

        val firstName = Settings.get(mContext).getStr(ESetting.FirstName)
        dataMap.firstName = firstName.trim { it <= ' ' }

        val lastName = Settings.get(mContext).getStr(ESetting.LastName)
        dataMap.lastName = lastName.trim { it <= ' ' }

        val mobilePhone = Settings.get(mContext).getStr(ESetting.MobilePhone)
        dataMap.mobilePhone = mobilePhone.trim { it <= ' ' }

        val officePhone = Settings.get(mContext).getStr(ESetting.OfficePhone)
        dataMap.officePhone = officePhone.trim { it <= ' ' }

        val email = Settings.get(mContext).getStr(ESetting.Email)
        dataMap.email = email.trim { it <= ' ' }

        val workPhone = Settings.get(mContext).getStr(ESetting.WorkPhone)
        dataMap.workPhone = workPhone.trim { it <= ' ' }

        val homePhone = Settings.get(mContext).getStr(ESetting.HomePhone)
        dataMap.homePhone = homePhone.trim { it <= ' ' }

        val softphone = Settings.get(mContext).getStr(ESetting.Softphone)
        dataMap.softphone = softphone.trim { it <= ' ' }

        val department = Settings.get(mContext).getStr(ESetting.Department)
        dataMap.department = department.trim { it <= ' ' }

        val jabber = Settings.get(mContext).getStr(ESetting.Jabber)
        dataMap.jabber = jabber.trim { it <= ' ' }

        val jobTitle = Settings.get(mContext).getStr(ESetting.JobTitle)
        dataMap.jobTitle = jobTitle.trim { it <= ' ' }

        val city = Settings.get(mContext).getStr(ESetting.City)
        dataMap.city = city.trim { it <= ' ' }

        mApi.SetDataMap(mLdapHandle, dataMap)
    }

    /**
     * Matches the number against the sanitised forms of five phone fields, so the caller should
     * pass a sanitised number. Among the matches, it returns the first one whose name equals
     * displayName ignoring case, or simply the first match when displayName is null or empty.
     */
    fun getContact(number: String, displayName: String?): LdapContactDataObject? {
        val list = ArrayList<LdapContactDataObject>()
        for (contact in mDirectorySearchData) {
            if (contact.softphone != null && Validator.getSanitizedPhoneNumber(contact.softphone) == number
                    || contact.mobile != null && Validator.getSanitizedPhoneNumber(contact.mobile) == number
                    || contact.homePhoneNumber != null && Validator.getSanitizedPhoneNumber(contact.homePhoneNumber) == number
                    || contact.businessPhoneNumber != null && Validator.getSanitizedPhoneNumber(contact.businessPhoneNumber) == number
                    || contact.officePhoneNumber != null && Validator.getSanitizedPhoneNumber(contact.officePhoneNumber) == number) {
                list.add(contact)
            }
        }
        for (contact in list) {
            // For example, first name "Ana" and last name "" give "Ana". When both are empty the
            // trimmed result is "", so the comparison falls back to nickName.
            var dn: String? = "${contact.firstName} ${contact.lastName}".trim { it <= ' ' }
            if (TextUtils.isEmpty(dn)) {
                dn = contact.nickName
            }
            if (TextUtils.isEmpty(displayName) || displayName.equals(dn, ignoreCase = true)) {
                return contact
            }
        }
        return null
    }

    /**
     * Exact, case-sensitive match on nickName. A null key never matches, because entries with a
     * null nickName are skipped.
     */
    fun getContact(key: String?): LdapContactDataObject? {
        Log.d(TAG, "getContactByKey $key")
        for (contact in mDirectorySearchData) {
            if (contact.nickName != null && contact.nickName == key) {
                return contact
            }
        }
        return null
    }

    /**
     * Writes the position into the contact's id before returning it. For example, with 3 results,
     * position 3 logs an error and returns null.
     */
    fun getDirectoryContactItem(position: Int): LdapContactDataObject? {
        return if (position in 0 until mDirectorySearchData.size) {
            val contact = mDirectorySearchData[position]
            contact.id = position
            contact
        } else {
            Log.e(TAG, "Position [$position] is out of bounds [0, ${mDirectorySearchData.size - 1}")
            null
        }
    }

    /**
     * Returns the live backing list, not a snapshot.
     */
    fun getLdapList(): List<LdapContactDataObject> {
        return mDirectorySearchData
    }

    fun attachWeakObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    fun detachObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    private fun notifyObserver(notification: INotificationAction<ILdapModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * Every path that changes the results or reports an error comes through here, which ends the
     * loading state and tells each attached observer.
     */
    private fun fireOnDirectoryListUpdated() {
        isDataLoading = false
        notifyObserver(INotificationAction { observer -> observer.onDirectoryListUpdated() })
    }

    /**
     * Search entry point, which also drives reconnection. While Connecting, the query is dropped
     * and lastSearchedQuery is not updated. When Disconnected, it connects and saves the query so
     * onStateChanged can run it.
     */
    fun setDirectorySearchString(searchString: String) {
        Log.d(TAG, "setDirectorySearchString $searchString")
        if (mCurrentState == Ldap.LdapState.Connecting) {
            Log.d(TAG, "setDirectorySearchString: Connecting to server...")
            return
        } else if (mCurrentState == Ldap.LdapState.Disconnected) {
            Log.d(TAG, "setDirectorySearchString: reconnect")
            connect()
            lastSearchedQuery = searchString
            return
        }
        // An empty query clears the results locally without calling the server.
        if (searchString.isEmpty()) {
            lastSearchedQuery = ""
            mDirectorySearchData.clear()
            fireOnDirectoryListUpdated()
            return
        }
        lastSearchedQuery = searchString

        val rootDN = Settings.get(mContext).getStr(ESetting.LdapRootDN)
        var searchPattern: String
        val searchBaseDN = Settings.get(mContext).getStr(ESetting.LdapSearchBaseDN)

        // The search base DN setting is used as an extra filter here, with one pair of outer
        // parentheses removed.
        val filter = removeParenthesesIfExists(searchBaseDN)

        val searchScope = Settings.get(mContext).getInt(ESetting.LdapSearchScope)
        Log.d(TAG, "scope setting is $searchScope")
        // Any scope setting outside 0 to 3 throws IllegalArgumentException to the caller after the
        // query has been saved.
        val scope = when (searchScope) {
            0 -> Ldap.LdapSearchScope.Base
            1 -> Ldap.LdapSearchScope.OneLevel
            2 -> Ldap.LdapSearchScope.SubTree
            3 -> Ldap.LdapSearchScope.Children
            else -> throw IllegalArgumentException("LdapSearchScope invalid = $searchScope")
        }

        var searchQuery2 = ""
        var hasSpace = false

        // Only the first space splits the query. "John Smith" gives "Smith* John", which adds a
        // display-name clause for the reversed order. "a b c" gives "b c* a".
        if (searchString.contains(" ")) {
            val firstWord = searchString.substring(0, searchString.indexOf(" "))
            searchQuery2 = searchString.substring(searchString.indexOf(" ") + 1) + "* " + firstWord
            hasSpace = true
        }
        mTotalFilters = 0

        // if display name checkbox is checked
        var search: String = addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName,
                ESetting.DisplayName, searchString)

        if (hasSpace) {
            search += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName,
                    searchQuery2)
        }

        // if first name checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterFirstName, ESetting.FirstName,
                searchString)

        // if last name checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterLastName, ESetting.LastName, searchString)

        // if softphone checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterSoftphone, ESetting.Softphone, searchString)

        // if job title checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterJobTitle, ESetting.JobTitle, searchString)

        // if department checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterDepartment, ESetting.Department, searchString)

        // if city checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterCity, ESetting.City, searchString)

        // if work phone checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterWorkPhone, ESetting.WorkPhone, searchString)

        // if office phone checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterOfficePhone, ESetting.OfficePhone, searchString)

        // if home phone checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterHomePhone, ESetting.HomePhone, searchString)

        // if mobile phone checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterMobilePhone, ESetting.MobilePhone, searchString)

        // if email checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterEmail, ESetting.Email, searchString)

        // if jabber checkbox is checked
        search += addLdapFilterIfEnabled(ESetting.LdapFilterJabber, ESetting.Jabber, searchString)

        // With exactly one enabled attribute the bare clause, such as "(cn=jo*)", is used as is.
        searchPattern = search

        // A filter containing "&" is taken as an AND list that is already open:
        // "&(objectClass=person)(x=y)" becomes "(&(objectClass=person)(x=y)(|...))". A plain
        // "objectClass=person" becomes "(&(objectClass=person)(|...))".
        if (!TextUtils.isEmpty(filter)) {
            if (filter.contains("&")) {
                searchPattern = "($filter(|$search))"
            } else {
                searchPattern = "(&($filter)(|$search))"
            }
        } else if (mTotalFilters > 1) { // total filters set to more than 1, wrap them in an OR
            searchPattern = "(|$search)"
        }

        Log.d(TAG, "searchPattern: $searchPattern")

        // Searches under the root DN setting with the chosen scope. The remaining arguments are
        // passed to the SDK unchanged.
        mApi.Search(mLdapHandle, searchPattern, rootDN, scope, 15, 0, false)
    }

    /**
     * Returns one equality clause for an enabled attribute that has a non-empty name, and counts
     * it in mTotalFilters. For attribute "cn", "jo" gives "(cn=jo*)" and "jo*" also gives
     * "(cn=jo*)".
     */
    private fun addLdapFilterIfEnabled(ldapFilter: ESetting, ldapFilterValue: ESetting, searchString: String): String {
        val wildcard: String
        // The wildcard choice is made on the raw query, so a user-typed '*' anywhere stops the
        // trailing '*' from being added.
        wildcard = if (searchString.contains("*")) { // We have our own wildcard
            ")"
        } else { // We need to add our own wildcard to query
            "*)"
        }

        //as a saftey to buggy settings, we will check to see if the value is an empty string
        //so we don't try and search with (&( + * + ))
        if (Settings.get(mContext).getBool(ldapFilter) && !TextUtils.isEmpty(Settings.get(mContext).getStr(
                        ldapFilterValue))) {
            mTotalFilters += 1
            // Only the query value is escaped; the attribute name from settings is inserted as is.
            return "(" + Settings.get(mContext).getStr(ldapFilterValue) + "=" + escapeLdapFilterValue(searchString) + wildcard
        }
        return ""
    }

    // Escapes filter special characters (RFC 4515) while keeping '*' usable as a wildcard
    private fun escapeLdapFilterValue(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\5c")
                '(' -> sb.append("\\28")
                ')' -> sb.append("\\29")
                '\u0000' -> sb.append("\\00")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun removeParenthesesIfExists(input: String): String {
        var result = input
        // The regex must match the whole string: it has to start with '(' and end with ')' with at
        // least one character between. "(ou=x)" becomes "ou=x", while "()" stays unchanged. Only
        // one outer pair is removed.
        if (Regex("""\(.+\)""").matches(input)) {
            result = input.substring(1, input.length - 1)
        }
        return result
    }

    fun lastSearchedQuery() = lastSearchedQuery

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {}

    /**
     * The results are cleared before disconnect(), so the notification that disconnect() sends
     * already reports an empty list.
     */
    override fun onNetworkDisconnected() {
        mDirectorySearchData.clear()
        disconnect()
    }
}
