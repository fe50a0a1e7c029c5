/*
 * Base class for intent handlers; ICoordinator.getIntentHandler hands one out. A subclass
 * implements handle to read an intent and steer navigation through the activity, screen manager
 * and coordinator given at construction. The protected getters expose these three, which stay
 * fixed for the handler's whole life.
 */
package com.lanvino.common.uiframework.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * Turns the intents that reach an activity into navigation of its coordinator.
 */
public abstract class AbstractIntentHandler {

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final ScreenManager mManager;
    @NonNull
    private final ICoordinator mCoordinator;

    /**
     * Keeps all three references as given; subclasses reach them only through the getters, since
     * the fields are private.
     */
    public AbstractIntentHandler(@NonNull Activity activity, @NonNull ScreenManager manager, @NonNull ICoordinator coordinator) {
        mActivity = activity;
        mManager = manager;
        mCoordinator = coordinator;
    }

    /**
     * Returns true if the intent was handled.
     */
    public abstract boolean handle(@NonNull Intent intent);

    @NonNull
    protected Activity getActivity() {
        return mActivity;
    }

    @NonNull
    protected ScreenManager getManager() {
        return mManager;
    }

    @NonNull
    protected ICoordinator getCoordinator() {
        return mCoordinator;
    }
}
