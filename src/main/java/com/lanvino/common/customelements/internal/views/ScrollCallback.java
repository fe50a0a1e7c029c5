/*
 * Callbacks for one finger gesture on the list: its start, each movement as a pixel delta, and its
 * end by lifting or by cancel.
 */
package com.lanvino.common.customelements.internal.views;

/**
 * Hears the finger on an {@link ObservableListView}.
 */
public interface ScrollCallback {

    /**
     * @param deltaY pixels the finger moved up since the last move (negative: down)
     */
    void onScrollChanged(int deltaY);

    void onFingerDown();

    void onFingerUp();

    void onCancel();
}
