/*
 * Walks every ESetting of the Account type and looks up the matching AccountTemplate from the
 * stored account's Type and TemplateType. It adds clones of the template's values for any account
 * settings that are missing. The setting is written back through ISettings.set only when something
 * was added.
 */
package com.lanvino.common.controller.settings.core.upgrade;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingAccount;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Steps that complete settings brought in from an older format or another app. */
public class SettingsUpgradeHelper
{
    private static final String TAG = "SettingsUpgradeHelper";

    /**
     * Gives every stored account the values of its template (same account type and template
     * type) for the account settings it has no value for.
     */
    public static void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> settings, List<AccountTemplate> templates)
    {
        for (ESetting setting : ESetting.values())
        {
            // SettingType equality compares ids, so only settings whose id is ACC pass.
            if (!setting.getType().equals(SettingType.Account())) continue;
            EnumMap<EAccountSetting, AbstractSettingValue> values = ((SettingAccount) settings.getSettingValue(setting)).getAccSettings();
            // Accounts with no settings map are left as they are.
            if (values == null) continue;
            AccountTemplate template = findTemplate(templates, values);
            if (template == null)
            {
                SettingsLog.w(TAG, "addMissingAccSettingDefaultValuesFromBranding - no template for " + setting.name());
                continue;
            }
            // Works on a copy of the map, so the stored value changes only through settings.set
            // below.
            EnumMap<EAccountSetting, AbstractSettingValue> completed = new EnumMap<>(values);
            for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : template.getAccountSettings().entrySet())
            {
                // Values the account already has are kept. Template values are cloned so no two
                // accounts share one value object.
                if (!completed.containsKey(entry.getKey())) completed.put(entry.getKey(), entry.getValue().clone());
            }
            // Nothing was added, so nothing is written back.
            if (completed.size() == values.size()) continue;
            // A new account value is built and stored instead of editing the old one.
            AbstractSettingValue account = SettingType.Account().getInstance();
            account.assign(completed);
            settings.set(setting, account);
        }
    }

    private static AccountTemplate findTemplate(List<AccountTemplate> templates, Map<EAccountSetting, AbstractSettingValue> values)
    {
        // Both lookups can be null. With no Type, no template can match.
        AbstractSettingValue type = values.get(EAccountSetting.Type);
        AbstractSettingValue templateType = values.get(EAccountSetting.TemplateType);
        for (AccountTemplate template : templates)
        {
            // Matches are by reference to getValue. A missing TemplateType accepts any template of
            // that account type, and the first match in list order is used.
            if (type != null && template.getAccountType() == type.getValue()
                    && (templateType == null || template.getTemplateType() == templateType.getValue())) return template;
        }
        return null;
    }
}
