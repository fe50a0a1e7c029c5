/*
 * Runs a fixed sequence of component setup from BriaGraph on whichever thread invokes it. Some
 * components are started or initialized, while others are only read so they get created now. BI
 * analytics is then initialized with many of those components.
 */
package com.lanvino.common.modules

import android.content.Context
import android.os.Process

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.settings.ESetting
import com.rendator.sdk.android.SipPhoneAndroid

internal class NoncriticalComponentsInitTask(private val context: Context, private val sipPhoneAndroid: SipPhoneAndroid) : () -> Unit {

  @Suppress("LongMethod")
  override fun invoke() {
    // Lowers the calling thread's priority before any work, and never restores it, so everything
    // after this line runs at the lowest priority.
    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
    BriaGraph.networkModule.init()
    BriaGraph.imData // accessed only to create it eagerly
    BriaGraph.androidSoundInfo.dumpHWAudioEffectsSupportedByDeviceToLog()
    // accessed only to create it eagerly
    BriaGraph.proximityManager
    BriaGraph.goodReviewDriver.initialize()
    BIAnalytics.initializeBIEvent(
        context,
        sipPhoneAndroid,
        BriaGraph.settings,
        BriaGraph.accounts,
        BriaGraph.imData as IImData,
        BriaGraph.CHAT_REPO,
        BriaGraph.callLogApi,
        BriaGraph.buddies,
        BriaGraph.contactsApi,
        BriaGraph.xmppBuddies,
        BriaGraph.favoritesApi,
        BriaGraph.ownPresenceManager)
    BriaGraph.cpcCallingSchemesPattern
    BriaGraph.shortcutManager.start()
    BriaGraph.ldapModule
    BriaGraph.genbandContactModule
    // The BroadWorks module is only created when that feature setting is on.
    if (BriaGraph.settings.getBool(ESetting.FeatureBroadWorks)) {
      BriaGraph.broadWorksModule
    }

    BriaGraph.smartWatchDetector.start()
  }
}
