/*
 * Supplies a ScreenRecorderUI built from the application, permission checker and system services,
 * with no shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.ScreenRecorderUI

internal object ScreenRecorderUIFactory: BriaFactory<ScreenRecorderUI>({
    ScreenRecorderUI(
            BriaGraph.application,
            BriaGraph.permissionChecker,
            BriaGraph.systemServices
    )
})
