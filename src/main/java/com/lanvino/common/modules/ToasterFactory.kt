/*
 * Creates the Toaster from the application, with no shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.Toaster

internal object ToasterFactory: BriaFactory<Toaster>({
    Toaster(
            BriaGraph.application
    )
})
