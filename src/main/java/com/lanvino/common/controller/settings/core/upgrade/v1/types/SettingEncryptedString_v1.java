/*
 * Stores a string that SettingsStringEncoder_v1 encrypts on writing and decrypts on reading, so
 * the value held in memory is plain text or null. It upgrades to an encrypted string of the
 * current store, or to a plain string when a string type is expected.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;

/** A secret string in the v1 format, written encrypted; it upgrades to an encrypted string. */
public class SettingEncryptedString_v1 extends SettingString_v1
{
    public SettingEncryptedString_v1(SettingType_v1 type)
    {
        super(type);
    }

    @Override
    public String[] serialize()
    {
        // A null value goes through the parent's writing; if encryption fails, encrypt returns
        // null and that null becomes the line.
        return getValue() == null ? super.serialize() : new String[]{SettingsStringEncoder_v1.encrypt(getValue())};
    }

    @Override
    public void deserialize(String[] value)
    {
        super.deserialize(value);
        // Text that does not decrypt, such as bad Base64 or wrong padding, turns the value into
        // null rather than throwing.
        if (getValue() != null) setValue(SettingsStringEncoder_v1.decrypt(getValue()));
    }

    @Override
    public SettingValue_v1 clone()
    {
        SettingEncryptedString_v1 copy = new SettingEncryptedString_v1(mType);
        copy.setValue(getValue());
        return copy;
    }

    @Override
    public AbstractSettingValue newSettingValue()
    {
        AbstractSettingValue value = SettingType.EncryptedString().getInstance();
        value.assign(getValue());
        return value;
    }

    @Override
    public AbstractSettingValue newSettingValue(SettingType expectedType)
    {
        // A string type gets the parent's plain-string value; every other expected type gets an
        // encrypted string.
        return expectedType.getBaseType() == SettingType.EBaseType.STR ? super.newSettingValue() : newSettingValue();
    }
}
