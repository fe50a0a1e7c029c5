/*
 * Holds the BroadWorks enterprise directory contacts and decides whether the BroadWorks feature is
 * active. When the feature flag is set, the first emission from the controller observable, handled
 * on the main thread, sets the billing and service-management controllers and registers for
 * account state; until that emission, any code that reads those lateinit fields throws. When the
 * BroadWorks SIP account registers, XSI credentials are copied into the account and a reload of
 * all BroadWorks data is requested. reloadContactData fetches the directory page by page on a
 * background thread, sorts the result, replaces mAllData and notifies the weakly held observers.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Collections

class BroadworksModule(val settings: Settings,
                       val context: Context,
                       private val accounts: IAccounts,
                       observableController: Observable<Any>) : IAccountsStateObserver, IObservable<IBroadworksObserver> {

    private val TAG = "BroadworksModule"

    private val m_observableAdapter = SyncObservableDelegate<IBroadworksObserver>()

    private lateinit var mBillingCtrl: IBillingCtrlActions
    /**
     * Volatile, so a list published by the reload thread is seen by readers on other threads.
     */
    @Volatile private var mAllData = ArrayList<BWContactDataObject>()
    private lateinit var mBWServiceMgtCtrl: BWServiceMgtController
    /**
     * Non-null while a reload runs; reloadContactData uses it to refuse a second concurrent
     * reload.
     */
    private var mRunningReloadContactDataThread: Thread? = null

    private var mControllersDisposable: Disposable? = null

    private val mAccountsCtrl: IAccounts
        get() = accounts

    init {
        // With the flag off there is no subscription, so the controllers stay unset and no
        // account-state callbacks arrive.
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            mControllersDisposable = observableController
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mBillingCtrl = BriaGraph.billingCtrl as IBillingCtrlActions
                        mBWServiceMgtCtrl = BriaGraph.bwServiceMgtController
                        mAccountsCtrl.attachStateObserver(this)
                    }, { e -> Log.e(TAG, "Failed to load controllers", e) })

        }

    }

    fun isBroadworksFullEnabled(): Boolean {
        if (settings.getBool(ESetting.FeatureBroadWorks)
                && settings.getBool(ESetting.BroadWorksEnabled)) {
            // Conditions are checked in order, so the billing controller is consulted only when
            // the licence is neither free nor trial and auto-buy is off.
            if (LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eFree
                    || LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial
                    || settings.getBool(ESetting.FeatureAutoBuyBW)
                    || mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature)) {
                return true
            }
        }
        return false
    }

    @Throws(BroadWorksException::class)
    fun getBroadWorksAccount(): Account? {
        var bwAccount: Account? = null
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            bwAccount = mAccountsCtrl.getAccountByNickname(settings.getStr(ESetting.BroadWorksAccountId))
            if (bwAccount == null) {
                bwAccount = mAccountsCtrl.getPrimaryAccount()
                if (bwAccount == null) {
                    throw BroadWorksException("No BroadWorks and no primary account defined.")
                }
                settings.set(ESetting.BroadWorksAccountId, bwAccount.getNickname())
            }
        }
        return bwAccount
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Only a SIP account reaching Registered with the feature on gets past this check.
        if (account.getType() == EAccountType.Sip
                && state == ERegistrationState.Registered
                && settings.getBool(ESetting.FeatureBroadWorks)) {
            try {
                // The non-null assertion holds because getBroadWorksAccount returns null only when
                // the feature flag is off, which the condition above already excludes.
                val bwAccount = getBroadWorksAccount()!!
                if (account.getId() == bwAccount.getId()) {
                    var xsiuser = settings.getStr(ESetting.BroadWorksXsiUsername)
                    var xsipass = settings.getStr(ESetting.BroadWorksXsiPassword)
                    // Each empty XSI value falls back on its own to the matching provisioning
                    // value, so a set username can be paired with the provisioning password.
                    if (TextUtils.isEmpty(xsiuser)) {
                        xsiuser = settings.getStr(ESetting.ProvisioningUsername)
                    }
                    if (TextUtils.isEmpty(xsipass)) {
                        xsipass = settings.getStr(ESetting.ProvisioningPassword)
                    }
                    // Only null is rejected here; empty strings still get written to the account.
                    if (xsiuser != null && xsipass != null) {
                        val config = bwAccount.getData()
                        val trans = config.getTransaction()
                        trans.set(EAccountSetting.BwUserName, xsiuser)
                        trans.set(EAccountSetting.BwPassword, xsipass)
                        mAccountsCtrl.updateAccount(bwAccount, trans)
                        mBWServiceMgtCtrl.reloadAllBroadWorksData()
                    }
                }
            } catch (e: BroadWorksException) {
                Log.i(TAG, e.message)
            }

        }
    }

    fun getFullData(): ArrayList<BWContactDataObject> {
        return mAllData
    }

    /**
     * A position outside 0 until the list size throws an index exception.
     */
    fun getBWContactItem(position: Int): BWContactDataObject {
        return mAllData[position]
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        //nothing
    }

    fun reloadContactData() {

        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            // A call made during a running reload is dropped, not queued.
            if (mRunningReloadContactDataThread != null) {
                Log.d(TAG, "reloadContactData: in progress, return")
                return
            }
            try {
                // If no account can be found, the exception goes to the outer catch and no thread
                // is started.
                val broadWorksAccount = getBroadWorksAccount()!!

                mRunningReloadContactDataThread = Thread(Runnable {
                    val result = ArrayList<BWContactDataObject>()
                    // Start indexes are 1-based. The seed of 10 only lets the loop run once; after
                    // the first page, totalRecords is the server's total.
                    var startIndex = 1
                    var totalRecords = 10
                    while (startIndex <= totalRecords) {
                        try {

                            Log.d(TAG, "reloadContactData: start load page i=$startIndex")
                            val enterpriseData = BroadWorksConnectionManager.loadEnterprise(
                                    broadWorksAccount.getStr(EAccountSetting.BwUserName), broadWorksAccount.getStr(EAccountSetting.Domain),
                                    broadWorksAccount.getStr(EAccountSetting.BwPassword), Settings.get(context).getStr(ESetting.BroadWorksXsiServer),
                                    startIndex, 100
                            )
                            Log.d(TAG, "reloadContactData: page i=" + enterpriseData.getStartIndex()
                                    + ", n=" + enterpriseData.getNumberOfRecords()
                                    + " of " + enterpriseData.getTotalAvailableRecords()
                                    + " records was successfully loaded")
                            //next call
                            startIndex = enterpriseData.getStartIndex() + enterpriseData.getNumberOfRecords()
                            totalRecords = enterpriseData.getTotalAvailableRecords()
                            result.addAll(BroadWorksObjectConversion.toDataObjects(enterpriseData))

                        } catch (e: BroadWorksException) {
                            e.printStackTrace()
                            // A failed page ends paging, but the pages already loaded are still
                            // sorted and published below.
                            break
                        }

                     }
                    // Sorted by the natural ordering of BWContactDataObject.
                    Collections.sort(result)
                    // The new list replaces the old one, which is never changed again, so readers
                    // of getFullData keep a whole list while a reload runs.
                    mAllData = result
                    Log.d(TAG, "reloadContactData: complete")
                    // Observers are called on this background thread, not on the main thread.
                    fireOnBWContactListUpdated()
                    // The guard is cleared only after observers return, so a reload requested from
                    // inside an observer callback is dropped.
                    mRunningReloadContactDataThread = null
                }, "ReloadContactDataThread")
                mRunningReloadContactDataThread?.start()
            } catch (e: BroadWorksException) {
                Log.w(TAG, e.message)
            }

        }
    }

    private fun fireOnBWContactListUpdated() {
        notifyObserver(INotificationAction { observer -> observer.onBWContactListUpdated() })
    }

    private fun notifyObserver(notificationAction: INotificationAction<IBroadworksObserver>) {
        m_observableAdapter.notifyObservers(notificationAction)
    }

    override fun attachWeakObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.detachObserver(observer)
    }

}
