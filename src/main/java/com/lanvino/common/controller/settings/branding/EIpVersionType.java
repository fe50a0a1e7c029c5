/*
 * Choices for IpVersionTypeWifi and IpVersionTypeMobile, which both default to IPv4.
 */
package com.lanvino.common.controller.settings.branding;

public enum EIpVersionType
{
    IPv4, IPv6, AutoPreferV4, AutoPreferV6
}
