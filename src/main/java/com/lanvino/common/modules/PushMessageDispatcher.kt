/*
 * dispatch pushes each Bundle into a BehaviorSubject that keeps its last value, starting with an
 * empty Bundle, so a fresh subscription to observable first sees the latest message.
 */
package com.lanvino.common.modules

import android.os.Bundle

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object PushMessageDispatcher {
  private val publisher: BehaviorSubject<Bundle>

  val observable: Observable<Bundle>
    get() = publisher.share()!!

  init {
    // Behavior subject retains the last value; it starts with an empty Bundle.
    publisher = BehaviorSubject.createDefault(Bundle())
  }

  fun dispatch(message: Bundle) {
    Log.d(TAG, "dispatch - hasObservers: " + publisher.hasObservers())
    publisher.onNext(message)
  }

  private const val TAG = "PushMessageDispatcher"
}
