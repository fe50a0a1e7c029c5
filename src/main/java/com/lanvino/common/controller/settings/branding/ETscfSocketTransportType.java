/*
 * Lists the Tscf socket transport choices; only Auto is defined.
 */
package com.lanvino.common.controller.settings.branding;

public enum ETscfSocketTransportType
{
    Auto
}
