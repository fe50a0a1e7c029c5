/*
 * Setting value holding one account's settings as a map from each account setting to a value of
 * its own type, stored as a JSON object keyed by the account setting names.
 */
package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.Map;

/** The settings of one stored account: each account setting with a value of its own type. */
public class SettingAccount extends AbstractSettingValue<EnumMap<EAccountSetting, AbstractSettingValue>>
{
    public SettingAccount(SettingType type)
    {
        super(type);
    }

    public void setAccSettings(EnumMap<EAccountSetting, AbstractSettingValue> accSettings) { mValue = accSettings; }

    public EnumMap<EAccountSetting, AbstractSettingValue> getAccSettings() { return mValue; }

    @Override
    @SuppressWarnings("unchecked")
    public void assign(Object value)
    {
        if (value == null) mValue = null;
        else if (value instanceof SettingAccount) mValue = ((SettingAccount) value).mValue;
        else if (value instanceof Map)
        {
            // Copies the entries into a new EnumMap; keys that are not account settings fail with
            // ClassCastException when putAll inserts them.
            mValue = new EnumMap<>(EAccountSetting.class);
            mValue.putAll((Map<EAccountSetting, AbstractSettingValue>) value);
        }
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + mType.getTypeId());
    }

    @Override
    protected JsonElement toJson()
    {
        JsonObject object = new JsonObject();
        for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mValue.entrySet())
        {
            // An entry with a null inner value is written as JSON null, since toJson expects a
            // non-null value.
            object.add(entry.getKey().name(), entry.getValue().getValue() == null ? null : entry.getValue().toJson());
        }
        return object;
    }

    @Override
    protected void fromJson(JsonElement json)
    {
        mValue = new EnumMap<>(EAccountSetting.class);
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
        {
            EAccountSetting setting = EAccountSetting.getValue(entry.getKey());
            // Unknown names are skipped, so unknown stored entries are dropped on read.
            if (setting == null) continue;
            AbstractSettingValue element = setting.getType().getInstance();
            // A JSON null leaves the fresh element empty, matching how toJson wrote null inner
            // values.
            if (!entry.getValue().isJsonNull()) element.fromJson(entry.getValue());
            mValue.put(setting, element);
        }
    }
}
