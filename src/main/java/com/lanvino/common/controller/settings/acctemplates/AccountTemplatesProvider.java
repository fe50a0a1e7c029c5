/*
 * Keeps an in-memory list of account templates, built in the constructor with one Generic template
 * each for SIP and XMPP, and answers lookups by template type, by name, or by template type
 * together with account type. Every lookup walks the list in insertion order and returns the first
 * match, so the earlier of two templates sharing a key wins. getAccountTemplate reads an account's
 * Type and TemplateType settings as enums and falls back to the Generic template of the account's
 * type.
 */
package com.lanvino.common.controller.settings.acctemplates;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The account templates the app offers: a generic template for each account type. */
public class AccountTemplatesProvider
{
    private final ISettingsReader<ESetting> mSettings;
    private final List<AccountTemplate> mTemplates;
    /**
     * Starts as a weak reference to null rather than as null itself, and holds the observer weakly
     * so the provider alone does not keep it alive.
     */
    private WeakReference<IAccountTemplatesObserver> mObserver = new WeakReference<>(null);

    public AccountTemplatesProvider(ISettingsReader<ESetting> settings)
    {
        mSettings = settings;
        mTemplates = new ArrayList<>();
        // Ids 0 and 1, both Generic and not auto-enabled; each construction fills every account
        // setting with its default, then sets Type and TemplateType to the values passed.
        mTemplates.add(new AccountTemplate(0, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false));
        mTemplates.add(new AccountTemplate(1, "XMPP", EAccountType.Xmpp, EAccTemplateType.Generic, "", false));
    }

    /** The templates of the given template types; with no type given, all templates. */
    public List<AccountTemplate> getAccountTemplates(EAccTemplateType... types)
    {
        List<AccountTemplate> result = new ArrayList<>();
        for (AccountTemplate template : mTemplates)
        {
            // An empty varargs array keeps every template;
            // getAccountTemplates(EAccTemplateType.Provisioned) on the built-in list returns an
            // empty list, since both built-in templates are Generic.
            if (types.length == 0 || Arrays.asList(types).contains(template.getTemplateType())) result.add(template);
        }
        return result;
    }

    public AccountTemplate getAccountTemplateByName(String name)
    {
        for (AccountTemplate template : mTemplates)
        {
            // Case-sensitive: "SIP" finds the first built-in template, while "sip" finds none and
            // gives null.
            if (template.getName().equals(name)) return template;
        }
        return null;
    }

    public AccountTemplate getGenericTemplate(EAccountType accountType)
    {
        return find(EAccTemplateType.Generic, accountType);
    }

    /** The template provisioning made for the account type, or null when there is none. */
    public AccountTemplate getProvisionedTemplate(EAccountType accountType)
    {
        // None of the constructor's templates is Provisioned, so on that list this returns null.
        return find(EAccTemplateType.Provisioned, accountType);
    }

    /** The template an account was made from (by its template type and account type), else the generic one of its type. */
    public AccountTemplate getAccountTemplate(ISettingsReader<EAccountSetting> accountData)
    {
        EAccountType accountType = accountData.getEnum(EAccountSetting.Type, EAccountType.class);
        EAccTemplateType templateType = accountData.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class);
        AccountTemplate template = find(templateType, accountType);
        // Falls back when no template has both types, as for a Provisioned SIP account; for an
        // SmsApi account both lookups fail and null is returned.
        return template != null ? template : getGenericTemplate(accountType);
    }

    public void setAccountTemplatesObserver(IAccountTemplatesObserver observer)
    {
        mObserver = new WeakReference<>(observer);
    }

    private AccountTemplate find(EAccTemplateType templateType, EAccountType accountType)
    {
        for (AccountTemplate template : mTemplates)
        {
            if (template.getTemplateType() == templateType && template.getAccountType() == accountType) return template;
        }
        return null;
    }
}
