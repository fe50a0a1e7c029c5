/*
 * Names the video quality levels; each one's engine value is its ordinal.
 */
package com.lanvino.common.controller.settings.branding;

public enum EVideoQualityLevel
{
    Maximum;

    /** The value the video engine takes as the preferred resolution. */
    public int getIntValue()
    {
        return ordinal();
    }
}
