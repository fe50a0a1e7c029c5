/*
 * AccountTemplatesProvider filters and finds templates by these four kinds; its built-in templates
 * are Generic.
 */
package com.lanvino.common.controller.settings.branding;

public enum EAccTemplateType
{
    Branded, Generic, Provisioned, Itsp
}
