/*
 * Runs NoncriticalComponentsInitTask on a new daemon thread named TAG, so initialize returns
 * without waiting and each call starts another run; shutdown clears the disposables set.
 */
package com.lanvino.common.modules

import android.content.Context

import com.rendator.sdk.android.SipPhoneAndroid

import io.reactivex.disposables.CompositeDisposable

import kotlin.concurrent.thread

object NoncriticalComponentsInitializer {
  const val TAG = "NoncriticalComponentsInitializer"

  private val disposables = CompositeDisposable()

  fun initialize(context: Context, sipPhoneAndroid: SipPhoneAndroid) {
    thread(start = true, isDaemon = true, name = TAG) {
      NoncriticalComponentsInitTask(context, sipPhoneAndroid)()
    }
  }

  fun shutdown() {
    disposables.clear()
  }
}
