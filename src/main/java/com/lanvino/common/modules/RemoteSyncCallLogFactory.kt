/*
 * Builds the call log remote sync module from the application, accounts, call log API and
 * settings, then registers it with a shutdown callback that calls destroyInstance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule

internal object RemoteSyncCallLogFactory: BriaFactory<RemoteSyncCallLogModule>({
    BriaGraph.registerForShutdown(
            RemoteSyncCallLogModule(
                    BriaGraph.application,
                    BriaGraph.accounts,
                    BriaGraph.callLogApi,
                    BriaGraph.settings
            )
    ) { it.destroyInstance() }
})
