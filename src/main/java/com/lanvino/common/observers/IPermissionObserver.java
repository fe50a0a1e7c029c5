/*
 * A single-method listener carrying the permission name, its request code and the explanation
 * text.
 */
package com.lanvino.common.observers;

/**
 * Told when a component without a screen needs a permission, so that the foreground activity can
 * ask the user for it.
 */
public interface IPermissionObserver {

    void onPermissionRequest(String permission, int requestCode, String explanation);
}
