/*
 * Two user kinds, Solo at ordinal 0 and Managed at ordinal 1.
 */
package com.lanvino.common.controller.settings.branding;

public enum EBriaXUserType
{
    Solo, Managed
}
