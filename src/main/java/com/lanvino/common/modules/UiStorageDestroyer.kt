/*
 * A function object that destroys whatever UiStorage it is given, usable wherever a (UiStorage) ->
 * Unit is expected.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.UiStorage

internal object UiStorageDestroyer: (UiStorage) -> Unit {
    override fun invoke(uiStorage: UiStorage) {
        uiStorage.destroy()
    }
}
