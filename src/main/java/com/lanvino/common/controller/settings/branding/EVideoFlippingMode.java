/*
 * Names the video flipping modes a setting can hold: None or Horizontal.
 */
package com.lanvino.common.controller.settings.branding;

public enum EVideoFlippingMode
{
    None, Horizontal
}
