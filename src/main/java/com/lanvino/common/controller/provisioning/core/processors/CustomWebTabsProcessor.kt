/*
 * Parses the first gui_custom_view_list element into one CustomWebTab per gui_custom_view element
 * and stores the list in settings. Each view holds data children that act as name/value pairs, and
 * title, icon, url and index are looked up from them. If the section is absent, settings are left
 * unchanged.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.Log
import org.w3c.dom.Element

/**
 * Processor that reads the custom web tabs from the gui_custom_view_list section
 */
class CustomWebTabsProcessor : IProvisioningXmlProcessor
{
    override fun process(request: ProvisioningRequest)
    {
        val customWebTabsList = request.responseDoc.getElementsByTagName("gui_custom_view_list")
        // item(0) returns null on an empty node list, and the safe cast also turns a non-element
        // node into null.
        val customWebTabsElement = customWebTabsList.item(0) as? Element
        if (customWebTabsElement == null)
        {
            Log.d(TAG, "Element gui_custom_view_list not found.")
            return
        }

        val result = customWebTabsElement.getElementsByTagName("gui_custom_view")
            .asIterable()
            .map {
                it as? Element
            }
            .filterNotNull()
            .map(::mapGuiCustomViewElementToObject)
            .toList()

        Log.d(TAG, "process() - found ${result.size} items")

        request.settings.set(ESetting.CustomWebTabs, result)
    }

    private fun mapGuiCustomViewElementToObject(e: Element): CustomWebTab
    {
        val dataChunks = e.getElementsByTagName("data").asIterable()
        fun lookup(id: String): String?
        {
            val node =  dataChunks.firstOrNull {
                // A data node without a name attribute yields a null receiver, which never equals
                // the id. The name match ignores case, and if names repeat, the first match is
                // used.
                it.attributes.getNamedItem("name")?.textContent.equals(id, ignoreCase = true)
            }
            return node?.attributes?.getNamedItem("value")?.textContent
        }

        return CustomWebTab().apply {
            this.title = lookup("title")
            this.icon = lookup("icon")
            this.url = lookup("url")
            // A missing or non-numeric index falls back to 0, so "2a" becomes 0.
            this.index = lookup("index")?.toIntOrNull() ?: 0
        }
    }

    companion object
    {
        private const val TAG = "CustomWebTabsProcessor"
    }
}
