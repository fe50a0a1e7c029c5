/*
 * Subclasses put their stop and destroy work in the two abstract hooks. onStop and onDestroy call
 * the hook first, before the platform method runs, so the activity is not yet stopped or destroyed
 * while the hook runs.
 */
package com.lanvino.common.uiframework.internal;

import android.support.v7.app.AppCompatActivity;

/**
 * An activity that runs its own stop and destroy work before the platform's onStop and
 * onDestroy.
 */
public abstract class AbstractLifecycleActivity extends AppCompatActivity {

    public abstract void doOnStopOperation();

    public abstract void doOnDestroyOperation();

    @Override
    protected void onStop() {
        doOnStopOperation();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        doOnDestroyOperation();
        super.onDestroy();
    }
}
