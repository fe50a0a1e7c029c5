/*
 * Decides whether a single touch should place a call, using global settings and the primary
 * account's settings. The result is true only when the single-touch setting is on and SMS,
 * custom-prefix calling and video all count as off. With no primary account it is false.
 */
package com.lanvino.common.util.phone

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.video.IVideoCtrlEvents

class SingleTouchToCallHelper(
        private val settings: ISettingsReader<ESetting>,
        private val accountsCtrl: IAccounts,
        private val videoCtrl: IVideoCtrlEvents
) {
    fun shouldCallOnSingleTouch() =
            accountsCtrl.primaryAccount?.let { primaryAccount ->

                val singleTouchSetting = settings.getBool(ESetting.SingleTouchtoCall)
                val smsOn = primaryAccount.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)
                val customPrefixOn = settings.getBool(ESetting.FeatureCustomPrefixCalling) &&
                        settings.getBool(ESetting.CustomPrefixCallingEnabled)
                // Video counts as on only when it is enabled for the account and the account is
                // not set to always offer video.
                val videoOn = videoCtrl.isVideoEnabled(primaryAccount) &&
                        !primaryAccount.getBool(EAccountSetting.AlwaysOfferVideo)

                singleTouchSetting && !smsOn && !customPrefixOn && !videoOn
            } ?: false
}
