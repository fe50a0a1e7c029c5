/*
 * Hands out RxJava's shared scheduler pools: computation is bounded by the CPU count for CPU-bound
 * work, while io grows as needed for blocking work.
 */
package com.lanvino.common.util.reactive.impl;

import android.support.annotation.NonNull;

import com.lanvino.common.util.reactive.api.SchedulerProvider;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The RxJava schedulers themselves.
 */
public class SchedulerProviderProduction implements SchedulerProvider {

    @NonNull
    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @NonNull
    @Override
    public Scheduler io() {
        return Schedulers.io();
    }
}
