/*
 * Publishes whether the call activity is resumed. A lazily built BehaviorSubject starts at false,
 * and lifecycle callbacks feed it; they are registered on the application the first time
 * getObservable is called. A subscriber gets the current value at once and after that only
 * changes.
 */
package com.lanvino.common.uiframework.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the call activity is in the foreground (resumed), watched through the application's
 * activity lifecycle callbacks from the first subscription on.
 */
object CallUiActive {

    /**
     * Built on first access, so earlier resumes and pauses are not seen: a call activity that was
     * already resumed still reads false until its next pause or resume.
     */
    private val active: BehaviorSubject<Boolean> by lazy {
        val subject = BehaviorSubject.createDefault(false)
        BriaGraph.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private fun isCallUi(activity: Activity) =
                ModuleClassFinder.instance.callActivityClass.isInstance(activity)

            // Any instance of the call activity class sets the value, so with two such instances
            // the latest resume or pause wins.
            override fun onActivityResumed(activity: Activity) {
                if (isCallUi(activity)) subject.onNext(true)
            }

            override fun onActivityPaused(activity: Activity) {
                if (isCallUi(activity)) subject.onNext(false)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        subject
    }

    /**
     * distinctUntilChanged drops repeats: a pause followed by a resume emits false then true, but
     * two resumes in a row emit a single true.
     */
    @JvmStatic
    fun getObservable(): Observable<Boolean> = active.distinctUntilChanged()
}
