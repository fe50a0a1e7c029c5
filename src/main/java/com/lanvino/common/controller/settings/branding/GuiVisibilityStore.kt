/*
 * Reads the GuiVisibilities setting as a map from GUI element to visibility, either whole or for a
 * single element, and keeps no copy of its own, so every access asks the settings reader again.
 */
package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.gui.EGuiElement

class GuiVisibilityStore(private val settings: ISettingsReader<ESetting>) {

    /**
     * Returns null when the map has no entry for the element.
     */
    fun getGuiVisibility(guiElement: EGuiElement): EGuiVisibility? {
        return settings.getMap(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java)[guiElement]
    }

    val guiVisibilities: Map<EGuiElement, EGuiVisibility>
        get() = settings.getMap(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java)
}
