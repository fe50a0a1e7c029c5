/*
 * Builds the messaging remote sync module from the application, accounts and IM data, then
 * registers destroyInstance as its shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.RsImData
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule

internal object RemoteSyncMessagesFactory: BriaFactory<RemoteSyncMessagesModule>({
    BriaGraph.registerForShutdown(
            RemoteSyncMessagesModule(
                    BriaGraph.application,
                    BriaGraph.accounts,
                    BriaGraph.imData as RsImData
            )
    ) { it.destroyInstance() }
})
