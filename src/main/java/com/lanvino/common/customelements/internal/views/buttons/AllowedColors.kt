/*
 * The order of this list is the contract: index 0 is ColorWhite and index 8 is ColorHangup.
 * Inserting or reordering entries changes the colour of every icon that names an index.
 */
package com.lanvino.common.customelements.internal.views.buttons

import com.lanvino.common.controller.settings.ESetting

/**
 * Colour settings a layout may name for a TwoStateImageView icon, by index (the values of the
 * icon_color_name_idle and icon_color_name_active attributes).
 */
internal object AllowedColors {

    @JvmField
    val SETTINGS: List<ESetting> = listOf(
        ESetting.ColorWhite,
        ESetting.ColorBlack,
        ESetting.ColorLtGray,
        ESetting.ColorSelection,
        ESetting.ColorBrandDefault,
        ESetting.ColorBrandTint,
        ESetting.ColorCallText,
        ESetting.ColorPhoneText,
        ESetting.ColorHangup
    )
}
