/*
 * Coordinates the setup wizard's page sequence and reacts to subscription changes while it is
 * subscribed. onCreate stores WizardManager's list of page codes, and getWizardList maps either
 * that snapshot or a fresh list into wizard screen enums in the same order. Between onSubscribe
 * and onUnsubscribe a coordinated-event listener is registered; when the subscription state
 * changes while subscription licensing is on and the app is unlicensed, it fires RESTART_ACTIVITY.
 * It also hands off application shutdown and what's-new completion.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.os.Bundle
import android.support.annotation.MainThread

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

import java.util.LinkedList

class WizardCoordinatorPresenter : AbstractPresenter() {

    /**
     * Page codes captured in onCreate, so a restore rebuilds the same sequence even if the wizard
     * state has changed since.
     */
    private var mInitListVisibilities: List<Int>? = null

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    private val billingCtrl: BillingCtrl
        get() = BriaGraph.billingCtrl

    private val licenseController: LicenseController
        get() = BriaGraph.licenseController

    @MainThread
    override fun onCreate() {
        super.onCreate()
        mInitListVisibilities = WizardManager.get(context, settings)
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Registered here and removed in onUnsubscribe, so events only arrive while a view is
        // subscribed.
        BriaGraph.coordinatedEventAggregatorListenerSide.setCoordinatedEventListener(mCoordinatedEventListener)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        BriaGraph.coordinatedEventAggregatorListenerSide.removeCoordinatedEventListener(mCoordinatedEventListener)
    }

    fun getWizardList(restore: Boolean): Array<EWizardScreenList> {
        // With restore true, this throws if onCreate has not run yet. Any code that findPageEnum
        // cannot map also throws, through the !! on its result.
        val wizardList = (if (restore) mInitListVisibilities else WizardManager.get(context, settings))!!
        val orderedList = LinkedList<EWizardScreenList>()
        for (page in wizardList) {
            orderedList.add(findPageEnum(page)!!)
        }
        return orderedList.toTypedArray()
    }

    /**
     * Translates WizardManager page codes into screen enums one by one; unknown codes return null.
     */
    private fun findPageEnum(page: Int): EWizardScreenList? {
        if (page == WizardManager.WIZARD_EULA) {
            return EWizardScreenList.EULA
        } else if (page == WizardManager.SUBSCRIPTION_PHONE_STATE) {
            return EWizardScreenList.SUBSCRIPTION_PHONE_STATE
        } else if (page == WizardManager.WIZARD_PHONE_STATE) {
            return EWizardScreenList.PHONE_STATE
        } else if (page == WizardManager.WIZARD_LOCATION_SERVICES) {
            return EWizardScreenList.LOCATION_SERVICES
        } else if (page == WizardManager.WIZARD_DOZE) {
            return EWizardScreenList.DOZE_MODE
        } else if (page == WizardManager.WIZARD_CALL_HEAD) {
            return EWizardScreenList.CALL_HEAD
        } else if (page == WizardManager.WIZARD_MICROPHONE_PERMISSION) {
            return EWizardScreenList.MICROPHONE_PERMISSION
        } else if (page == WizardManager.WHATS_NEW) {
            return EWizardScreenList.WHATS_NEW
        } else if (page == WizardManager.IMPORT) {
            return EWizardScreenList.IMPORT
        } else if (page == WizardManager.WIZARD_SUBSCRIPTION_INTRO) {
            return EWizardScreenList.SUBSCRIPTION_INTRO
        } else if (page == WizardManager.WIZARD_SUBSCRIPTION) {
            return EWizardScreenList.SUBSCRIPTION
        } else if (page == WizardManager.WIZARD_DATA_COLLECTION) {
            return EWizardScreenList.DATA_COLLECTION
        }
        return null
    }

    fun killApplication() {
        // Posting defers die() until after the current call returns, rather than running it inside
        // the caller.
        post { (context.applicationContext as BriaApplication).die() }
    }

    fun storeWhatsNewComplete() {
        WizardManager.setWhatsNewComplete(context, settings)
    }

    /**
     * Logs every event it receives but reacts only to the subscription-state change; all other
     * types fall through with no action.
     */
    private val mCoordinatedEventListener = object : CoordinatedEventListener {
        override fun onCoordinatedEvent(type: CoordinatedEventType?, data: Bundle?) {
            Log.d(TAG, "Received event $type. Data: $data")

            when (type) {
                CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED -> if (billingCtrl.isSubscriptionLicensingEnabled() && !licenseController.isLicensed()) {
                    firePresenterEvent(Events.RESTART_ACTIVITY)
                }
                else -> {}
            }
        }
    }

    /**
     * Event types the activity listens for; only RESTART_ACTIVITY is fired within this presenter.
     */
    enum class Events : IPresenterEventTypeEnum {
        CLOSE_ACTIVITY,
        RESTART_ACTIVITY
    }

    companion object {

        private val TAG = WizardCoordinatorPresenter::class.java.simpleName
    }

}
