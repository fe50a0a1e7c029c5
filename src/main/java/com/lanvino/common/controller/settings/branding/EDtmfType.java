/*
 * Choices for the DtmfType account setting, which defaults to RFC.
 */
package com.lanvino.common.controller.settings.branding;

public enum EDtmfType
{
    RFC, SIP, INBAND
}
