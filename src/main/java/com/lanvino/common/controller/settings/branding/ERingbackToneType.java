/*
 * Three ringback tone choices: Standard, UK and EU.
 */
package com.lanvino.common.controller.settings.branding;

public enum ERingbackToneType
{
    Standard, UK, EU
}
