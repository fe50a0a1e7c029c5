/*
 * Process-wide singleton holding runtime flags: whether this is a development build, whether
 * developer features were enabled at runtime, StrictMode state, and an SSL-ignore flag.
 * isDebugMode combines the first two, and other code such as Analytics reads it to skip work.
 * Changes to the runtime flag are pushed to subscribers through an RxJava subject. GUI visibility
 * lookups read a settings map from BriaGraph.
 */
package com.lanvino.common.controller;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Map;

public final class ClientConfig {

    private static final String TAG = "ClientConfig";

    private boolean mIsStrictMode;
    private boolean mIsDevBuild;
    private boolean mInitialized;

    /**
     * Flag which indicates whether development-related features
     * should still be available in a production environment.
     */
    private boolean mDevelopInRuntime;
    
    /**
     * Flag which indicates whether SSL check should be ignored
     */
    private boolean mForceSslIgnore;
    
    // Notifies UI when development mode is toggled
    private Subject<Boolean> mDevModeSubject = PublishSubject.create();

    /**
     * Holder idiom: the instance is created the first time get touches this class, and JVM class
     * initialization makes that creation happen once.
     */
    private static class LazyHolder {
        static final ClientConfig mInstance = new ClientConfig();
    }

    private ClientConfig() {}

    public static ClientConfig get() {
        return LazyHolder.mInstance;
    }

    /**
     * Only the first call sets mIsDevBuild, and it is true only when all three Utils.Build checks
     * pass. Before init, isDebugMode depends only on mDevelopInRuntime.
     */
    public void init(@NonNull Context context) {
        if (!mInitialized) {
            mIsDevBuild = Utils.Build.isDebug(context) && Utils.Build.isEclipse(context) && Utils.Build.isEclipseBuild(context);
            mInitialized = true;
        }
    }

    public EGuiVisibility getGuiVisibility(EGuiElement element) {
        return BriaGraph.INSTANCE.getSettings().getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class).get(element);
    }

    /**
     * Each call reads the map from settings again, as getGuiVisibility does.
     */
    public Map<EGuiElement, EGuiVisibility> getGuiVisibilities() {
        return BriaGraph.INSTANCE.getSettings().getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
    }

    /**
     * Check does application running in special debug mode.
     *
     * @return true if debug mode is on, otherwise false
     */
    public boolean isDebugMode() {
        return mIsDevBuild || mDevelopInRuntime;
    }

    /**
     * The VM policy reports a violation once more than one instance of any listed Activity class
     * is alive. The thread policy also flashes the screen on each violation.
     */
    public void enableStrictMode(Class<? extends Activity>[] activities) {
        final StrictMode.ThreadPolicy.Builder tpBuilder = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog();

        final StrictMode.VmPolicy.Builder vmpBuilder = new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog();

        tpBuilder.penaltyFlashScreen();

        if (activities != null && activities.length > 0) {
            for (Class<? extends Activity> clazz : activities) {
                vmpBuilder.setClassInstanceLimit(clazz, 1);
            }
        }

        StrictMode.setThreadPolicy(tpBuilder.build());
        StrictMode.setVmPolicy(vmpBuilder.build());
        
        mIsStrictMode = true;
    }
    
    /**
     * Logging happens only when debug mode is on, and it is checked before and after the change.
     * So turning the flag off outside a dev build logs the first line but not the second. Every
     * call emits the new value, even when it is unchanged.
     */
    public void allowDevMode(boolean value) {
        if (isDebugMode()) {
            Log.d(TAG, "Dev-mode in runtime is " + (value ? "" : "not ") + "allowed");
        }
        mDevelopInRuntime = value;
        if (isDebugMode()) {
            Log.d(TAG, "Updated: dev-mode in runtime is now " + (!value ? "not " : "") + "allowed");
        }
        mDevModeSubject.onNext(mDevelopInRuntime);
    }

    /**
     * Backed by a PublishSubject, so subscribers receive only values emitted after they subscribe,
     * not the current state.
     */
    public Observable<Boolean> getDevModeObservable() {
        return mDevModeSubject;
    }
    
    public void setForceIgnoreSsl(boolean value) {
        if (isDebugMode()) {
            Log.d(TAG, "Ignore-SSL was" + this.mForceSslIgnore);
        }
        this.mForceSslIgnore = value;
        if (isDebugMode()) {
            Log.d(TAG, "Ignore-SSL is now " + value);
        }
    }
    
    public boolean shouldForceSslIgnore() {
        return mForceSslIgnore;
    }

    /**
     * Resets both policies to LAX, which also drops any activity instance limits set by
     * enableStrictMode.
     */
    public void disableStrictMode() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        
        mIsStrictMode = false;
    }

    public boolean isStrictMode() {
        return mIsStrictMode;
    }
}
