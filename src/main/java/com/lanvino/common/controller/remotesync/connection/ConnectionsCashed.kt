/*
 * Data holder around one RemoteSync, with data-class equality and copy.
 */
package com.lanvino.common.controller.remotesync.connection

data class ConnectionsCashed (
    val remoteSync: RemoteSync
)
