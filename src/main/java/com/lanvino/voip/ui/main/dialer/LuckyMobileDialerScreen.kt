/*
 * Dialer screen that holds back the dialer while the account registers over WiFi only and no WiFi
 * is available. In that state it shows a check-your-WiFi status and skips building the recycler.
 * It shows a warning dialog at start, on a registration crossing, and in place of handling clicks
 * on Int-tagged views.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

// Lucky mobile feature
@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
class LuckyMobileDialerScreen : DialerScreen<LuckyMobileDialerPresenter>() {

    override fun getPresenterClass() = LuckyMobileDialerPresenter::class.java

    public override fun onPresenterEvent(event: PresenterEvent) {
        val events = event.type as DialerPresenter.Events
        when (events) {
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> {
                updateAccountInfo()
                // Lucky mobile feature
                if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                    mAccountStatus!!.text = getString(R.string.tCheckYourWiFi)

                    // This check also stores the new state, so the warning appears once per
                    // crossing rather than on every refresh.
                    if (presenter.isAccountStatusSignificantChanged()) {
                        checkWiFiWarning()
                    }
                }
            }
            else -> {}
        }

        // The base handler still runs for every event, after the WiFi handling.
        super.onPresenterEvent(event)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // This runs on every start, so the warning reappears each time the screen starts without
        // WiFi.
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            mAccountStatus!!.text = getString(R.string.tCheckYourWiFi)
            checkWiFiWarning()
        }
    }

    override fun initializeRecycler() {
        // don't show recycler if not connected to WiFi
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            return
        }
        super.initializeRecycler()
    }

    override fun createDialog(dialogKey: Int, savedInstanceState: Bundle?): Dialog? {

        // Any other key falls through to the base dialog factory; the OK button only dismisses.
        if (dialogKey == DIALOG_WIFI_WARNING) {
            val builder = AlertDialog.Builder(activity)

            builder.setTitle(getString(R.string.tNotConnectedToWiFi))
                    .setMessage(LocalString.getBrandedString(activity, getString(R.string.tWiFiWarning)))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tOk) { di, _ -> di.dismiss() }

            return builder.create()
        }

        return super.createDialog(dialogKey, savedInstanceState)
    }

    override fun onClick(view: View) {
        // Only views tagged with an Int are intercepted; all other clicks always reach the base
        // handler.
        if (view.tag is Int) {
            // don't dial a number if not connected to WiFi
            if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                showDialog(DIALOG_WIFI_WARNING)
                return
            }
        }

        super.onClick(view)
    }

    companion object {
        private var DIALOG_WIFI_WARNING = 13631492
    }
}
