/*
 * Declares three navigation steps, each taking an optional bundle. NavigationProxy binds a flow to
 * one bundle, so callers need not pass the bundle at every step.
 */
package com.lanvino.common.uiframework.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Navigation between the screens of a coordinator.
 */
public interface INavigationFlow {

    /**
     * Shows the parent of the current screen. Returns false when the current screen is a root.
     */
    boolean goUp(@Nullable Bundle args);

    /**
     * Goes back to the previous screen. Returns false when there is nothing to go back to.
     */
    boolean goBack(@Nullable Bundle args);

    void goTo(@NonNull IScreenEnum screen, @Nullable Bundle args);

    /**
     * A flow with the bundle that goes with its next step: {@code coordinator.flow(bundle).goTo(X)}.
     */
    class NavigationProxy {

        @NonNull
        private final INavigationFlow mFlow;
        /**
         * Not final: withBundle swaps it, and the same bundle goes with every later step of this
         * proxy until it is swapped again.
         */
        @Nullable
        private Bundle mBundle;

        public NavigationProxy(@NonNull INavigationFlow flow, @Nullable Bundle bundle) {
            mFlow = flow;
            mBundle = bundle;
        }

        @NonNull
        public NavigationProxy withBundle(@Nullable Bundle bundle) {
            // Returns this so the call can be chained: proxy.withBundle(b).goBack() passes b to
            // goBack.
            mBundle = bundle;
            return this;
        }

        public void goTo(@NonNull IScreenEnum screen) {
            mFlow.goTo(screen, mBundle);
        }

        public boolean goUp() {
            return mFlow.goUp(mBundle);
        }

        public boolean goBack() {
            return mFlow.goBack(mBundle);
        }
    }
}
