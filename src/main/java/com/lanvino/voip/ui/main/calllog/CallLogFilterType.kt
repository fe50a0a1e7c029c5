/*
 * Each constant carries the string resource id of its tab title in nameResId; no other data is
 * attached.
 */
package com.lanvino.voip.ui.main.calllog

import android.support.annotation.StringRes
import com.lanvino.voip.R

/**
 * The tabs of the call log: every call, the missed (and blocked) ones, or the conferences.
 */
enum class CallLogFilterType(@StringRes val nameResId: Int) {
    ALL(R.string.tCallLogFilterAll),
    MISSED(R.string.tCallLogFilterMissed),
    CONFERENCE(R.string.tCallLogFilterConference)
}
