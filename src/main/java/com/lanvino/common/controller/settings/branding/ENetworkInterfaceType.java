/*
 * Choices for PreferredNetworkInterfaceType, which defaults to Default.
 */
package com.lanvino.common.controller.settings.branding;

public enum ENetworkInterfaceType
{
    Default, Vpn
}
