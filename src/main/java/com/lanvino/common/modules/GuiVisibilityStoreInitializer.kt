/*
 * Builds a GuiVisibilityStore over the graph's settings and registers no shutdown hook for it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.branding.GuiVisibilityStore

internal object GuiVisibilityStoreInitializer : () -> GuiVisibilityStore {
    override fun invoke(): GuiVisibilityStore {
        return GuiVisibilityStore(BriaGraph.settings)
    }
}
