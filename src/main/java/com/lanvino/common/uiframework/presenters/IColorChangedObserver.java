/*
 * Receives the whole set of changed colour settings in one call, rather than one call per setting.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told which colour settings changed.
 */
public interface IColorChangedObserver {

    void onColorsChanged(@NonNull Set<ESetting> colorSettings);
}
