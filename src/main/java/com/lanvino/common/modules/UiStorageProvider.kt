/*
 * Creates a new UiStorage on each call and registers clearing it for BriaGraph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.UiStorage

internal object UiStorageProvider : () -> UiStorage {
  override fun invoke(): UiStorage = BriaGraph.registerForShutdown(UiStorage()) { it.clear() }
}
