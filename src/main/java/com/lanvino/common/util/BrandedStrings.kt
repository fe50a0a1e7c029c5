/*
 * Exposes the resource id of the cell data warning string as a property, fixed when the object is
 * built.
 */
package com.lanvino.common.util

import android.content.Context
import android.support.annotation.StringRes
import com.lanvino.common.R

/**
 * The string resources whose text the brand decides.
 */
class BrandedStrings(context: Context) {

    @StringRes
    val cellDataConnectionIsNotEnabled: Int = R.string.tCellDataConnectionIsNotEnabled
}
