package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver

/**
 * Compile-time developer switches; the const flags are false, so code guarded by them is never
 * taken.
 */
object DevFlags {
  //Whether to enable Rx debugging.
  @JvmField
  val enableRxDebugging = false

  /**
   * Re-runs [setUp] when the settings owner changes.
   */
  private val settingsOwnerObserver = object : ISettingsOwnerObserver {
    override fun onOwnerChanged() {
      setUp()
    }
  }

  const val profiling = false
  const val debuggingXmppPush = false
  const val debuggingImport = false
  const val developingDialPlan = false
  const val developingCloudCall = false
  val developingCustomWebTabs = false

  /**
   * Has no body, so calls from the owner observer have no effect.
   */
  @JvmStatic
  fun setUp() {
  }
}
