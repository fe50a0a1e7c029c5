/*
 * The presenter calls onPresenterEvent once for each event; the event's type tells the observer
 * how to read its data.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;

/**
 * Receives the events of the presenter it subscribed to.
 */
public interface IPresenterObserver {

    void onPresenterEvent(@NonNull PresenterEvent event);
}
