/*
 * Choices for PublicPushMode, which defaults to SingleAlternate.
 */
package com.lanvino.common.controller.settings.branding;

public enum EPublicPushType
{
    SingleAlternate, SingleTakeover, DualAlternate, DualPersistent
}
