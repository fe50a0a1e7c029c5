/*
 * Builds a map from GUI element to visibility out of the gui_view entries and stores it in the
 * GuiVisibilities setting.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element
import java.util.EnumMap

/**
 * Provisioning XML processor, used for handling the gui_view_list section:
 * `<gui_view name="EGuiElement" visibility="EGuiVisibility"/>`.
 */
class GuiViewListProcessor : IProvisioningXmlProcessor
{
    override fun process(request: ProvisioningRequest)
    {
        val listElement = request.responseDoc.getElementsByTagName("gui_view_list").item(0) as? Element
        if (listElement == null)
        {
            Log.d(TAG, "process() - gui_view_list not found")
            return
        }

        // Keyed by enum, so each element appears at most once.
        val visibilities = EnumMap<EGuiElement, EGuiVisibility>(EGuiElement::class.java)
        listElement.getElementsByTagName("gui_view").asIterable().forEach {
            val view = it as Element
            // Names are matched exactly and case-sensitively. A missing attribute reads as an
            // empty string and matches nothing.
            val element = EGuiElement.values().firstOrNull { e -> e.name == view.getAttribute("name") }
            val visibility = EGuiVisibility.values().firstOrNull { v -> v.name == view.getAttribute("visibility") }
            // Entries with an unknown element or visibility are dropped silently. A repeated
            // element keeps its last visibility, and an empty list stores an empty map.
            if (element != null && visibility != null)
                visibilities[element] = visibility
        }

        // The provisioned list replaces the stored one.
        request.settings.set(ESetting.GuiVisibilities, visibilities)
    }

    companion object
    {
        private const val TAG = "GuiViewListProcessor"
    }
}
