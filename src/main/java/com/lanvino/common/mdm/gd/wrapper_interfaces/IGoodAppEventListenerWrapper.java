package com.lanvino.common.mdm.gd.wrapper_interfaces;

/**
 * Receives the device-management container's app events (GoodLibraryWrapper.setGDAppEventListener).
 */
public interface IGoodAppEventListenerWrapper {
}
