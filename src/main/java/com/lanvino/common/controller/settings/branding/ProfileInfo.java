/*
 * Plain mutable holder of one profile's login data, set and read directly.
 */
package com.lanvino.common.controller.settings.branding;

/** A stored login profile (multi-profile login). */
public class ProfileInfo
{
    public String username;
    public String password;
    public String serverUrl;
    public boolean keepPassword;
}
