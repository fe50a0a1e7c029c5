/*
 * Five states in ordinal order, from Pending to ResponseOk.
 */
package com.lanvino.common.controller.settings.branding;

public enum EPushNagState
{
    Pending, PendingNextLaunch, ResponseLater, ResponseNoThanks, ResponseOk
}
