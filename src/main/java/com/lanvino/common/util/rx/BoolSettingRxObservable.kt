/*
 * Seeds a BehaviorSubject with the setting's current value. It pushes a fresh read each time the
 * settings observer reports that setting, so every subscriber gets the latest value first.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.EnumSet

/**
 * One boolean setting as a stream: its value now, then each new value when it changes.
 */
class BoolSettingRxObservable(private val settings: Settings, private val setting: ESetting) : ISettingsObserver {

    private val subject = BehaviorSubject.createDefault(settings.getBool(setting))

    /**
     * Drops reads that equal the previous value, such as a change notice that leaves the bool as
     * it was.
     */
    val observable: Observable<Boolean> = subject.distinctUntilChanged()

    init {
        settings.attachWeakObserver(this, EnumSet.of(setting))
    }

    override fun onSettingsChanged(changed: Set<ESetting>) {
        if (setting in changed) {
            subject.onNext(settings.getBool(setting))
        }
    }
}
