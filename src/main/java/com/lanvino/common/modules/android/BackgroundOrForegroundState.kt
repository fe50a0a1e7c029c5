/*
 * The two visibility states published through BackgroundOrForegroundObservable.
 */
package com.lanvino.common.modules.android

/**
 * Whether the user sees the app.
 */
enum class BackgroundOrForegroundState {
    Background,
    Foreground
}
