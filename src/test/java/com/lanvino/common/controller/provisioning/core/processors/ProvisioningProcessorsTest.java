/*
 * Feeds hand-written provisioning XML straight to the response processors, with no server, by
 * parsing it into a DOM. The DOM and a settings transaction are attached to a login request. Each
 * processor reads its own section of the document into the transaction, and settings change only
 * at commitUpdates. One test runs every processor on a full response. The other checks
 * LoginResponseProcessor alone, on a refusal and on a document with no login answer. The settings
 * singleton is destroyed after each test.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisioningProcessorsTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        Settings.get(mContext).destroy();
    }

    private ProvisioningRequest request(Settings.Transaction transaction, String response) throws Exception
    {
        // Builds a login request and sets its parsed response and settings transaction directly,
        // so processors can run on it without a network call.
        ProvisioningRequest request = new ProvisioningRequest(ProvisioningRequest.ERequestType.Login,
                "http://127.0.0.1/prov", "alice", "pw", "", mContext);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(response)));
        request.setResponseDoc(doc);
        request.setSettings(transaction);
        return request;
    }

    @Test
    public void responseSectionsAreReadIntoSettingsAndAccounts() throws Exception
    {
        Settings settings = Settings.get(mContext);
        // A stale account is placed in the second slot first, to show that applying the account
        // list clears slots the response does not fill.
        Map<EAccountSetting, AbstractSettingValue> stale = new EnumMap<>(EAccountSetting.class);
        AbstractSettingValue staleUser = EAccountSetting.UserName.getType().getInstance();
        staleUser.assign("bob");
        stale.put(EAccountSetting.UserName, staleUser);
        settings.set(ESetting.Account1, stale);
        // The response also names an unknown core setting, which is passed over without failing
        // the run.
        String response = "<cpc_mobile version=\"1.0\">"
                + "<login_response success=\"true\" message=\"OK\"/>"
                + "<core_data><data name=\"ProvisioningRefreshTimeValue\" value=\"3600\"/>"
                + "<data name=\"NoSuchSetting\" value=\"x\"/></core_data>"
                + "<app_data><data name=\"ProvisioningTimeoutSeconds\" value=\"12\"/></app_data>"
                + "<gui_view_list><gui_view name=\"Accounts\" visibility=\"Hidden\"/></gui_view_list>"
                + "<account_list><account><data name=\"UserName\" value=\"alice\"/>"
                + "<data name=\"Domain\" value=\"example.org\"/></account></account_list>"
                + "</cpc_mobile>";
        // The processors write into this transaction, and nothing reaches settings before
        // commitUpdates.
        Settings.Transaction transaction = settings.startTransaction();
        ProvisioningRequest request = request(transaction, response);

        new LoginResponseProcessor().process(request);
        new CoreDataProcessor().process(request);
        new AppDataProcessor().process(request);
        new GuiViewListProcessor().process(request);
        new AccountListProcessor().process(request);
        // The response has no LDAP section, and its processor still runs without error.
        new LdapDataProcessor().process(request);
        transaction.commitUpdates();

        assertTrue(request.isResponseSuccess());
        assertEquals("OK", request.getResponseMessage());
        assertEquals("3600", settings.getStr(ESetting.ProvisioningRefreshTimeValue));
        // The app_data value arrives as text and is read back as the integer 12.
        assertEquals(12, settings.getInt(ESetting.ProvisioningTimeoutSeconds));
        // The gui_view entry's name and visibility attribute become the visibility stored for that
        // GUI element.
        assertEquals(EGuiVisibility.Hidden, new GuiVisibilityStore(settings).getGuiVisibility(EGuiElement.Accounts));
        @SuppressWarnings("unchecked")
        Map<EAccountSetting, AbstractSettingValue> account =
                (Map<EAccountSetting, AbstractSettingValue>) settings.getSettingValue(ESetting.Account0).convert(null);
        assertEquals("alice", account.get(EAccountSetting.UserName).getValue());
        assertEquals("example.org", account.get(EAccountSetting.Domain).getValue());
        // The stale second account is gone: convert returns null for Account1.
        assertNull(settings.getSettingValue(ESetting.Account1).convert(null));
    }

    @Test
    public void loginResponseTellsARefusalAndAMissingAnswerIsAnError() throws Exception
    {
        Settings settings = Settings.get(mContext);
        // Each request here gets its own transaction, which is never committed, since only the
        // request's parsed fields are checked.
        ProvisioningRequest refused = request(settings.startTransaction(),
                "<cpc_mobile><login_response success=\"false\" message=\"Suspended\"/></cpc_mobile>");
        new LoginResponseProcessor().process(refused);
        assertFalse(refused.isResponseSuccess());
        assertEquals("Suspended", refused.getResponseMessage());

        // A document without login_response makes the processor throw IllegalStateException; any
        // other outcome fails the test.
        ProvisioningRequest improper = request(settings.startTransaction(), "<cpc_mobile/>");
        try
        {
            new LoginResponseProcessor().process(improper);
            // This line is reached only if process returned normally.
            throw new AssertionError("no login_response must fail");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
