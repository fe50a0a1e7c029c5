/*
 * Converts each CONNECTIVITY_ACTION broadcast into a ConnectivityEvent on a PublishSubject held in
 * the companion, so every receiver instance feeds the same stream. Subscribers get only the events
 * that come after they subscribe; nothing is replayed.
 */
package com.lanvino.common.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Turns the connectivity broadcasts into ConnectivityEvents, which the NetworkModule observes.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    companion object {
        private val events = PublishSubject.create<ConnectivityEvent>()

        /**
         * A new filter object on each read.
         */
        val intentFilter: IntentFilter
            get() = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        val observable: Observable<ConnectivityEvent>
            get() = events
    }

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION != intent.action) {
            return
        }
        val connect = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = connect?.activeNetworkInfo
        // No ConnectivityManager, no active network, or the no-connectivity extra gives
        // hasConnectivity false with type -1 and subtype 0. Otherwise the active network's
        // connected state, type and subtype are passed as they are.
        if (info == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            events.onNext(ConnectivityEvent(false, -1, 0))
        } else {
            events.onNext(ConnectivityEvent(info.isConnected, info.type, info.subtype))
        }
    }
}
