/*
 * Parses each account element's data pairs into a map, builds an EnumMap of account settings from
 * it and writes the results into the numbered Account settings.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element
import java.util.EnumMap

/**
 * Provisioning XML processor, used for handling the account_list section:
 * `<account_list><account><data name="EAccountSetting" value="..."/></account></account_list>`.
 * Each account starts from the generic template of its type and is stored in the next account
 * slot; the slots left over are cleared, so the provisioned list replaces the stored accounts.
 */
class AccountListProcessor : IProvisioningXmlProcessor
{
    override fun process(request: ProvisioningRequest)
    {
        val listElement = request.responseDoc.getElementsByTagName("account_list").item(0) as? Element
        if (listElement == null)
        {
            Log.d(TAG, "process() - account_list not found")
            return
        }

        // Number of slots written below; accounts past this count are never stored.
        val maxAccounts = request.settings.getInt(ESetting.MaxAccounts)
        // Within one account a repeated data name keeps its last value, because associate
        // overwrites earlier keys.
        val accounts = listElement.getElementsByTagName("account").asIterable().map { accountNode ->
            val values = (accountNode as Element).getElementsByTagName("data").asIterable()
                .map { it as Element }
                .associate { it.getAttribute("name") to it.getAttribute("value") }
            // Exact, case-sensitive match against the Type entry; a missing or unmatched type
            // falls back to Sip.
            val type = EAccountType.values().firstOrNull { it.name == values[EAccountSetting.Type.name] } ?: EAccountType.Sip
            val accountSettings = EnumMap<EAccountSetting, AbstractSettingValue<*>>(EAccountSetting::class.java)
            // The clones keep edits to this account off the shared template. With no template, the
            // account holds only the provisioned values.
            request.accountTemplatesProvider.getGenericTemplate(type)?.accountSettings?.forEach { (setting, value) ->
                accountSettings[setting] = value.clone()
            }
            values.forEach { (name, value) ->
                val setting = EAccountSetting.getValue(name)
                if (setting == null)
                {
                    Log.w(TAG, "process() - unknown account setting $name")
                    return@forEach
                }
                // A fresh value of the setting's own type parses the string, then replaces any
                // template value.
                val settingValue = setting.type.instance
                settingValue.assign(value)
                accountSettings[setting] = settingValue
            }
            accountSettings
        }

        Log.d(TAG, "process() - found ${accounts.size} accounts")
        // For example, MaxAccounts 4 with 2 accounts: Account0 and Account1 get them, while
        // Account2 and Account3 are set to null.
        for (id in 0 until maxAccounts)
        {
            request.settings.set(ESetting.valueOf("Account$id"), accounts.getOrNull(id))
        }
    }

    companion object
    {
        private const val TAG = "AccountListProcessor"
    }
}
