package com.lanvino.common.controller.settings.core.upgrade;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingAccount;
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingType_v1;
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingValue_v1;
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingsStringEncoder_v1;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.EnumMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings written in the v1 format (type id and value lines per setting) upgraded into the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsUpgradeV1Test
{
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        Settings.get(mContext).destroy();
    }

    private static void upgrade(Settings settings, ESetting setting, SettingType_v1 type, String... lines)
    {
        SettingValue_v1 value = SettingType_v1.getType(type.getTypeId()).getInstance();
        value.deserialize(lines);
        settings.set(setting, value.newSettingValue(setting.getType()));
    }

    @Test
    public void v1SettingsUpgradeIntoTheStoreAndAccountsGetTheirTemplateDefaults()
    {
        String clientKey = "-----BEGIN PRIVATE KEY-----MC4CAQAwBQYDK2VwBCIEIHdL8f1s-----END PRIVATE KEY-----";
        Settings settings = Settings.get(mContext);
        upgrade(settings, ESetting.ProvisioningServerUrl, SettingType_v1.String(), "http://127.0.0.1/prov");
        upgrade(settings, ESetting.SIPPortStart, SettingType_v1.Integer(), "5070");
        upgrade(settings, ESetting.ImPresence, SettingType_v1.Boolean(), "false");
        upgrade(settings, ESetting.ProvisioningRefreshTime, SettingType_v1.Long(), "86400");
        upgrade(settings, ESetting.QuickResponses, SettingType_v1.Array(SettingType_v1.String()),
                SettingsStringEncoder_v1.encodeSeparator("Late | sorry", "|", "%%") + "|Call you back");
        upgrade(settings, ESetting.GuiVisibilities,
                SettingType_v1.List(SettingType_v1.KeyValuePair(SettingType_v1.Enum(EGuiElement.class), SettingType_v1.Enum(EGuiVisibility.class))),
                "Accounts:Hidden", "WifiLock:Readonly");
        upgrade(settings, ESetting.Account0, SettingType_v1.Account(), "UserName:alice", "Domain:example.org", "Type:Sip", "NoSuchSetting:x",
                "MTLSClientPrivateKeyPEM:" + clientKey);
        SettingsUpgradeHelper.addMissingAccSettingDefaultValuesFromBranding(settings, settings.getAccountTemplatesProvider().getAccountTemplates());
        settings.destroy();

        Settings reread = Settings.get(mContext);
        assertEquals("http://127.0.0.1/prov", reread.getStr(ESetting.ProvisioningServerUrl));
        assertEquals(5070, reread.getInt(ESetting.SIPPortStart));
        assertEquals(false, reread.getBool(ESetting.ImPresence));
        assertEquals(86400L, reread.getLong(ESetting.ProvisioningRefreshTime));
        assertEquals(Arrays.asList("Late | sorry", "Call you back"), reread.getList(ESetting.QuickResponses, String.class));
        EnumMap<EGuiElement, EGuiVisibility> visibilities = new EnumMap<>(EGuiElement.class);
        visibilities.put(EGuiElement.Accounts, EGuiVisibility.Hidden);
        visibilities.put(EGuiElement.WifiLock, EGuiVisibility.Readonly);
        assertEquals(visibilities, reread.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class));

        EnumMap<EAccountSetting, AbstractSettingValue> account = ((SettingAccount) reread.getSettingValue(ESetting.Account0)).getAccSettings();
        assertEquals("alice", account.get(EAccountSetting.UserName).getValue());
        assertEquals(EAccountType.Sip, account.get(EAccountSetting.Type).getValue());
        assertTrue(account.containsKey(EAccountSetting.Enabled));
        // The client key, a plain string in v1, is kept and stored encrypted.
        assertEquals(clientKey, account.get(EAccountSetting.MTLSClientPrivateKeyPEM).getValue());
        assertFalse("client key stored in plain", mContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString(ESetting.Account0.name(), "").contains("PRIVATE KEY"));
        assertNull(((SettingAccount) reread.getSettingValue(ESetting.Account1)).getAccSettings());
    }

    @Test
    public void anEmptyV1ListUpgradesAsAnEmptyList()
    {
        Settings settings = Settings.get(mContext);
        // An empty v1 list is written as no lines at all.
        upgrade(settings, ESetting.GuiVisibilities,
                SettingType_v1.List(SettingType_v1.KeyValuePair(SettingType_v1.Enum(EGuiElement.class), SettingType_v1.Enum(EGuiVisibility.class))));
        assertTrue(settings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class).isEmpty());
    }
}
