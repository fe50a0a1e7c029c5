/*
 * Keeps the plain string in memory and inherits SettingString's assign and convert. Only the JSON
 * form differs: toJson encrypts through SettingsStringEncoder_v1 and fromJson decrypts.
 */
package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingsStringEncoder_v1;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A string setting kept encrypted in its stored form. */
public class SettingEncryptedString extends SettingString
{
    public SettingEncryptedString(SettingType type)
    {
        super(type);
    }

    @Override
    protected JsonElement toJson() { return new JsonPrimitive(SettingsStringEncoder_v1.encrypt(mValue)); }

    /**
     * This must stay the inverse of toJson, or a stored value reads back wrong.
     */
    @Override
    protected void fromJson(JsonElement json) { mValue = SettingsStringEncoder_v1.decrypt(json.getAsString()); }
}
