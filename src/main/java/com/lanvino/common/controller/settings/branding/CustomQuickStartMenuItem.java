/*
 * Plain mutable holder with public fields and no constructor, so every field starts null or false
 * until set.
 */
package com.lanvino.common.controller.settings.branding;

/** A branded entry of the dialer's quick-start menu: a number to call, its label and icon. */
public class CustomQuickStartMenuItem
{
    public String displayText;
    public String code;
    public String icon;
    /** Whether a call to the code shows the keypad. */
    public boolean showDtmf;
}
