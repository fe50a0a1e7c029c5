/*
 * Abstraction over RxJava's computation and io schedulers, letting code take its schedulers as a
 * dependency.
 */
package com.lanvino.common.util.reactive.api;

import android.support.annotation.NonNull;

import io.reactivex.Scheduler;

/**
 * Gives the schedulers that reactive code runs on, so tests can replace them.
 */
public interface SchedulerProvider {

    @NonNull
    Scheduler computation();

    @NonNull
    Scheduler io();
}
