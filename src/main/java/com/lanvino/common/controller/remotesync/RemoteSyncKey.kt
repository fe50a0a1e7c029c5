/*
 * Identifies a sync target and compares equal by both account type and server.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.settings.branding.EAccountType

data class RemoteSyncKey(val accountType: EAccountType, val server: String)
