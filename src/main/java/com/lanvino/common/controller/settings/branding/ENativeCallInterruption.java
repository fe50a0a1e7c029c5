/*
 * Three choices, Silence, Announcement and Tones, at ordinals 0 to 2.
 */
package com.lanvino.common.controller.settings.branding;

public enum ENativeCallInterruption
{
    Silence, Announcement, Tones
}
