/*
 * Keeps a map from each settings-screen element to its visibility and writes one line per entry:
 * the two constant names joined by ":". Reading rebuilds the map from scratch and skips blank
 * lines and lines with an unknown element or visibility, so a bad name drops only its own line.
 * convert and clone hand out copies of the map, and newSettingValue upgrades it to an enum-map
 * setting keyed by element.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;

/**
 * The visibilities of settings-screen elements in the v1 format: one line "Element:Visibility"
 * for each element. Lines naming an unknown element or visibility are skipped.
 */
public class SettingVisibilities_v1 extends SettingValue_v1
{
    private static final String TAG = "SettingVisibilities_v1";
    private static final String sSeparator = ":";
    /**
     * assign and deserialize replace this map rather than merging into it; EnumMap keeps entries
     * in the elements' declaration order.
     */
    private EnumMap<EGuiElement, EGuiVisibility> mVisibilities = new EnumMap<>(EGuiElement.class);

    public SettingVisibilities_v1(SettingType_v1 type)
    {
        super(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void assign(Object value) throws IllegalArgumentException
    {
        if (!(value instanceof Map))
        {
            String error = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
            SettingsLog.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
        // A fresh map is built so later changes to the caller's map do not reach this value;
        // EnumMap rejects keys that are not EGuiElement with ClassCastException, but the values
        // are not checked.
        mVisibilities = new EnumMap<>(EGuiElement.class);
        mVisibilities.putAll((Map<EGuiElement, EGuiVisibility>) value);
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // A copy is returned, so callers can change the result without affecting this value.
        return new EnumMap<>(mVisibilities);
    }

    @Override
    public String[] serialize()
    {
        // The array is sized to the map, one line per entry, in element declaration order.
        String[] lines = new String[mVisibilities.size()];
        int i = 0;
        for (Map.Entry<EGuiElement, EGuiVisibility> entry : mVisibilities.entrySet())
        {
            // For example, an entry for Help is written as "Help:" followed by its visibility's
            // constant name.
            lines[i++] = entry.getKey().name() + sSeparator + entry.getValue().name();
        }
        return lines;
    }

    @Override
    public void deserialize(String[] value)
    {
        // Unlike the one-line types, this accepts an empty array, which gives an empty map.
        if (value == null)
        {
            SettingsLog.e(TAG, "deserialize(String[] value) - Value can not be null.");
            throw new IllegalArgumentException("Value can not be null");
        }
        mVisibilities = new EnumMap<>(EGuiElement.class);
        for (String line : value)
        {
            // TextUtils.isEmpty treats both a null line and "" as blank.
            if (TextUtils.isEmpty(line)) continue;
            // The first ":" splits the line, so the visibility part keeps any later colons and
            // then fails valueOf.
            int idx = line.indexOf(sSeparator);
            // A line without a colon yields no element and is skipped as unknown.
            EGuiElement element = idx < 0 ? null : EGuiElement.getValue(line.substring(0, idx));
            if (element == null)
            {
                SettingsLog.dv(TAG, "deserialize - unknown element: " + line);
                continue;
            }
            try
            {
                // valueOf is exact and untrimmed, so a space after the colon makes the lookup
                // fail, and the line is dropped with a warning.
                mVisibilities.put(element, EGuiVisibility.valueOf(line.substring(idx + 1)));
            }
            catch (IllegalArgumentException ex)
            {
                SettingsLog.w(TAG, "deserialize - unknown visibility: " + line);
            }
        }
    }

    @Override
    public SettingValue_v1 clone()
    {
        SettingVisibilities_v1 copy = new SettingVisibilities_v1(mType);
        // The copy gets its own map, so a change to either one leaves the other alone; the
        // constants themselves are shared.
        copy.mVisibilities = new EnumMap<>(mVisibilities);
        return copy;
    }

    @Override
    public boolean equals(SettingValue_v1 value)
    {
        // EnumMap equality compares the entries, so the order of the stored lines does not matter.
        return value instanceof SettingVisibilities_v1 && mVisibilities.equals(((SettingVisibilities_v1) value).mVisibilities);
    }

    @Override
    public AbstractSettingValue newSettingValue()
    {
        // The upgraded type is an enum map keyed by EGuiElement whose values are enum settings of
        // EGuiVisibility.
        AbstractSettingValue result = SettingType.EnumMap(EGuiElement.class, SettingType.Enum(EGuiVisibility.class)).getInstance();
        result.assign(mVisibilities);
        return result;
    }

    @Override
    public AbstractSettingValue newSettingValue(SettingType expectedType)
    {
        // A non-EMAP expected type is logged and still gets the enum-map setting.
        if (expectedType.getBaseType() != SettingType.EBaseType.EMAP)
        {
            SettingsLog.w(TAG, "newSettingValue(SettingType expectedType) - expected type is not supported: " + expectedType.getTypeId());
        }
        return newSettingValue();
    }
}
