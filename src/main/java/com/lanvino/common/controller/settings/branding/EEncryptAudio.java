/*
 * Choices for the EncryptAudio account setting, which defaults to Never.
 */
package com.lanvino.common.controller.settings.branding;

public enum EEncryptAudio
{
    Never, Optionally, BestEffort, Always
}
