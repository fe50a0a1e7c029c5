/*
 * Builds the SDK settings objects for an account from its per-account data (AccountData) and the
 * global settings (ISettings). mapSipAccountSettings, mapConversationSettings and
 * mapXmppAccountSettings each create a fresh SDK object and fill it. The wifi flag chooses between
 * the Wi-Fi and mobile variants of network-dependent keys. sipAccountSettingsCompare checks a
 * subset of fields on two SIP settings objects and returns false at the first difference. The
 * remaining methods turn SDK status, reason and error integers into app registration states,
 * user-facing error text or log labels. Every member is static, and the only state kept is the log
 * tag and one constant.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Xmpp;

import java.util.List;
import java.util.Map;

public class ChannelUtils {
    private static final String TAG = "ChannelUtils";
    /**
     * Thirty minutes in seconds (30 * 60 = 1800). It is applied to every SIP settings object,
     * whatever the account data holds.
     */
    private static final int DEFAULT_SESSION_TIME_SECONDS = 30 * 60;

    /**
     * Fills a new SIP AccountSettings step by step. First the keep-alive and registration interval
     * are set for the current network, then identity and auth, then TLS, tunnel or routing, then
     * ports, capabilities, IP version, re-register rules and certificate pinning. The password
     * comes from preSharedSecret, not from the account data. clientCertPublicKey only decides
     * whether IPv6 fallback resolvers are added. When pushNotification is true, push-specific
     * pinned keys can replace the account's required keys. Nothing is cached, so each call returns
     * an independent object.
     */
    public static Account.AccountSettings mapSipAccountSettings(@NonNull Context c, AccountData data, ISettings<ESetting> settingsCtrl, boolean wifi, boolean packetDuplication, String clientCertPublicKey, String preSharedSecret, boolean pushNotification) {
        final Account.AccountSettings sipSettings = new Account.AccountSettings();

        // The transport decides which keep-alive field is filled below. It is also converted with
        // mapToSdkValue further down.
        ESipTransportType sipTransportType = data.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);

        // Example: with UDP on Wi-Fi and KeepAliveWifi = 30, only the UDP keep-alive becomes 30,
        // and the TCP keep-alive keeps its SDK default.
        if (wifi) {
            if (sipTransportType == ESipTransportType.UDP) {
                sipSettings.setUdpKeepAliveTime(data.getInt(EAccountSetting.KeepAliveWifi));
            } else if (sipTransportType == ESipTransportType.TCP || sipTransportType == ESipTransportType.TLS) {
                sipSettings.setTcpKeepAliveTime(data.getInt(EAccountSetting.KeepAliveWifi));
            } else {
                sipSettings.setTcpKeepAliveTime(data.getInt(EAccountSetting.KeepAliveWifi));
                sipSettings.setUdpKeepAliveTime(data.getInt(EAccountSetting.KeepAliveWifi));
            }

            // Wi-Fi and mobile use separate registration intervals. sipAccountSettingsCompare
            // checks this value, so switching networks can make two otherwise equal settings
            // differ.
            sipSettings.setRegistrationIntervalSeconds(data.getInt(EAccountSetting.RegInterval));
        } else {
            if (sipTransportType == ESipTransportType.UDP) {
                sipSettings.setUdpKeepAliveTime(data.getInt(EAccountSetting.KeepAlive3G));
            } else if (sipTransportType == ESipTransportType.TCP || sipTransportType == ESipTransportType.TLS) {
                sipSettings.setTcpKeepAliveTime(data.getInt(EAccountSetting.KeepAlive3G));
            } else {
                sipSettings.setTcpKeepAliveTime(data.getInt(EAccountSetting.KeepAlive3G));
                sipSettings.setUdpKeepAliveTime(data.getInt(EAccountSetting.KeepAlive3G));
            }

            sipSettings.setRegistrationIntervalSeconds(data.getInt(EAccountSetting.RegIntervalMobile));
        }

        // Empty strings are skipped, so the SDK keeps its own default rather than receiving a
        // blank value. The same pattern applies to the next four fields.
        if (!data.getStr(EAccountSetting.AuthName).isEmpty()) {
            sipSettings.setAuthUsername(data.getStr(EAccountSetting.AuthName));
        }

        if (!data.getStr(EAccountSetting.UserName).isEmpty()) {
            sipSettings.setUsername(data.getStr(EAccountSetting.UserName));
        }

        if (!data.getStr(EAccountSetting.DisplayName).isEmpty()) {
            sipSettings.setDisplayName(data.getStr(EAccountSetting.DisplayName));
        }

        if (!data.getStr(EAccountSetting.Domain).isEmpty()) {
            sipSettings.setDomain(data.getStr(EAccountSetting.Domain));
        }

        if (!data.getStr(EAccountSetting.OutProxy).isEmpty()) {
            sipSettings.setOutboundProxy(data.getStr(EAccountSetting.OutProxy));
        }
        // A null or empty secret leaves the password unset. The comparison method checks the
        // password, so a changed secret counts as a settings change.
        if (!TextUtils.isEmpty(preSharedSecret)) {
            sipSettings.setPassword(preSharedSecret);
        }
        // Registrar use follows the account's AllowIncomingCalls flag.
        sipSettings.setUseRegistrar(data.getBool(EAccountSetting.AllowIncomingCalls));
        sipSettings.setSessionTimeSeconds(DEFAULT_SESSION_TIME_SECONDS);
        // The PassiveSessionTimer flag chooses mode 1, otherwise mode 2. The compare method checks
        // this mode.
        if (data.getBool(EAccountSetting.PassiveSessionTimer)) {
            sipSettings.setSessionTimerMode(1);
        } else {
            sipSettings.setSessionTimerMode(2);

        }
        sipSettings.setSipTransportType(sipTransportType.mapToSdkValue());
        // The stored flag is the opposite of the SDK field: VerifyTlsCert = true gives
        // IgnoreCertVerification = false. The tunnel block below uses the same inversion.
        sipSettings.setIgnoreCertVerification(!data.getBool(EAccountSetting.VerifyTlsCert));
        ESslTransportType sslTransport = data.getEnum(EAccountSetting.SSlTransport, ESslTransportType.class);
        // A missing SSL setting falls back to SslHighest, so the switch below always sets a
        // version.
        if (sslTransport == null) {
            sslTransport = ESslTransportType.SslHighest;
        }

        // Maps the enum to the SDK integer, for example TlsV1_2 to 5. Because default shares the
        // SslHighest case, any enum constant without its own case also gets 1000.
        // mapXmppAccountSettings repeats this table, so both places must change together.
        switch (sslTransport) {
            case SslNone:
                sipSettings.setSSLVersion(0);
                break;
            case SslV2:
                sipSettings.setSSLVersion(1);
                break;
            case SslV3:
                sipSettings.setSSLVersion(2);
                break;
            case SslV1_0:
                sipSettings.setSSLVersion(3);
                break;
            case TlsV1_1:
                sipSettings.setSSLVersion(4);
                break;
            case TlsV1_2:
                sipSettings.setSSLVersion(5);
                break;
            default:
            case SslHighest:
                sipSettings.setSSLVersion(1000);
                break;
        }
        // The instance id is used when the account asks for it directly, or when the global push
        // feature and the account's push option are both on. For example, UseInstanceId = false,
        // FeaturePush = true and UsePushNotifications = true gives true.
        sipSettings.setUseInstanceId(data.getBool(EAccountSetting.UseInstanceId) || (settingsCtrl.getBool(ESetting.FeaturePush) && data.getBool(EAccountSetting.UsePushNotifications)));
        // The rinstance flag is written straight onto the underlying nano message rather than
        // through a builder setter.
        sipSettings.getNano().useRinstance = data.getBool(EAccountSetting.UseRinstance);
        // rport and connection reuse (outbound) also come in Wi-Fi and mobile variants.
        // UseOutbound is the first field that sipAccountSettingsCompare checks.
        if (wifi) {
            sipSettings.setUseRport(data.getBool(EAccountSetting.RPortWifi));
            sipSettings.setUseOutbound(data.getBool(EAccountSetting.ConnectionReuseWifi));
        } else {
            sipSettings.setUseRport(data.getBool(EAccountSetting.RPortMobile));
            sipSettings.setUseOutbound(data.getBool(EAccountSetting.ConnectionReuseMobile));
        }
        // Custom headers:
        final List<Map<ESipHeaderElem, Variant>> sipHeaders = settingsCtrl.getList(ESetting.SipCustomHeaders, Map.class);
        // Each header entry stores its numeric fields as strings and parses them here. A missing
        // key or a non-numeric or out-of-int-range value throws and aborts the whole mapping. Only
        // the first entry with action 0 or 3 and with bit 0 set in both Headers and Methods is
        // added as an extra From parameter, and the loop then stops. Example: methods "5" (binary
        // 101), headers "1", action "3" is added, while methods "4" is skipped.
        if (sipHeaders != null && !sipHeaders.isEmpty()) {
            for (int i = 0; i < sipHeaders.size(); i++) {
                Map<ESipHeaderElem, Variant> header = sipHeaders.get(i);
                String name = header.get(ESipHeaderElem.Name).getString();
                String value = header.get(ESipHeaderElem.Value).getString();
                int methods = Integer.parseInt(header.get(ESipHeaderElem.Methods).getString());
                int headers = Integer.parseInt(header.get(ESipHeaderElem.Headers).getString());
                int action = Integer.parseInt(header.get(ESipHeaderElem.Action).getString());
                if ((action == 3 || action == 0)
                        && (headers & 1) == 1
                        && (methods & 1) == 1) {
                    sipSettings.addAdditionalFromParameters(new Account.SipParameterType().setName(name).setValue(value));
                    break;
                }
            }
        }

        // When the global EncodeHashInUri option is off, '#' is listed as a character left
        // unescaped in URIs.
        if (!settingsCtrl.getBool(ESetting.EncodeHashInUri)) {

            sipSettings.setOtherNonEscapedCharsInUri("#");
        }
        // The user agent is the branded form of SipUserAgent. A non-empty prefix is joined in
        // front with one space. Example: prefix "P" and branded text "App 1.0" give "P App 1.0".
        String userAgent = LocalString.getBrandedString(c, settingsCtrl.getStr(ESetting.SipUserAgent));
        if (!TextUtils.isEmpty(settingsCtrl.getStr(ESetting.SipUserAgentPrefix))) {
            userAgent = settingsCtrl.getStr(ESetting.SipUserAgentPrefix) + " " + userAgent;
        }
        sipSettings.setUserAgent(userAgent);
        // The IMS auth header follows the per-account EnableIMS flag.
        sipSettings.setUseImsAuthHeader(data.getBool(EAccountSetting.EnableIMS));

        // Tunnelling needs both the global feature and the per-account flag. Auth realm,
        // outbound-proxy routing, SIP QoS and name servers are set only in the else branch, so
        // they stay unset while a tunnel is configured.
        if (settingsCtrl.getBool(ESetting.FeatureTsmTunnel) && data.getBool(EAccountSetting.UseTsmAcc)) {
            AccountsLog.d(TAG, "Tscf is enabled");
            final String tsmServer = data.getStr(EAccountSetting.TsmSrvAcc);
            final ETsmTransportType tsmTransport = data.getEnum(EAccountSetting.TsmTransportAcc, ETsmTransportType.class);
            int tscfMediaRedundancyFactor = data.getInt(EAccountSetting.TscfMediaRedundancyFactorAcc);
            // Only 0 to 2 is accepted. Any other value, for example 5 or -1, is logged and
            // replaced by 0.
            if (tscfMediaRedundancyFactor < 0 || tscfMediaRedundancyFactor > 2) {
                AccountsLog.e(TAG, "Invalid value of tscfMediaRedundancyFactor " + tscfMediaRedundancyFactor);
                tscfMediaRedundancyFactor = 0;
            }
            // The SDK receives the ordinal of each transport enum. Reordering the constants of
            // ETsmTransportType or ETscfSocketTransportType therefore changes the values sent. A
            // null enum here would throw when ordinal() is called.
            final ETscfSocketTransportType tscfMediaTransport = data.getEnum(EAccountSetting.TscfMediaTransportAcc, ETscfSocketTransportType.class);
            final boolean tscfUseBalancing = data.getBool(EAccountSetting.TscfMediaUseBalancingAcc);
            final boolean tscfUseNagle = data.getBool(EAccountSetting.TscfUseNagleAcc);
            // The tunnel type is fixed at 0, which is the only type whose details
            // sipAccountSettingsCompare inspects. The Nagle flag is inverted: TscfUseNagleAcc =
            // true sends DisableNagleAlgorithm = false.
            sipSettings.setTunnelConfig(new Account.TunnelConfig()
                    .setServer(tsmServer)
                    .setUseTunnel(true)
                    .setTransportType(tsmTransport.ordinal())
                    .setTunnelType(0)
                    .setRedundancyFactor(tscfMediaRedundancyFactor)
                    .setDisableNagleAlgorithm(tscfUseNagle == false)
                    .setDoLoadBalancing(tscfUseBalancing)
                    .setMediaTransportType(tscfMediaTransport.ordinal())
                    .setIgnoreCertVerification(!data.getBool(EAccountSetting.VerifyTlsCert)));
        } else {
            // Outbound Proxy:
            if (!data.getStr(EAccountSetting.AuthRealm).isEmpty()) {
                // The realm is set only when non-empty, so a blank field leaves realm selection to
                // the SDK.
                sipSettings.setAuthRealm(data.getStr(EAccountSetting.AuthRealm));
            }

            sipSettings.setAlwaysRouteViaOutboundProxy(data.getBool(EAccountSetting.AlwaysRouteViaOutboundProxy));

            // The DSCP value is sent only when global QoS is on. Otherwise the field is 0.
            sipSettings.setSipQosSettings(settingsCtrl.getBool(ESetting.Qos) ? settingsCtrl.getInt(ESetting.QosSipDscpValue) : 0);

            //Custom DNS
            String dns1 = data.getStr(EAccountSetting.CustomDns1);
            // Up to four custom resolvers are added in order, and empty slots are skipped. For
            // example, only dns1 and dns3 set gives a list of two.
            String dns2 = data.getStr(EAccountSetting.CustomDns2);
            String dns3 = data.getStr(EAccountSetting.CustomDns3);
            String dns4 = data.getStr(EAccountSetting.CustomDns4);
            AccountsLog.d(TAG, "dns1: " + dns1 + ", dns2: " + dns2 + ", dns3: " + dns3 + ", dns4: " + dns4);
            if (!TextUtils.isEmpty(dns1)) sipSettings.addNameServers(dns1);
            if (!TextUtils.isEmpty(dns2)) sipSettings.addNameServers(dns2);
            if (!TextUtils.isEmpty(dns3)) sipSettings.addNameServers(dns3);
            if (!TextUtils.isEmpty(dns4)) sipSettings.addNameServers(dns4);

            // Fallback resolvers are used only when none of the four custom slots was filled. They
            // go into the additional name-server list, not the main one. The two IPv6 addresses
            // are added only when clientCertPublicKey is non-empty.
            if (sipSettings.getNameServersCount() == 0) {
                sipSettings.addAdditionalNameServers("8.8.8.8");    //google dns
                sipSettings.addAdditionalNameServers("8.8.4.4");    //google dns
                if (!TextUtils.isEmpty(clientCertPublicKey)) {
                    sipSettings.addAdditionalNameServers("2001:4860:4860::8888");   //google dns
                    sipSettings.addAdditionalNameServers("2001:4860:4860::8844");   //google dns
                }
            }
        }
        // Sip port range
        int rstart = settingsCtrl.getInt(ESetting.SIPPortStart);
        // The global SIP port range is passed through as stored. No ordering or range check
        // happens here.
        int rend = settingsCtrl.getInt(ESetting.SIPPortEnd);
        sipSettings.setMinSipPort(rstart);
        sipSettings.setMaxSipPort(rend);
        //Capabilities
        List<String[]> capList = data.getList(EAccountSetting.CapabilityList, String[].class);
        // Each capability is a string array: element 0 is the name and element 1 is the value.
        // Missing or empty elements stay unset, so an empty array still adds a capability with no
        // name or value. A null list adds nothing.
        if (capList != null) {
            for (String[] capability : capList) {
                Account.SipParameterType cap = new Account.SipParameterType();
                if (capability.length > 0 && !TextUtils.isEmpty(capability[0])) {
                    cap.setName(capability[0]);
                }
                if (capability.length > 1 && !TextUtils.isEmpty(capability[1])) {
                    cap.setValue(capability[1]);
                }

                sipSettings.addCapabilities(cap);
            }
        }
        // Automatic retry on transport disconnect is always on.
        sipSettings.setAutoRetryOnTransportDisconnect(true);

        //IPV6
        final EIpVersionType ipVersionType = data.getEnum(wifi ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
        // No stored IP preference defaults to AutoPreferV6, which maps to 3 below. The numbers
        // match those in mapXmppAccountSettings.
        final EIpVersionType ipVersionDefault = ipVersionType == null ? EIpVersionType.AutoPreferV6 : ipVersionType;
        switch (ipVersionDefault) {
            case IPv6:
                sipSettings.setIpVersion(1);
                break;
            case IPv4:
                sipSettings.setIpVersion(0);
                break;
            case AutoPreferV4:
                sipSettings.setIpVersion(2);
                break;
            case AutoPreferV6:
            default:
                sipSettings.setIpVersion(3);
                break;
        }
        // NAT64 support has separate Wi-Fi and mobile flags, like the IP version above.
        sipSettings.setEnableNat64Support(data.getBool(wifi ? EAccountSetting.EnableNat64SupportWifi : EAccountSetting.EnableNat64SupportMobile));

        //Brand specific reRegisterOnResponseTypes
        if ((Utils.Brands.isBrand(c, "BofA"))) {
            sipSettings.clearReRegisterOnResponseTypes();
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(407));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(408));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(503));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(504));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(407));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(408));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(503));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(504));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("SUBSCRIBE").setResponseCode(407));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("SUBSCRIBE").setResponseCode(503));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("SUBSCRIBE").setResponseCode(504));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(407));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(408));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(503));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(504));
        } else {
            // Response Codes
            sipSettings.clearReRegisterOnResponseTypes();
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(407));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(408));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(503));
            sipSettings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(504));
        }

        // Regevent-driven deregistration is a global setting, not a per-account one.
        sipSettings.setEnableRegeventDeregistration(settingsCtrl.getBool(ESetting.EnableRegEventDeregistration));

        sipSettings.setPreferPAssertedIdentity(settingsCtrl.getBool(ESetting.PreferPAssertedIdentity));

        //Certificate public key check
        List<String> requiredList = data.getList(EAccountSetting.CertPublicKeysRequired, String.class);
        // With push active, strict pinning on and a non-empty push key list, the push keys replace
        // the account's required keys entirely instead of being merged. Otherwise the account list
        // is kept. Accepted keys below are never overridden.
        if (pushNotification) {
            List<String> publicKeys = settingsCtrl.getList(ESetting.PushSslPublicKeys, String.class);
            if (settingsCtrl.getBool(ESetting.PushStrictSslCertPinning) && publicKeys != null && !publicKeys.isEmpty()) {
                requiredList = publicKeys;
            }
        }
        // The list is copied element by element into an array. A null or empty list leaves the SDK
        // field unset.
        if (requiredList != null && !requiredList.isEmpty()) {
            String[] requiredKeysArray = new String[requiredList.size()];
            for (int i = 0; i < requiredList.size(); ++i) {
                requiredKeysArray[i] = requiredList.get(i);
            }
            sipSettings.setRequiredCertPublicKeys(requiredKeysArray);
        }
        List<String> acceptedList = data.getList(EAccountSetting.CertPublicKeysAccepted, String.class);
        if (acceptedList != null && !acceptedList.isEmpty()) {
            String[] acceptedKeysArray = new String[acceptedList.size()];
            for (int i = 0; i < acceptedList.size(); ++i) {
                acceptedKeysArray[i] = acceptedList.get(i);
            }
            sipSettings.setAcceptedCertPublicKeys(acceptedKeysArray);
        }

        // The mTLS private key and certificate PEM strings are each set only when non-empty,
        // independently of each other.
        String clientCertKey = data.getStr(EAccountSetting.MTLSClientPrivateKeyPEM);
        if (!TextUtils.isEmpty(clientCertKey)) {
            sipSettings.setUserPrivateKeyPEM(clientCertKey);
        }
        String clientPublicCert = data.getStr(EAccountSetting.MTLSClientCertificatePEM);
        if (!TextUtils.isEmpty(clientPublicCert)) {
            sipSettings.setUserCertificatePEM(clientPublicCert);
        }

        // The Refer-To method parameter option is copied from account data.
        sipSettings.setUseMethodParamInReferTo(data.getBool(EAccountSetting.UseMethodParamInReferTo));
        return sipSettings;
    }

    /**
     * Checks fields in a fixed order and returns false at the first difference, logging which
     * field differed. Strings are compared with Utils.equals, and the rest with !=. Only the
     * fields checked here take part, so a difference elsewhere, such as name servers, port ranges
     * or capabilities, still returns true.
     */
    public static boolean sipAccountSettingsCompare(Account.AccountSettings currentSipAccountSettings, Account.AccountSettings menuSipAccountSettings) {
        if (currentSipAccountSettings.getUseOutbound() != menuSipAccountSettings.getUseOutbound()) {
            AccountsLog.d(TAG, "Outbound mismatch");
            return false;
        }

        if (!Utils.equals(currentSipAccountSettings.getAuthUsername(), menuSipAccountSettings.getAuthUsername())) {
            AccountsLog.d(TAG, "Auth name mismatch");
            return false;
        }

        if (!Utils.equals(currentSipAccountSettings.getUsername(), menuSipAccountSettings.getUsername())) {
            AccountsLog.d(TAG, "Username mismatch");
            return false;
        }

        if (!Utils.equals(currentSipAccountSettings.getDisplayName(), menuSipAccountSettings.getDisplayName())) {
            AccountsLog.d(TAG, "Display name mismatch");
            return false;
        }

        if (!Utils.equals(currentSipAccountSettings.getDomain(), menuSipAccountSettings.getDomain())) {
            AccountsLog.d(TAG, "Domain mismatch");
            return false;
        }

        if (!Utils.equals(currentSipAccountSettings.getOutboundProxy(), menuSipAccountSettings.getOutboundProxy())) {
            AccountsLog.d(TAG, "Proxy mismatch");
            return false;
        }

        // The password compared is whatever mapSipAccountSettings took from preSharedSecret.
        if (!Utils.equals(currentSipAccountSettings.getPassword(), menuSipAccountSettings.getPassword())) {
            AccountsLog.d(TAG, "Password mismatch");
            return false;
        }

        // Wi-Fi and mobile intervals differ when configured differently, so the same account
        // mapped for two networks can fail here.
        if (currentSipAccountSettings.getRegistrationIntervalSeconds() != menuSipAccountSettings.getRegistrationIntervalSeconds()) {
            AccountsLog.d(TAG, "Reg interval mismatch");
            return false;
        }

        if (currentSipAccountSettings.getUseImsAuthHeader() != menuSipAccountSettings.getUseImsAuthHeader()) {
            AccountsLog.d(TAG, "UseIms mismatch");
            return false;
        }

        if (currentSipAccountSettings.getSipTransportType() != menuSipAccountSettings.getSipTransportType()) {
            AccountsLog.d(TAG, "Sip transport type mismatch");
            return false;
        }

        if (currentSipAccountSettings.getUdpKeepAliveTime() != menuSipAccountSettings.getUdpKeepAliveTime()) {
            AccountsLog.d(TAG, "UDP KA mismatch");
            return false;
        }

        if (currentSipAccountSettings.getTcpKeepAliveTime() != menuSipAccountSettings.getTcpKeepAliveTime()) {
            AccountsLog.d(TAG, "TCP KA mismatch");
            return false;
        }

        if (currentSipAccountSettings.getIgnoreCertVerification() != menuSipAccountSettings.getIgnoreCertVerification()) {
            AccountsLog.d(TAG, "IgnoreCert mismatch");
            return false;
        }

        if (currentSipAccountSettings.getSessionTimerMode() != menuSipAccountSettings.getSessionTimerMode()) {
            AccountsLog.d(TAG, "Session timer mode mismatch");
            return false;
        }

        // The source address is compared even though mapSipAccountSettings never sets it, so it
        // differs only if a caller sets it elsewhere.
        if (!Utils.equals(currentSipAccountSettings.getSourceAddress(), menuSipAccountSettings.getSourceAddress())) {
            AccountsLog.d(TAG, "Source address mismatch");
            return false;
        }

        if (currentSipAccountSettings.getUseMethodParamInReferTo() != menuSipAccountSettings.getUseMethodParamInReferTo()) {
            AccountsLog.d(TAG, "Usemethodparaminreferto mismatch");
            return false;
        }

        if (currentSipAccountSettings.getSSLVersion() != menuSipAccountSettings.getSSLVersion()) {
            AccountsLog.d(TAG, "SSL version mismatch");
            return false;
        }

        if (currentSipAccountSettings.getIpVersion() != menuSipAccountSettings.getIpVersion()) {
            AccountsLog.d(TAG, "IP version mismatch");
            return false;
        }

        if (currentSipAccountSettings.getEnableNat64Support() != menuSipAccountSettings.getEnableNat64Support()) {
            AccountsLog.d(TAG, "NAT64 mismatch");
            return false;
        }

        // Fails when exactly one side has a tunnel config. If both are null, the tunnel section is
        // skipped.
        if ((currentSipAccountSettings.getTunnelConfig() == null && menuSipAccountSettings.getTunnelConfig() != null)
                || (currentSipAccountSettings.getTunnelConfig() != null && menuSipAccountSettings.getTunnelConfig() == null)) {
            AccountsLog.d(TAG, "Tunnel config mismatch");
            return false;
        }

        if (currentSipAccountSettings.getTunnelConfig() != null && menuSipAccountSettings.getTunnelConfig() != null) {
            if (currentSipAccountSettings.getTunnelConfig().getTunnelType() != menuSipAccountSettings.getTunnelConfig().getTunnelType()) {
                AccountsLog.d(TAG, "Tunnel type mismatch");
                return false;
            }

            // Only tunnel type 0 has its details compared. For any other type, a matching type
            // value is enough. The tunnel server string is not among the checks.
            if (currentSipAccountSettings.getTunnelConfig().getTunnelType() == 0) {
                if (currentSipAccountSettings.getTunnelConfig().getTransportType() != menuSipAccountSettings.getTunnelConfig().getTransportType()) {
                    AccountsLog.d(TAG, "Tunnel transport type mismatch");
                    return false;
                }

                if (currentSipAccountSettings.getTunnelConfig().getMediaTransportType() != menuSipAccountSettings.getTunnelConfig().getMediaTransportType()) {
                    AccountsLog.d(TAG, "Tunnel media transport type mismatch");
                    return false;
                }

                if (currentSipAccountSettings.getTunnelConfig().getRedundancyFactor() != menuSipAccountSettings.getTunnelConfig().getRedundancyFactor()) {
                    AccountsLog.d(TAG, "Tunnel redundancy factor mismatch");
                    return false;
                }

                if (currentSipAccountSettings.getTunnelConfig().getDisableNagleAlgorithm() != menuSipAccountSettings.getTunnelConfig().getDisableNagleAlgorithm()) {
                    AccountsLog.d(TAG, "Tunnel disable nagle algorithm mismatch");
                    return false;
                }

                if (currentSipAccountSettings.getTunnelConfig().getDoLoadBalancing() != menuSipAccountSettings.getTunnelConfig().getDoLoadBalancing()) {
                    AccountsLog.d(TAG, "Tunnel load balancing mismatch");
                    return false;
                }

                if (currentSipAccountSettings.getTunnelConfig().getIgnoreCertVerification() != menuSipAccountSettings.getTunnelConfig().getIgnoreCertVerification()) {
                    AccountsLog.d(TAG, "Tunnel ignore cert verification mismatch");
                    return false;
                }
            }
        }
        AccountsLog.d(TAG, "Account settings match");
        return true;
    }

    /**
     * Chooses one NAT traversal mode by priority ICE > TURN > STUN > none, using the Wi-Fi or
     * mobile flags. For example, ICE off with TURN and STUN on gives mode 3. The vpn flag appears
     * only in the log line and does not change the result.
     */
    public static Conversation.ConversationSettings mapConversationSettings(AccountData data, ISettings<ESetting> settingsCtrl, boolean wifi, boolean vpn) {
        final Conversation.ConversationSettings natSettings = new Conversation.ConversationSettings();
        // The session name is a constant for every account.
        natSettings.setSessionName("Cpc session");

        final boolean iceEnabled = data.getBool(wifi ? EAccountSetting.UseIceWifi : EAccountSetting.UseIceMobile);
        final boolean stunEnabled = data.getBool(wifi ? EAccountSetting.UseStunWifi : EAccountSetting.UseStunMobile);
        final boolean turnEnabled = data.getBool(wifi ? EAccountSetting.UseTurnWifi : EAccountSetting.UseTurnMobile);

        if (iceEnabled) //ICE or ICE+TURN
        {
            natSettings.setNatTraversalMode(4);
        } else if (turnEnabled) {
            natSettings.setNatTraversalMode(3);
        } else if (stunEnabled) {
            natSettings.setNatTraversalMode(2);
        } else {
            natSettings.setNatTraversalMode(0);
        }

        AccountsLog.d(TAG, "NAT Settings : Ice = " + (iceEnabled ? "On" : "Off") + ", Stun = " + (stunEnabled ? "On" : "Off") + ", Turn = " + (turnEnabled ? "On" : "Off")
                + ", Wifi = " + (wifi ? "On" : "Off") + ", Vpn = " + (vpn ? "On" : "Off") + ", DNS SRV = " + (data.getBool(EAccountSetting.UseDnsSrv) ? "On" : "Off"));

        // Server, TURN username and TURN password are copied only when some traversal mode is on.
        // The server source is 1 with DNS SRV and 2 without. With no traversal, the source is 0
        // and the server fields stay unset.
        if (iceEnabled || turnEnabled || stunEnabled) {
            natSettings.setNatTraversalServerSource(data.getBool(EAccountSetting.UseDnsSrv) ? 1 : 2);
            natSettings.setNatTraversalServer(data.getStr(EAccountSetting.StunTurnSrv));
            natSettings.setTurnUsername(data.getStr(EAccountSetting.TurnSrvUsername));
            natSettings.setTurnPassword(data.getStr(EAccountSetting.TurnSrvPassword));
        } else {
            natSettings.setNatTraversalServerSource(0);
        }

        // The PRACK flag maps to 3 when on and 0 when off.
        natSettings.setPrackMode(data.getBool(EAccountSetting.EnablePRACK) ? 3 : 0);

        //Rtp port range
        int vrstart = settingsCtrl.getInt(ESetting.RTPPortVideoStart);
        // Audio and video RTP ranges come from global settings and are passed through unchecked.
        int vrend = settingsCtrl.getInt(ESetting.RTPPortVideoEnd);
        int rstart = settingsCtrl.getInt(ESetting.RTPPortAudioStart);
        int rend = settingsCtrl.getInt(ESetting.RTPPortAudioEnd);
        natSettings.setMinRtpPortAudio(rstart);
        natSettings.setMaxRtpPortAudio(rend);
        natSettings.setMinRtpPortVideo(vrstart);
        natSettings.setMaxRtpPortVideo(vrend);

        // P-Asserted-Identity and P-Preferred-Identity inclusion are global switches.
        natSettings.setIncludePAssertedIdentity(settingsCtrl.getBool(ESetting.IncludePAssertedIdentity));
        natSettings.setIncludePPreferredIdentity(settingsCtrl.getBool(ESetting.IncludePPreferredIdentity));
        return natSettings;
    }

    /**
     * Builds the XMPP settings. Stanza logging and the local SOCKS5 proxy are always off. The
     * password comes from the account data here, not from a caller argument as it does for SIP.
     * The SSL and IP version tables match those used for SIP.
     */
    public static Xmpp.XmppAccountSettings mapXmppAccountSettings(AccountData data, boolean wifi) {
        final Xmpp.XmppAccountSettings xmppSettings = new Xmpp.XmppAccountSettings();
        xmppSettings.setLogXmppStanzas(false);
        // The keep-alive time and the choice of ping-based keep-alive both come from the account
        // data.
        xmppSettings.setKeepAliveTime(data.getInt(EAccountSetting.XmppKeepalive));
        xmppSettings.setUsePingKeepAlive(data.getBool(EAccountSetting.XmppKeepAliveUsePing));

        if (!data.getStr(EAccountSetting.UserName).isEmpty()) {
            xmppSettings.setUsername(data.getStr(EAccountSetting.UserName));
        }

        // The priority is copied as an int with no range check.
        xmppSettings.setPriority(data.getInt(EAccountSetting.XmppPriority));

        // domain
        final String domain = data.getStr(EAccountSetting.Domain);
        // A trailing ":port" is split off only when everything after the first colon is digits.
        // "example.org:5222" gives domain "example.org" and port 5222. "example.org:abc" or
        // "a:b:5222" keep the whole string as the domain and set no port.
        if (!domain.isEmpty()) {
            xmppSettings.setDomain(domain);
            if (domain.contains(":")) {
                final String portStr = domain.substring(domain.indexOf(":") + 1);
                // The empty check is needed because TextUtils.isDigitsOnly returns true for "",
                // and parseInt("") would throw on input such as "host:". A digit string beyond int
                // range still makes parseInt throw.
                if (!portStr.equals("") && TextUtils.isDigitsOnly(portStr)) {
                    xmppSettings.setPort(Integer.parseInt(portStr));
                    xmppSettings.setDomain(domain.substring(0, domain.indexOf(":")));
                }
            }
        }

        // proxy
        if (!data.getStr(EAccountSetting.OutProxy).isEmpty()) {
            // The outbound proxy key is shared with SIP and is passed as given.
            xmppSettings.setProxy(data.getStr(EAccountSetting.OutProxy));
        }

        // password
        if (!data.getStr(EAccountSetting.Password).isEmpty()) {
            // Unlike the SIP mapping, which uses the preSharedSecret argument, XMPP takes its
            // password from the account's stored Password field.
            xmppSettings.setPassword(data.getStr(EAccountSetting.Password));
        }

        // The same inversion as SIP applies: verifying certificates means not ignoring them.
        xmppSettings.setIgnoreCertVerification(!data.getBool(EAccountSetting.VerifyTlsCert));

        ESslTransportType sslTransport = data.getEnum(EAccountSetting.SSlTransport, ESslTransportType.class);
        if (sslTransport == null) {
            sslTransport = ESslTransportType.SslHighest;
        }

        // Same mapping as the SIP switch. A null setting falls back to SslHighest, which gives
        // 1000.
        switch (sslTransport) {
            case SslNone:
                xmppSettings.setXmppSSLVersion(0);
                break;
            case SslV2:
                xmppSettings.setXmppSSLVersion(1);
                break;
            case SslV3:
                xmppSettings.setXmppSSLVersion(2);
                break;
            case SslV1_0:
                xmppSettings.setXmppSSLVersion(3);
                break;
            case TlsV1_1:
                xmppSettings.setXmppSSLVersion(4);
                break;
            case TlsV1_2:
                xmppSettings.setXmppSSLVersion(5);
                break;
            default:
            case SslHighest:
                xmppSettings.setXmppSSLVersion(1000);
                break;
        }


        // resource
        final String resource = data.getStr(EAccountSetting.XmppResource);
        // The resource is set only when non-empty, so the SDK default applies otherwise.
        if (!TextUtils.isEmpty(resource)) {
            xmppSettings.setResource(resource);
        }

        // certs
        List<String> requiredList = data.getList(EAccountSetting.CertPublicKeysRequired, String.class);
        // For XMPP, required and accepted pinned keys come from the account only. There is no push
        // override like the one in the SIP mapping.
        if (requiredList != null && !requiredList.isEmpty()) {
            String[] requiredKeysArray = new String[requiredList.size()];
            for (int i = 0; i < requiredList.size(); ++i) {
                requiredKeysArray[i] = requiredList.get(i);
            }
            xmppSettings.setRequiredCertPublicKeys(requiredKeysArray);
        }
        List<String> acceptedList = data.getList(EAccountSetting.CertPublicKeysAccepted, String.class);
        if (acceptedList != null && !acceptedList.isEmpty()) {
            String[] acceptedKeysArray = new String[acceptedList.size()];
            for (int i = 0; i < acceptedList.size(); ++i) {
                acceptedKeysArray[i] = acceptedList.get(i);
            }
            xmppSettings.setAcceptedCertPublicKeys(acceptedKeysArray);
        }

        EIpVersionType ipVersionType = data.getEnum(wifi ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
        // A missing preference defaults to AutoPreferV6, which gives 3. The table matches the SIP
        // one.
        EIpVersionType ipVersionDefault = ipVersionType == null ? EIpVersionType.AutoPreferV6 : ipVersionType;
        switch (ipVersionDefault) {

            case IPv6:
                xmppSettings.setXmppIpVersion(1);
                break;
            case IPv4:
                xmppSettings.setXmppIpVersion(0);
                break;
            case AutoPreferV4:
                xmppSettings.setXmppIpVersion(2);
                break;
            case AutoPreferV6:
            default:
                xmppSettings.setXmppIpVersion(3);
                break;
        }

        // The local SOCKS5 proxy is turned off unconditionally.
        xmppSettings.setEnableLocalSocks5Proxy(false);

        return xmppSettings;
    }

    /**
     * Converts an SDK account status and reason into the SIP channel state, and never returns
     * null. The reason codes match the labels in getSdkAccountReasonStr, for example 0 is None, 3
     * is New_Network and 6 is NetworkDeregistered. WaitingToRegister and any unknown status map to
     * RegistrationFailed.
     */
    @NonNull
    public static ESipRegistrationState mapSdkStateToSipChannelState(int sdkAccountState, int reason) {
        switch (sdkAccountState) {
            case Account.AccountStatus_Registered:
                return ESipRegistrationState.Registered;
            case Account.AccountStatus_Failure:
                return ESipRegistrationState.RegistrationFailed;
            case Account.AccountStatus_Unregistered:
                // An Unregistered status counts as a plain unregister only with reason 0. Reason 6
                // is the regevent case, and any other reason, for example 1 (No_Network), is
                // reported as RegistrationFailed.
                switch (reason) {
                    case 6:
                        return ESipRegistrationState.UnregisteredByRegevent;
                    case 0:
                        return ESipRegistrationState.Unregistered;
                    default:
                        return ESipRegistrationState.RegistrationFailed;
                }
            case Account.AccountStatus_Registering:
                return ESipRegistrationState.Registering;
            case Account.AccountStatus_Unregistering:
                return ESipRegistrationState.Unregistering;
            case Account.AccountStatus_WaitingToRegister:
                return ESipRegistrationState.RegistrationFailed;
            case Account.AccountStatus_Refreshing:
                // A refresh caused by reason 3 (New_Network) is shown as Registering. A refresh
                // for any other reason keeps the account shown as Registered.
                switch (reason) {
                    case 3:
                        return ESipRegistrationState.Registering;
                    default:
                        return ESipRegistrationState.Registered;
                }
            default:
                return ESipRegistrationState.RegistrationFailed;
        }
    }

    /**
     * Connecting, Refreshing and WaitingToConnect all map to Registering. This differs from SIP,
     * where waiting to register is reported as a failure. Unknown codes map to RegistrationFailed.
     */
    public static EXmppRegistrationState mapSdkStateToXmppChannelState(int xmppAccountState) {
        switch (xmppAccountState) {
            case Xmpp.Status_Connected:
                return EXmppRegistrationState.Registered;
            case Xmpp.Status_Disconnected:
                return EXmppRegistrationState.Unregistered;
            case Xmpp.Status_Connecting:
            case Xmpp.Status_Refreshing:
            case Xmpp.Status_WaitingToConnect:
                return EXmppRegistrationState.Registering;
            case Xmpp.Status_Disconnecting:
                return EXmppRegistrationState.Unregistering;
            default:
                return EXmppRegistrationState.RegistrationFailed;
        }
    }

    /**
     * Returns display text for an XMPP error code. Code 1 returns errorDetails, or an empty string
     * if there are none. Codes 2 to 16 return a localized resource, or an empty string when the
     * context is null. Any other code prefers errorDetails, else the login-error text followed by
     * a space and the number.
     */
    public static String getXmppErrorDescription(Context c, int error, String errorDetails) {
        String errorText = "";
        switch (error) {
            case 1:
                if (!TextUtils.isEmpty(errorDetails)) {
                    errorText = errorDetails;
                }
                break;
            case 2:
                errorText = c != null ? c.getString(R.string.msgNoHandlerSet) : "";
                break;
            case 3:
                errorText = c != null ? c.getString(R.string.msgIOError) : "";
                break;
            case 4:
                errorText = c != null ? c.getString(R.string.msgDNSError) : "";
                break;
            case 5:
                errorText = c != null ? c.getString(R.string.tUnknownHost) : "";
                break;
            case 6:
                errorText = c != null ? c.getString(R.string.msgConnectionRefused) : "";
                break;
            case 7:
                errorText = c != null ? c.getString(R.string.msgAlreadyEnabled) : "";
                break;
            case 8:
                errorText = c != null ? c.getString(R.string.msgNotEnabled) : "";
                break;
            case 9:
                errorText = c != null ? c.getString(R.string.msgAlreadyConnected) : "";
                break;
            case 10:
                errorText = c != null ? c.getString(R.string.msgNotConnected) : "";
                break;
            case 11:
                errorText = c != null ? c.getString(R.string.msgParseError) : "";
                break;
            case 12:
                errorText = c != null ? c.getString(R.string.msgStreamError) : "";
                break;
            case 13:
                errorText = c != null ? c.getString(R.string.msgTLSFailed) : "";
                break;
            case 14:
                errorText = c != null ? c.getString(R.string.msgCompressionFailed) : "";
                break;
            case 15:
                errorText = c != null ? c.getString(R.string.msgNoSupportedAuth) : "";
                break;
            case 16:
                errorText = c != null ? c.getString(R.string.msgFailedToAuthenticate) : "";
                break;
            default:
                // Example: code 42 with no details and a context gives the login-error text plus "
                // 42". With a null context it gives " 42", including the leading space.
                if (!TextUtils.isEmpty(errorDetails)) {
                    errorText = errorDetails;
                } else {
                    if (c != null) {
                        errorText = c.getString(R.string.tLoginError);
                    }
                    errorText = errorText + " " + error;
                }
                break;
        }
        return errorText;
    }

    /**
     * Turns SDK reason codes into fixed labels for logging. Codes outside 0 to 10 give "Unknown".
     */
    public static String getSdkAccountReasonStr(int reason) {
        switch (reason) {
            case 0:
                return "AccountReason_None";
            case 1:
                return "AccountReason_No_Network";
            case 2:
                return "AccountReason_Restricted_Network";
            case 3:
                return "AccountReason_New_Network";
            case 4:
                return "AccountReason_Server_Response";
            case 5:
                return "AccountReason_Local_Timeout";
            case 6:
                return "AccountReason_NetworkDeregistered";
            case 7:
                return "AccountReason_Tunnel_Failure";
            case 8:
                return "AccountReason_Dns_Failure";
            case 9:
                return "AccountReason_Transport_Protocol_Mismatch";
            case 10:
                return "AccountReason_No_Route_To_Host";
            default:
                return "Unknown";
        }
    }

    /**
     * Turns SDK account status constants into fixed labels for logging. Any other value gives
     * "Unknown".
     */
    public static String getSdkAccountStatusStr(int status) {
        switch (status) {
            case Account.AccountStatus_Registered:
                return "AccountStatus_Registered";
            case Account.AccountStatus_Failure:
                return "AccountStatus_Failure";
            case Account.AccountStatus_Unregistered:
                return "AccountStatus_Unregistered";
            case Account.AccountStatus_Registering:
                return "AccountStatus_Registering";
            case Account.AccountStatus_Unregistering:
                return "AccountStatus_Unregistering";
            case Account.AccountStatus_WaitingToRegister:
                return "AccountStatus_WaitingToRegister";
            case Account.AccountStatus_Refreshing:
                return "AccountStatus_Refreshing";
            default:
                return "Unknown";
        }
    }

}
