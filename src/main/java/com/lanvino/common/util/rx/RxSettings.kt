/*
 * Exposes the ImPresence boolean setting as an Observable. Its BoolSettingRxObservable is built on
 * the first read of imps and reused after that.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable

class RxSettings(private val settings: Settings) {

    private val mImps: BoolSettingRxObservable by lazy { BoolSettingRxObservable(settings, ESetting.ImPresence) }

    val imps : Observable<Boolean>
            get() = mImps.observable
}
