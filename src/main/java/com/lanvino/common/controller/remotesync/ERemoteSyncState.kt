/*
 * None has ordinal 0, so Disconnected through Failed hold ordinals 1 to 4, not the SDK's 0 to 3.
 */
package com.lanvino.common.controller.remotesync

/**
 * State of a remote sync connection; Disconnected, Connecting, Connected and Failed follow the
 * SDK's connection states 0..3, None is the state before any connection was made.
 */
enum class ERemoteSyncState {
    None,
    Disconnected,
    Connecting,
    Connected,
    Failed
}
