/*
 * Builds the shortcut manager from the application, call log API, settings, rxSettings and the
 * locale change stream, then registers destroy as its shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.ui.LocaleChangeNotifier
import com.lanvino.common.uiframework.helpers.BriaShortcutManager

internal object ShortcutManagerFactory: BriaFactory<BriaShortcutManager>({
    BriaGraph.registerForShutdown(
            BriaShortcutManager(
                    BriaGraph.application,
                    BriaGraph.callLogApi,
                    BriaGraph.settings,
                    BriaGraph.rxSettings,
                    LocaleChangeNotifier.rxObservable
            )
    ) { it.destroy() }
})
