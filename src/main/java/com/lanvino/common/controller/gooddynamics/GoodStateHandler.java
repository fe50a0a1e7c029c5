/*
 * Eager singleton reached through get(). The state field is private and this class has no setter,
 * so getAppState returns NOT_AUTHORIZED on every call.
 */
package com.lanvino.common.controller.gooddynamics;

/**
 * The app's state in the device-management container. With no container the app is never
 * authorized by it.
 */
public class GoodStateHandler
{
    public enum EGoodAppState
    {
        NOT_AUTHORIZED,
        AUTHORIZED,
        LOCKED
    }

    private static final GoodStateHandler mInstance = new GoodStateHandler();

    private EGoodAppState mAppState = EGoodAppState.NOT_AUTHORIZED;

    public static GoodStateHandler get()
    {
        return mInstance;
    }

    public EGoodAppState getAppState()
    {
        return mAppState;
    }
}
