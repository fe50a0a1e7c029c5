/*
 * Media kind of each ECodecType: thirteen audio codecs and two video codecs.
 */
package com.lanvino.common.controller.settings.branding;

public enum EMediaType
{
    Audio, Video
}
