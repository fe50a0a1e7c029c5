/*
 * Callback for settings changes; Settings calls it outside its lock with only the changed settings
 * this observer watches.
 */
package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

public interface ISettingsObserver
{
    /** Called with the settings whose values changed. */
    void onSettingsChanged(Set<ESetting> changedSettings);
}
