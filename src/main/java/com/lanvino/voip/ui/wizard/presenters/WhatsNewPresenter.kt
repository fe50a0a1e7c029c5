/*
 * Supplies the data behind the what's-new wizard page. It builds page entries from three
 * index-aligned resource arrays of images, titles and descriptions, derives a contrast colour from
 * the nav bar colour setting, and records that the page has been completed. The skip-button
 * decision rebuilds the same list and counts its pages.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.text.TextUtils

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

import java.util.ArrayList

class WhatsNewPresenter : AbstractPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    val data: List<WhatsNewInfo>
        get() {
            val whatsNewInfoList = ArrayList<WhatsNewInfo>()
            // The typed array holds a resource and is recycled once the loop has read from it.
            val whats_new_images = resources.obtainTypedArray(R.array.whats_new_drawables)
            val whats_new_titles = context.resources.getStringArray(R.array.whats_new_title_array)
            val whatsNewDescriptions = context.resources.getStringArray(R.array.whats_new_description_array)
            // The descriptions array sets the count, so the titles array must be at least as long.
            // An empty description drops that index entirely, and a missing image resolves to 0.
            for (i in whatsNewDescriptions.indices) {
                val description = whatsNewDescriptions[i]
                if (!TextUtils.isEmpty(description)) {
                    whatsNewInfoList.add(WhatsNewInfo(
                            whats_new_images.getResourceId(i, 0),
                            LocalString.getBrandedString(context, whats_new_titles[i]),
                            LocalString.getBrandedString(context, description),
                            false))
                }
            }
            whats_new_images.recycle()
            return whatsNewInfoList
        }


    val navBarContrastColor: Int
        get() {
            // The colour setting is decoded from its stored string before the contrast colour is
            // computed from it.
            return Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(ESetting.ColorNavBar)))
        }

    fun storeWhatsNewSetting() {
        WizardManager.setWhatsNewComplete(context, settings)
    }

    fun shouldShowSkipButton(): Boolean {
        // Reloads all resources on each call; the button shows for two or more pages, e.g. 2 > 1
        // is true.
        return data.size > SINGLE_PAGE
    }

    companion object {

        private val SINGLE_PAGE = 1
    }
}
