/*
 * Wraps the graph's accounts in a new MediaEncryption on each invocation.
 */
package com.lanvino.common.modules

import com.lanvino.common.sdkwrapper.MediaEncryption

object MediaEncryptionFactory : () -> MediaEncryption {
    override fun invoke(): MediaEncryption = MediaEncryption(BriaGraph.accounts)
}
