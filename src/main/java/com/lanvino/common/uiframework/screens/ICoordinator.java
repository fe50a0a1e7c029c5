/*
 * A coordinator exposes navigation through NavigationProxy objects, an optional handler for the
 * intents the activity receives, and the descriptors of the screens now shown. The one-argument
 * flow carries a bundle into the next step.
 */
package com.lanvino.common.uiframework.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;

import java.util.Set;

/**
 * The screen of an activity that hosts and navigates the other screens.
 */
public interface ICoordinator {

    @NonNull
    INavigationFlow.NavigationProxy flow();

    @NonNull
    INavigationFlow.NavigationProxy flow(@Nullable Bundle extras);

    /**
     * Handler of the intents that reach the activity, or null if the coordinator takes none.
     */
    @Nullable
    AbstractIntentHandler getIntentHandler();

    /**
     * Descriptors of the screens shown now, the coordinator's own included.
     */
    @NonNull
    Set<IScreenEnum> getVisibleScreens();
}
