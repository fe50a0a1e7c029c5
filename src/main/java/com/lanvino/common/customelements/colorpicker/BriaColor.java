/*
 * Pairs a current color with its default, the ESetting it belongs to and a display name. The
 * single-value constructor starts the current color at the default, so isDefault is true until
 * setValue changes it. Equality and hashing look only at the current and default colors, so two
 * instances that differ only in setting or name are equal.
 */
package com.lanvino.common.customelements.colorpicker;

import com.lanvino.common.controller.settings.ESetting;

public class BriaColor {

    private int mDefaultColor;
    private int mColor;
    private ESetting mColorSetting;
    private String mName;

    public BriaColor(int defaultColor, ESetting colorSetting, String name) {
        mDefaultColor = defaultColor;
        mColor = defaultColor;
        mColorSetting = colorSetting;
        mName = name;
    }

    public BriaColor(int defaultColor, int actualColor, ESetting colorSetting, String name) {

        mDefaultColor = defaultColor;
        mColor = actualColor;
        mColorSetting = colorSetting;
        mName = name;
    }

    /**
     * @return a default color
     */
    public int getDefault() {
        return mDefaultColor;
    }

    /**
     * @return an actual color
     */
    public int getValue() {
        return mColor;
    }

    /**
     * 
     * @return an actual color with full alpha: FF
     */
    public int getFullAlphaValue() {
        // Sets the top byte to FF whatever alpha was there: 0x00336699 becomes 0xFF336699, and a
        // color that already has alpha 0x80 gets FF too.
        return mColor | ( 0xFF << 24);
    }

    public boolean isDefault() {
        return mDefaultColor == mColor;
    }
    
    public void setValue(int color) {
        mColor = color;
    }
    
    public ESetting getColorSetting() {
        return mColorSetting;
    }
    
    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BriaColor) {
            BriaColor briaColor = (BriaColor) o;
            return briaColor.getDefault() == mDefaultColor && briaColor.getValue() == mColor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The product of the two ints may overflow, but equal objects still hash alike because
        // both factors take part in equals.
        return mColor * mDefaultColor;
    }

    @Override
    public String toString() {
        // Integer.toHexString drops leading zeros, so 0x00336699 prints as 336699.
        return "Color: " + Integer.toHexString(mColor) + ", default: " + Integer.toHexString(mDefaultColor);
    }
}
