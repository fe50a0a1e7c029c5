/*
 * Choices for AutoAcceptSubscriptionRequests, whose account default is SAME_DOMAIN.
 */
package com.lanvino.common.controller.settings.branding;

public enum EAutoAcceptRequestType
{
    ALWAYS, SAME_DOMAIN
}
