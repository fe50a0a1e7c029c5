/*
 * Keeps the one running instance in a static field that callers read with get and set with
 * setInstance; onBind returns null, so binding yields no interface.
 */
package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * The started service that keeps the controllers alive. The running instance registers itself
 * with {@link #setInstance} when created and clears it when destroyed; {@link #get()} is null
 * while no service runs. It is started, never bound.
 */
public abstract class ControllersService extends Service {

    @Nullable
    private static volatile ControllersService sInstance;

    @Nullable
    public static ControllersService get() {
        return sInstance;
    }

    public static void setInstance(@Nullable ControllersService service) {
        sInstance = service;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
