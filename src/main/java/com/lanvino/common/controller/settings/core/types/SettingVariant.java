/*
 * Keeps a Variant that is never null and maps it to and from JSON reflectively with GSON. convert
 * can return the Variant, fill an existing one, or read it as an Integer, Boolean or String.
 */
package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.branding.Variant;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class SettingVariant extends AbstractSettingValue<Variant>
{
    public SettingVariant(SettingType type)
    {
        super(type);
        // Starts with an empty Variant, and assign(null) does the same, so the value is never
        // null.
        mValue = new Variant();
    }

    @Override
    public void assign(Object value)
    {
        Variant variant = new Variant();
        // A new Variant is built from a given Variant rather than keeping the caller's object.
        if (value == null) mValue = variant;
        else if (value instanceof Variant) mValue = new Variant((Variant) value);
        else if (value instanceof Integer) { variant.set((int) (Integer) value); mValue = variant; }
        else if (value instanceof Boolean) { variant.set((boolean) (Boolean) value); mValue = variant; }
        else if (value instanceof String) mValue = new Variant((String) value);
        else if (value instanceof SettingVariant) mValue = new Variant(((SettingVariant) value).mValue);
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + getClass().getSimpleName());
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        // A Variant passed in is updated in place and returned, as SettingString does.
        if (toExisting instanceof Variant)
        {
            ((Variant) toExisting).set(mValue);
            return toExisting;
        }
        // The default result is a new Variant built from the value, not the held instance.
        if (typeParams == null || typeParams.length == 0 || typeParams[0] == Variant.class) return new Variant(mValue);
        if (typeParams[0] == Integer.class) return mValue.getInt();
        if (typeParams[0] == Boolean.class) return mValue.getBoolean();
        if (typeParams[0] == String.class) return mValue.getString();
        throw new IllegalArgumentException("Can not convert " + getClass().getSimpleName() + " to " + typeParams[0]);
    }

    /**
     * The Variant's fields are mapped reflectively by GSON in both directions, so changing those
     * fields changes the stored form.
     */
    @Override
    protected JsonElement toJson() { return GSON.toJsonTree(mValue); }

    @Override
    protected void fromJson(JsonElement json) { mValue = GSON.fromJson(json, Variant.class); }
}
