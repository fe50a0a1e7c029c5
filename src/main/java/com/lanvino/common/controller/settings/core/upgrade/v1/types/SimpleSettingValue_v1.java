/*
 * Adds one-string reading and writing to the v1 value contract, for values that fit on one line.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

/** A v1 value written on one line, so it can be an element of an array, record, pair or list. */
public abstract class SimpleSettingValue_v1 extends SettingValue_v1
{
    public SimpleSettingValue_v1(SettingType_v1 type)
    {
        super(type);
    }

    /**
     * The shown subclasses return serialize()[0], so this line matches the first line of
     * serialize.
     */
    public abstract String serializeSimple();

    public abstract void deserializeSimple(String value);
}
