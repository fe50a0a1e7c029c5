/*
 * Adds the single write operation, set, to the typed reads that ISettingsReader declares.
 */
package com.lanvino.common.controller.settings;

/** Reads and writes settings keyed by the enum T. A value is a Java value or an AbstractSettingValue. */
public interface ISettings<T extends Enum<T>> extends ISettingsReader<T>
{
    void set(T code, Object value);
}
