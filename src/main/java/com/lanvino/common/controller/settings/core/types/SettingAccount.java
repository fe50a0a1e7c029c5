package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;

/**
 * One stored account: each account setting with a value of its own type, and the state of each
 * registration channel. Read back as AccountData.
 */
public class SettingAccount extends AbstractSettingValue<EnumMap<EAccountSetting, AbstractSettingValue>>
{
    private static final String TAG = "SettingAccount";
    private static final String SETTINGS = "settings";
    private static final String REGISTRATION = "registration";

    private final Map<ERegistrationChannel, IRegistrationChannelState> mRegistrationState = new EnumMap<>(ERegistrationChannel.class);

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
        mRegistrationState.clear();
        if (value == null) mValue = null;
        else if (value instanceof SettingAccount)
        {
            mValue = ((SettingAccount) value).mValue;
            mRegistrationState.putAll(((SettingAccount) value).mRegistrationState);
        }
        else if (value instanceof AccountData)
        {
            mValue = new EnumMap<>(((AccountData) value).getAccountSettings());
            mRegistrationState.putAll(((AccountData) value).getRegistrationState());
        }
        else if (value instanceof Map)
        {
            mValue = new EnumMap<>(EAccountSetting.class);
            mValue.putAll((Map<EAccountSetting, AbstractSettingValue>) value);
        }
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + mType.getTypeId());
    }

    /** The account as AccountData when that class is asked for, else its settings. */
    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        if (mValue == null) return null;
        if (typeParams != null && typeParams.length > 0 && typeParams[0] == AccountData.class) return new AccountData(mValue, mRegistrationState);
        return mValue;
    }

    @Override
    protected JsonElement toJson()
    {
        JsonObject settings = new JsonObject();
        for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mValue.entrySet())
        {
            settings.add(entry.getKey().name(), entry.getValue().getValue() == null ? null : entry.getValue().toJson());
        }
        JsonObject registration = new JsonObject();
        for (Map.Entry<ERegistrationChannel, IRegistrationChannelState> entry : mRegistrationState.entrySet())
        {
            if (entry.getValue() instanceof Enum)
            {
                registration.addProperty(entry.getKey().name(), entry.getValue().getClass().getName() + ":" + ((Enum<?>) entry.getValue()).name());
            }
        }
        JsonObject object = new JsonObject();
        object.add(SETTINGS, settings);
        object.add(REGISTRATION, registration);
        return object;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void fromJson(JsonElement json)
    {
        mValue = new EnumMap<>(EAccountSetting.class);
        mRegistrationState.clear();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().getAsJsonObject(SETTINGS).entrySet())
        {
            EAccountSetting setting = EAccountSetting.getValue(entry.getKey());
            if (setting == null) continue;
            AbstractSettingValue element = setting.getType().getInstance();
            if (!entry.getValue().isJsonNull()) element.fromJson(entry.getValue());
            mValue.put(setting, element);
        }
        JsonObject registration = json.getAsJsonObject().getAsJsonObject(REGISTRATION);
        if (registration == null) return;
        for (Map.Entry<String, JsonElement> entry : registration.entrySet())
        {
            String state = entry.getValue().getAsString();
            int idx = state.lastIndexOf(':');
            try
            {
                Class enumClass = Class.forName(state.substring(0, idx));
                mRegistrationState.put(ERegistrationChannel.valueOf(entry.getKey()), (IRegistrationChannelState) Enum.valueOf(enumClass, state.substring(idx + 1)));
            }
            catch (ClassNotFoundException | RuntimeException ex)
            {
                SettingsLog.w(TAG, "fromJson - registration state not read: " + entry.getKey() + " " + state);
            }
        }
    }
}
