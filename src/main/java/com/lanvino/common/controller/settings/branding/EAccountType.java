/*
 * AccountTemplatesProvider's built-in templates cover Sip and Xmpp only, none for SmsApi.
 */
package com.lanvino.common.controller.settings.branding;

public enum EAccountType
{
    Sip, Xmpp, SmsApi
}
