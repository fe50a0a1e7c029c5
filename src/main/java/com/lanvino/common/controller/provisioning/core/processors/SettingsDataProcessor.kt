/*
 * Shared logic for the one-section processors. Each subclass only names its section tag, and this
 * class copies every data name/value pair of that section into the settings.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

/**
 * Base of the processors whose section is a list of settings:
 * `<section><data name="SettingName" value="..."/></section>`. Each value is stored in the
 * setting of that name; names that are no setting are skipped. A missing section changes nothing.
 */
abstract class SettingsDataProcessor(private val section: String) : IProvisioningXmlProcessor
{
    override fun process(request: ProvisioningRequest)
    {
        // Only the first element with the section tag is read; data elements at any depth below it
        // count.
        val sectionElement = request.responseDoc.getElementsByTagName(section).item(0) as? Element
        if (sectionElement == null)
        {
            Log.d(TAG, "process() - $section not found")
            return
        }

        sectionElement.getElementsByTagName("data").asIterable().forEach {
            val data = it as Element
            val name = data.getAttribute("name")
            // Scanned by name rather than with valueOf, so an unknown name gives null instead of
            // an exception.
            val setting = ESetting.values().firstOrNull { s -> s.name == name }
            if (setting == null)
                Log.w(TAG, "process() - $section: unknown setting $name")
            else
                request.settings.set(setting, data.getAttribute("value"))
        }
    }

    companion object
    {
        private const val TAG = "SettingsDataProcessor"
    }
}
