/*
 * Holds a v1 account template name with SettingString_v1 behaviour. clone is overridden so the
 * copy keeps this subclass and its type.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

/** The name of an account template in the v1 format; it upgrades to a string. */
public class SettingAccTemplate_v1 extends SettingString_v1
{
    public SettingAccTemplate_v1(SettingType_v1 type)
    {
        super(type);
    }

    @Override
    public SettingValue_v1 clone()
    {
        // Copies the type and the current value through setValue into a new instance.
        SettingAccTemplate_v1 copy = new SettingAccTemplate_v1(mType);
        copy.setValue(getValue());
        return copy;
    }
}
