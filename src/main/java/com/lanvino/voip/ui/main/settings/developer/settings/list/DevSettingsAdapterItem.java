/*
 * Holds one developer setting row: its display name, its current value as text, an optional
 * default and the setting it belongs to. Only the current value can change, through
 * setCurrentValue. isTurnedOn reads that text as a boolean for toggle rows. Equality and hash
 * cover all four fields, while the unique identifier is the name alone.
 */
package com.lanvino.voip.ui.main.settings.developer.settings.list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

public final class DevSettingsAdapterItem implements IdentifiableDataItem
{
    @NonNull
    private final String mSettingName;
    @NonNull
    private       String mCurrentValue;
    @Nullable
    private final String mDefaultValue;
    @NonNull
    private final ESetting mSettingType;


    public DevSettingsAdapterItem(@NonNull final String i_settingName,
                                  @NonNull final String i_currentValue,
                                  @Nullable final String i_defaultValue,
                                  @NonNull final ESetting i_settingType)
    {
        mSettingName = i_settingName;
        mCurrentValue = i_currentValue;
        mDefaultValue = i_defaultValue;
        mSettingType = i_settingType;
    }

    @NonNull
    public String getSettingName() { return mSettingName; }

    @NonNull
    public String getCurrentValue() { return mCurrentValue; }

    @Nullable
    public String getDefaultValue() { return mDefaultValue; }

    @NonNull
    public ESetting getSettingType() { return mSettingType; }


    public void setCurrentValue(@NonNull final String i_currentValue)
    { mCurrentValue = i_currentValue; }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" is on, while
     * "1", "yes" or an empty value are off.
     */
    public boolean isTurnedOn()
    { return Boolean.parseBoolean(mCurrentValue); }


    @Override
    public String toString() {
        return "DevSettingsAdapterItem{" +
               "mSettingName='" + mSettingName + '\'' +
               ", mCurrentValue='" + mCurrentValue + '\'' +
               ", mDefaultValue='" + mDefaultValue + '\'' +
               ", mSettingType=" + mSettingType +
               '}';
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (!(o instanceof DevSettingsAdapterItem)) return false;

        final DevSettingsAdapterItem that = (DevSettingsAdapterItem) o;

        // The default value is the only nullable field, hence the null-aware comparison. The
        // setting is compared by identity with ==.
        return mSettingName.equals(that.mSettingName) &&
               mCurrentValue.equals(that.mCurrentValue) &&
               ((mDefaultValue != null)
                       ? mDefaultValue.equals(that.mDefaultValue)
                       : (that.mDefaultValue == null)) &&
               mSettingType == that.mSettingType;

    }

    @Override
    public int hashCode()
    {
        // The hash uses the 31 multiplier over the same fields as equals, with 0 for a null
        // default. Since the current value is included, calling setCurrentValue changes an item's
        // hash.
        int result = mSettingName.hashCode();
        result = 31 * result + mCurrentValue.hashCode();
        result = 31 * result + ((mDefaultValue != null) ? mDefaultValue.hashCode() : 0);
        result = 31 * result + mSettingType.hashCode();
        return result;
    }


    // IdentifiableDataItem

    @NonNull
    @Override
    public String getUniqueIdentifier()
    {
        // the setting name alone identifies the item
        return mSettingName;
    }

}
