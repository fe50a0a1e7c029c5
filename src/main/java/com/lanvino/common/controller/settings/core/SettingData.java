/*
 * Immutable row describing one stored setting, every part already turned into text for display.
 */
package com.lanvino.common.controller.settings.core;

/** One stored setting as the settings viewer shows it. */
public class SettingData
{
    public final long id;
    public final String settingStr;
    public final String dataTypeId;
    public final String owner;
    public final String ownerTypeStr;
    public final String originStr;
    public final String data;

    /**
     * Stores the arguments as given; none are checked, so any may be null.
     */
    public SettingData(long id, String settingStr, String dataTypeId, String owner, String ownerTypeStr, String originStr, String data)
    {
        this.id = id;
        this.settingStr = settingStr;
        this.dataTypeId = dataTypeId;
        this.owner = owner;
        this.ownerTypeStr = ownerTypeStr;
        this.originStr = originStr;
        this.data = data;
    }
}
