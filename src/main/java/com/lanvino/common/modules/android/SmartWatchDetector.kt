/*
 * Periodically counts the wearable nodes connected through Google Play services and reports that
 * count to BI analytics. start schedules a timer on the computation scheduler. On each tick the
 * timer connects the lazily built client with a blocking call, asks for the connected nodes, logs
 * and reports how many there are, and then disconnects. shutdown disposes the timer.
 */
package com.lanvino.common.modules.android

import android.app.Application

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.util.Log
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Used as the limit for both the connect and the node query, so one tick can block its thread for
 * about twenty seconds.
 */
private const val CONNECT_TIMEOUT_SEC = 10L

class SmartWatchDetector(application: Application) {

    companion object {
        const val TAG = "SmartWatchDetector"
    }

    private val googleApiClient: GoogleApiClient by lazy {
        GoogleApiClient.Builder(application)
                .addApi(Wearable.API)
                .build()
    }
    private var disposable: Disposable? = null

    fun start() {
        // The first tick comes after one minute and later ones every ten minutes. An exception
        // thrown inside a tick goes to the error handler and ends the subscription, so no later
        // ticks run.
        disposable = Observable.interval(1L, 10L, TimeUnit.MINUTES, Schedulers.computation())
                .subscribe({
                    val connectionResult = googleApiClient.blockingConnect(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                    // A failed connection reports a count of zero, while a failed node query below
                    // reports nothing at all.
                    if (!connectionResult.isSuccess) {
                        Log.w(TAG, "Failed to connect to Google APIs. ${connectionResult.errorCode} ${connectionResult.errorMessage}")
                        BIAnalytics.get().reportWearableCount(0)
                    } else {
                        try {
                            val result = Wearable.NodeApi.getConnectedNodes(googleApiClient).await(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                            if (!result.status.isSuccess) {
                                Log.w(TAG, "Failed to getConnectedNodes. Status: ${result.status}")
                            } else {
                                val descriptions: String = result.nodes
                                        .map { node -> "${node.id}:${node.displayName}" }
                                        .joinToString()
                                Log.i(TAG, "Wearables found: ${result.nodes.size} $descriptions")
                                BIAnalytics.get().reportWearableCount(result.nodes.size)
                            }
                        } finally {
                            // Runs after every successful connect, whatever the query does, so the
                            // next tick starts disconnected.
                            googleApiClient.disconnect()
                        }
                    }
                }, { throwable: Throwable ->
                    Log.w(TAG, "Wearable detection failed: ${throwable.message}")
                })
    }

    fun shutdown() {
        disposable?.dispose()
    }
}
