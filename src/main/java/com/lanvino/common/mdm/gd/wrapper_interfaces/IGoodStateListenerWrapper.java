/*
 * Callback interface with one method per container state or data change; config and policy updates
 * arrive as maps of setting names to values.
 */
package com.lanvino.common.mdm.gd.wrapper_interfaces;

import java.util.Map;

/**
 * Receives the device-management container's state changes while its screens run
 * (GoodLibraryWrapper.startGdFragment).
 */
public interface IGoodStateListenerWrapper {

    void onAuthorized();

    void onLocked();

    void onWiped();

    void onUpdateConfig(Map<String, Object> config);

    void onUpdatePolicy(Map<String, Object> policy);

    void onUpdateServices();

    void onUpdateEntitlements();
}
