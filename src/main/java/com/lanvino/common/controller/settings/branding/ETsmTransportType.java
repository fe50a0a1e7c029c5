/*
 * Lists the Tsm transport choices; only Auto is defined.
 */
package com.lanvino.common.controller.settings.branding;

public enum ETsmTransportType
{
    Auto
}
