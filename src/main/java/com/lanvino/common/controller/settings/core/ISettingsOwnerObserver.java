/*
 * Callback Settings calls after setOwner, before the settings-changed reports.
 */
package com.lanvino.common.controller.settings.core;

public interface ISettingsOwnerObserver
{
    /** Called after the settings switched to another owner (user profile). */
    void onOwnerChanged();
}
