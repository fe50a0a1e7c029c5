/*
 * Wraps the graph's settings in a new RxSettings instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.rx.RxSettings

internal object RxSettingsFactory: BriaFactory<RxSettings>({
    RxSettings(BriaGraph.settings)
})
