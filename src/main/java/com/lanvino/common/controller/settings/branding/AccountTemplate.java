/*
 * Holds a template's identity and four maps: account setting values, global setting overrides, and
 * the two GUI visibility maps. The main constructor gives every account setting a value from its
 * enum default, then writes the template's own account type and template type over Type and
 * TemplateType. The copy constructors put clones of every setting value into the new maps and copy
 * the visibility entries as they are. The getters hand out the live maps, so a caller that changes
 * them changes the template.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * The starting values of a new account of one kind: its account settings, the global settings it
 * overrides, and which settings-screen elements it shows.
 */
public class AccountTemplate
{
    private final int mId;
    private final String mName;
    private final EAccountType mAccountType;
    private final EAccTemplateType mTemplateType;
    private final String mIconUrl;
    private final boolean mAutoEnable;
    private final EnumMap<EAccountSetting, AbstractSettingValue> mSettings = new EnumMap<>(EAccountSetting.class);
    /**
     * Filled only by the copy constructor from its source; getGlobalSettingValue returns null for
     * any setting missing from it.
     */
    private final EnumMap<ESetting, AbstractSettingValue> mGlobalOverrides = new EnumMap<>(ESetting.class);
    private final EnumMap<EGuiElement, EGuiVisibility> mVisibilities = new EnumMap<>(EGuiElement.class);
    private final EnumMap<EGuiElement, EGuiVisibility> mVisibilitiesForAdd = new EnumMap<>(EGuiElement.class);

    public AccountTemplate(int id, String name, EAccountType accountType, EAccTemplateType templateType, String iconUrl, boolean autoEnable)
    {
        mId = id;
        mName = name;
        mAccountType = accountType;
        mTemplateType = templateType;
        mIconUrl = iconUrl;
        mAutoEnable = autoEnable;
        // Gives each setting its own fresh value object holding the enum default, so the map has
        // an entry for every EAccountSetting before Type and TemplateType are set.
        for (EAccountSetting setting : EAccountSetting.values())
        {
            AbstractSettingValue value = setting.getType().getInstance();
            value.assign(setting.getDefaultValue());
            mSettings.put(setting, value);
        }
        set(EAccountSetting.Type, accountType);
        set(EAccountSetting.TemplateType, templateType);
    }

    /** A copy of the template under the given id; its values can be changed without touching the original. */
    public AccountTemplate(int id, AccountTemplate other)
    {
        this(id, other.mName, other);
    }

    /** A copy of the template under the given name, with the same id. */
    public AccountTemplate(String name, AccountTemplate other)
    {
        this(other.mId, name, other);
    }

    private AccountTemplate(int id, String name, AccountTemplate other)
    {
        mId = id;
        mName = name;
        mAccountType = other.mAccountType;
        mTemplateType = other.mTemplateType;
        mIconUrl = other.mIconUrl;
        mAutoEnable = other.mAutoEnable;
        // Each value is put as its clone(), not as the source object, so a value changed in place
        // through one template's getAccountSettings is not the one the other template holds.
        for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : other.mSettings.entrySet()) mSettings.put(entry.getKey(), entry.getValue().clone());
        for (Map.Entry<ESetting, AbstractSettingValue> entry : other.mGlobalOverrides.entrySet()) mGlobalOverrides.put(entry.getKey(), entry.getValue().clone());
        // Visibilities are enum constants, so copying the map entries is enough.
        mVisibilities.putAll(other.mVisibilities);
        mVisibilitiesForAdd.putAll(other.mVisibilitiesForAdd);
    }

    public int getId() { return mId; }

    public String getName() { return mName; }

    public EAccountType getAccountType() { return mAccountType; }

    public EAccTemplateType getTemplateType() { return mTemplateType; }

    public String getIconUrl() { return mIconUrl; }

    /** Whether an account made from the template is enabled at once. */
    public boolean getAutoEnable() { return mAutoEnable; }

    /** Sets an account setting from a Java value or a setting value. */
    public void set(EAccountSetting setting, Object value)
    {
        // A new value object per call replaces the old map entry, so a value object taken earlier
        // from getAccountSettings is no longer the one in the template.
        AbstractSettingValue settingValue = setting.getType().getInstance();
        // A setting value of another SettingType is first turned by convert(null) into a value
        // this type's assign receives; a value of the same type, or a plain Java value such as
        // EAccountType.Sip from the constructor, goes to assign as it is.
        settingValue.assign(value instanceof AbstractSettingValue && !setting.getType().equals(((AbstractSettingValue) value).getType())
                ? ((AbstractSettingValue) value).convert(null) : value);
        mSettings.put(setting, settingValue);
    }

    /** The account settings of the template (every account setting has a value). */
    public EnumMap<EAccountSetting, AbstractSettingValue> getAccountSettings() { return mSettings; }

    /**
     * The key set is a live view of the override map, so removing a key from it removes that
     * override.
     */
    public Set<ESetting> getGlobalOverrides() { return mGlobalOverrides.keySet(); }

    public AbstractSettingValue getGlobalSettingValue(ESetting setting) { return mGlobalOverrides.get(setting); }

    /** How the elements of the account screen show for an account of this template. */
    public Map<EGuiElement, EGuiVisibility> getVisibilities() { return mVisibilities; }

    /** How the elements of the account screen show while an account of this template is added. */
    public Map<EGuiElement, EGuiVisibility> getVisibilitiesForAdd() { return mVisibilitiesForAdd; }
}
