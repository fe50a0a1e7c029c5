/*
 * Names the two remote sync kinds, MESSAGE and CALL_LOG.
 */
package com.lanvino.common.controller.remotesync

enum class ERemoteSyncType {
    MESSAGE,
    CALL_LOG
}
