/*
 * onCreate and onDestroy bracket a presenter's life. unsubscribe takes no argument, so it drops
 * whatever observer subscribe attached, and the colour observer pair works the same way.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What the PresenterManager and the screens do with a presenter.
 */
public interface IPresenterActions {

    void onCreate();

    void onDestroy();

    void onAppShuttingDown();

    void onLowMemory();

    void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data);

    void subscribe(@NonNull IPresenterObserver observer);

    void unsubscribe();

    void subscribeColorObserver(@NonNull IColorChangedObserver observer);

    void unsubscribeColorObserver();
}
