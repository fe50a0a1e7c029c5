/*
 * Rebuilds an XML document that v1 stored over several lines by joining them with "\n" into one
 * string before the string value reads it; it upgrades as a string.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.text.TextUtils;

/** An XML document in the v1 format; its lines are joined again on reading. It upgrades to a string. */
public class SettingXml_v1 extends SettingString_v1
{
    public SettingXml_v1(SettingType_v1 type)
    {
        super(type);
    }

    @Override
    public void deserialize(String[] value)
    {
        // Null or empty input is passed on unchanged so the parent's own checks apply; the lines
        // "<a>" and "</a>" become "<a>\n</a>".
        super.deserialize(value == null || value.length == 0 ? value : new String[]{TextUtils.join("\n", value)});
    }

    @Override
    public SettingValue_v1 clone()
    {
        SettingXml_v1 copy = new SettingXml_v1(mType);
        // Overridden so that the copy is an XML value rather than a plain string value.
        copy.setValue(getValue());
        return copy;
    }
}
