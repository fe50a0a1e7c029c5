package com.lanvino.common.startup

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.concurrent.thread

/*
 * Dependencies need to initialize graph used by MainActivity before accessing it.
 * After preload call, when the observable reaches STEP_COUNT we should let MainActivity to fully initialize itself
 */
object MainActivityDependencies {
    const val STEP_COUNT = 1
    /**
     * Starts at 0 so late subscribers always get the current step count, not only future changes.
     */
    private val stepsSubject = BehaviorSubject.createDefault(0)

    val stepsObservable: Observable<Int> = stepsSubject

    /**
     * Runs on a daemon thread so a slow build never blocks the caller or keeps the process alive.
     */
    fun preload() {
        thread(name = "MainActivityDependencies", isDaemon = true) {
            // preload some heavy dependencies
            BriaGraph.networkModule
            // Emits from the worker thread; subscribers receive it there unless they switch
            // schedulers.
            stepsSubject.onNext(1)
        }
    }

    /**
     * Throws if the map has no entry for the element, because the null result is cast to a
     * non-null type.
     */
    @Suppress("UNCHECKED_CAST")
    fun getGuiVisibility(guiElement: EGuiElement) =
            BriaGraph.settings.getMap(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java)[guiElement] as EGuiVisibility
}
