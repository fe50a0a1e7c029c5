/*
 * Registered as activity lifecycle callbacks by track, it adds each created activity to a
 * copy-on-write list and removes it on destroy, handing observers a fresh copy each time. A
 * counter of started activities drives BackgroundOrForegroundObservable: the first start publishes
 * Foreground, and the stop that brings the counter back to zero publishes Background. shutDown
 * sets a volatile flag that makes each activity created afterwards finish right after it is
 * recorded.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.functions.Consumer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the activities that are created and not yet destroyed, tells its observers the list each
 * time it changes, and publishes whether any activity is started (foreground) or none
 * (background).
 */
class LivingActivitiesTracker(private val application: Application) : Application.ActivityLifecycleCallbacks {

    companion object {
        private const val TAG = "LivingActivitiesTracker"
    }

    /**
     * Copy-on-write, so livingActivities can copy the list while lifecycle callbacks change it.
     */
    private val living = CopyOnWriteArrayList<Activity>()
    private val observable = SyncObservableDelegate<Consumer<List<Activity>>>()
    /**
     * Starts minus stops. For example: A starts (1, Foreground), B starts (2), A stops (1), B
     * stops (0, Background).
     */
    private var startedActivities = 0
    @Volatile
    private var shuttingDown = false

    val livingActivities: List<Activity>
        get() = ArrayList(living)

    fun getObservable(): IObservable<Consumer<List<Activity>>> = observable

    fun track() {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * From now on an activity that is created is finished at once, so the app can empty its list.
     */
    fun shutDown() {
        shuttingDown = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        living.add(activity)
        Log.d(TAG, "Created ${activity.javaClass.simpleName}, living: ${living.size}")
        notifyObservers()
        // The activity is added and announced before it is finished, and its later destroy removes
        // it, so the list drains.
        if (shuttingDown) {
            activity.finish()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        living.remove(activity)
        Log.d(TAG, "Destroyed ${activity.javaClass.simpleName}, living: ${living.size}")
        notifyObservers()
    }

    override fun onActivityStarted(activity: Activity) {
        if (++startedActivities == 1) {
            BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) {
            BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    private fun notifyObservers() {
        // All observers of this notification share one snapshot.
        val activities = livingActivities
        observable.notifyObservers(INotificationAction { it.accept(activities) })
    }
}
