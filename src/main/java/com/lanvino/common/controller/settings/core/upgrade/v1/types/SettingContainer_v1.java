/*
 * Keeps a container's v1 text as a plain string and takes all reading, writing and upgrading from
 * the string value.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

/** A container value in the v1 format, kept as its text; it upgrades to a string. */
public class SettingContainer_v1 extends SettingString_v1
{
    public SettingContainer_v1(SettingType_v1 type)
    {
        super(type);
    }

    @Override
    public SettingValue_v1 clone()
    {
        // Overridden so that the copy is a container value with the same type and text.
        SettingContainer_v1 copy = new SettingContainer_v1(mType);
        copy.setValue(getValue());
        return copy;
    }
}
