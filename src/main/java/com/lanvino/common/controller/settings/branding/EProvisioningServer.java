/*
 * Pairs each offered server with a URL and a display name, both fixed per constant; Custom is the
 * only constant and is displayed as Custom.
 */
package com.lanvino.common.controller.settings.branding;

/** A provisioning server the login screen offers; Custom is the one the user types in. */
public enum EProvisioningServer
{
    Custom("", "Custom");

    private final String mUrl;
    private final String mDisplayName;

    EProvisioningServer(String url, String displayName)
    {
        mUrl = url;
        mDisplayName = displayName;
    }

    public String getUrl() { return mUrl; }

    public String getDisplayName() { return mDisplayName; }
}
