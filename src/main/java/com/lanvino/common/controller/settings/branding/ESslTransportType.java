/*
 * Names the SSL and TLS protocol versions a transport setting can select.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESslTransportType
{
    SslNone, SslV2, SslV3, SslV1_0, TlsV1_1, TlsV1_2, SslHighest
}
