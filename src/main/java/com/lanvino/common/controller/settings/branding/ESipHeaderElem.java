/*
 * Five element names, Headers, Methods, Action, Name and Value, in that ordinal order.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipHeaderElem
{
    Headers, Methods, Action, Name, Value
}
