/*
 * Maps the icon names a quick-start entry may give to drawable resource ids through a fixed lookup
 * table.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.voip.R

/**
 * The icons a branded quick-start entry may name, by the names the branding uses.
 */
object QuickStartCustomItemIconMap {

    /**
     * Keys match exactly and case-sensitively: "meet" gives ic_meet, while "Meet" gives null.
     */
    private val icons = mapOf(
            "startconf" to R.drawable.quickmenu_startconf,
            "conference_schedule" to R.drawable.quickmenu_conference_schedule,
            "copylink" to R.drawable.qickmenu_copylink,
            "voice_mail" to R.drawable.btn_dialpad_voice_mail,
            "callgrabber" to R.drawable.icon_callgrabber,
            "pushcell" to R.drawable.icon_pushcell,
            "callvoip" to R.drawable.icon_callvoip,
            "meet" to R.drawable.ic_meet
    )

    /** The drawable id for the name, or null for a name with no icon. */
    fun mapStringToId(name: String?): Int? = icons[name]
}
