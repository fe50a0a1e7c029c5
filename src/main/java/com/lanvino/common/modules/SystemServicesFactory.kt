/*
 * Wraps the application in a new SystemServices instance, with no shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.SystemServices

internal object SystemServicesFactory: BriaFactory<SystemServices>({
    SystemServices(
            BriaGraph.application
    )
})
