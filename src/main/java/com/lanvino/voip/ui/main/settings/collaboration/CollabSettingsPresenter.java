/*
 * Loads and saves the conference configuration through the collaboration controller's reactive API
 * and reports each outcome to the subscribed screen as one of four presenter events. Two atomic
 * flags track whether a fetch or a save is running, and isWaiting combines them. Each request
 * keeps its own subscription so that a new request or onDestroy can cancel it. Every path out of a
 * request clears its flag, whether it succeeds, fails or is disposed.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

public class CollabSettingsPresenter extends AbstractPresenter {
    private @Nullable Disposable mConfigFetchDisposable;
    private @Nullable Disposable mConfigSaveDisposable;
    private AtomicBoolean mIsSaving = new AtomicBoolean(false);
    private AtomicBoolean mIsFetching = new AtomicBoolean(false);

    public enum Events implements IPresenterEventTypeEnum {
        SETTINGS_LOADED,
        SETTINGS_LOAD_FAILED,
        SETTINGS_SAVED,
        SETTINGS_SAVE_FAILED
    }

    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    /**
     * True while either request is running; the screen uses this to keep the progress bar up and
     * to block a second save.
     */
    public boolean isWaiting() {
        return mIsSaving.get() || mIsFetching.get();
    }

    public void fetchSettings() {
        // getAndSet both checks and claims the flag in one step, so a second call made while a
        // fetch is running returns at once without starting another.
        if (mIsFetching.getAndSet(true)) {
            return;
        }

        dispose(mConfigFetchDisposable);
        // doOnEvent clears the flag on both success and error, and doOnDispose clears it on
        // cancellation, so the flag cannot stay set and block later fetches.
        mConfigFetchDisposable = getCollaborationController().rx().getConferenceConfig()
                .doOnEvent((config, error) -> mIsFetching.set(false))
                .doOnDispose(() -> mIsFetching.set(false))
                .subscribe(config -> firePresenterEvent(Events.SETTINGS_LOADED, config),
                        error -> firePresenterEvent(Events.SETTINGS_LOAD_FAILED, error));
    }

    public void saveSettings(ConferenceConfig config) {
        // Uses the same guard as fetchSettings; while a save is running, further saves are
        // ignored.
        if (mIsSaving.getAndSet(true)) {
            return;
        }

        dispose(mConfigSaveDisposable);
        mConfigSaveDisposable = getCollaborationController().rx().setConferenceConfig(config)
                .doOnEvent(error -> mIsSaving.set(false))
                .doOnDispose(() -> mIsSaving.set(false))
                .subscribe(() -> firePresenterEvent(Events.SETTINGS_SAVED),
                        error -> firePresenterEvent(Events.SETTINGS_SAVE_FAILED, error));
    }

    @ColorInt
    public int getBrandColor() {
        return Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running request so that no result events fire after the presenter is gone.
        dispose(mConfigFetchDisposable);
        dispose(mConfigSaveDisposable);
    }
}
