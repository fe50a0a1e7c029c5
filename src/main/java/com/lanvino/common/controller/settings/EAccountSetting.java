/*
 * Lists each per-account setting as an enum constant that carries its value type, a SettingType,
 * and its default. The constructor only stores the pair, getType and getDefaultValue hand it back,
 * and getValue finds a constant by its exact name. The defaults follow the types: "" for strings
 * and encrypted strings, 0 for integers, true or false for booleans, a constant of the named enum
 * class for enum types, and null for the array types.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.core.types.SettingType;

/** The settings of one account, each with its value type and its default. */
public enum EAccountSetting
{
    /**
     * Each constant gives its type first and its default second. Java numbers the constants by
     * their place here, so one added in the middle shifts the ordinals of those after it. Their
     * names, which getValue matches, stay the same.
     */
    AcceptServerSideAutoAnswer(SettingType.Boolean(), false),
    AccountBalanceUrl(SettingType.String(), ""),
    AccountName(SettingType.String(), ""),
    AllowIncomingCalls(SettingType.Boolean(), true),
    AlwaysOfferVideo(SettingType.Boolean(), false),
    AlwaysRouteViaOutboundProxy(SettingType.Boolean(), false),
    AuthName(SettingType.String(), ""),
    AuthRealm(SettingType.String(), ""),
    /**
     * An enum-typed setting names its enum class in SettingType.Enum, and its default must be a
     * constant of that class, here SAME_DOMAIN of EAutoAcceptRequestType.
     */
    AutoAcceptSubscriptionRequests(SettingType.Enum(EAutoAcceptRequestType.class), EAutoAcceptRequestType.SAME_DOMAIN),
    AutoSendVideo(SettingType.Boolean(), false),
    AutoSpeakerOn(SettingType.Boolean(), false),
    BriaPushServiceAccepted(SettingType.Boolean(), false),
    /**
     * EncryptedString is the type of this setting and of Password, MTLSClientPrivateKeyPEM,
     * RemoteSyncPassword and TurnSrvPassword. All five default to "".
     */
    BwPassword(SettingType.EncryptedString(), ""),
    BwUserName(SettingType.String(), ""),
    CallDisposition(SettingType.Enum(ECallDispositionMode.class), ECallDispositionMode.sendVM),
    CallNumberDisplayBlocking(SettingType.Boolean(), false),
    /**
     * The array-typed settings (this one, the two CertPublicKeys lists and DialPlanRules) default
     * to null rather than to an empty array, so a reader must handle null.
     */
    CapabilityList(SettingType.Array(SettingType.String()), null),
    CertPublicKeysAccepted(SettingType.Array(SettingType.String()), null),
    CertPublicKeysRequired(SettingType.Array(SettingType.String()), null),
    ChairpersonPIN(SettingType.String(), ""),
    ConnectionReuseMobile(SettingType.Boolean(), true),
    ConnectionReuseWifi(SettingType.Boolean(), true),
    CustomDns1(SettingType.String(), ""),
    CustomDns2(SettingType.String(), ""),
    CustomDns3(SettingType.String(), ""),
    CustomDns4(SettingType.String(), ""),
    /**
     * The array elements here are DialPlan objects described through SettingType.AnnotatedClass.
     */
    DialPlanRules(SettingType.Array(SettingType.AnnotatedClass(DialPlan.class)), null),
    Disable3gCallAcc(SettingType.Boolean(), false),
    DisableVoipCallsAcc(SettingType.Boolean(), false),
    DisplayName(SettingType.String(), ""),
    /**
     * Joined after an "@" with UserName by RemoteDebugController to build the name the device
     * registers under.
     */
    Domain(SettingType.String(), ""),
    DtmfType(SettingType.Enum(EDtmfType.class), EDtmfType.RFC),
    EnableIMS(SettingType.Boolean(), false),
    EnableNat64SupportMobile(SettingType.Boolean(), false),
    EnableNat64SupportWifi(SettingType.Boolean(), false),
    EnablePRACK(SettingType.Boolean(), false),
    Enabled(SettingType.Boolean(), true),
    EnabledBefore(SettingType.Boolean(), false),
    EncryptAudio(SettingType.Enum(EEncryptAudio.class), EEncryptAudio.Never),
    FeatureAccountBalanceAcc(SettingType.Boolean(), false),
    GenbandAccCCCDEnable(SettingType.Boolean(), false),
    GenbandAccClidRestrictCode(SettingType.String(), ""),
    GenbandAccDisableCallTransfer(SettingType.Boolean(), false),
    GenbandAccEnableCMCS(SettingType.Boolean(), false),
    GenbandAccEnableCMNone(SettingType.Boolean(), false),
    GenbandAccEnableCMPromptMe(SettingType.Boolean(), false),
    GenbandAccEnableCMVoIP(SettingType.Boolean(), false),
    GenbandAccEnableCallBlocking(SettingType.Boolean(), false),
    GenbandAccEnableCallGrabber(SettingType.Boolean(), false),
    GenbandAccEnableClickToCall(SettingType.Boolean(), false),
    GenbandAccEnableMeetMeConference(SettingType.Boolean(), false),
    GenbandAccEnablePersonalAddressBook(SettingType.Boolean(), false),
    GenbandAccEnablePresenceWatcher(SettingType.Boolean(), false),
    GenbandAccEnablePushToCell(SettingType.Boolean(), false),
    GenbandAccEnableSingleStageDialing(SettingType.Boolean(), false),
    GenbandAccEnableWifiCM(SettingType.Boolean(), false),
    GenbandAccGrabCallEnabled(SettingType.Boolean(), false),
    GenbandAccGrabCallSipUri(SettingType.String(), ""),
    GenbandAccGrabberCSNumber(SettingType.String(), ""),
    GenbandAccIgnoreSopiCertVerify(SettingType.Boolean(), false),
    GenbandAccIgnoreWamCertVerify(SettingType.Boolean(), false),
    GenbandAccImrnRealm(SettingType.String(), ""),
    GenbandAccMeetMeAccessCode(SettingType.String(), ""),
    GenbandAccMeetMeConferenceSipUri(SettingType.String(), ""),
    GenbandAccPresentAllInCalls(SettingType.Boolean(), false),
    GenbandAccSopiServer(SettingType.String(), ""),
    GenbandAccWamUrl(SettingType.String(), ""),
    /**
     * Every Integer-typed setting, this one included, defaults to 0.
     */
    GenbandAccWifiCallingMode(SettingType.Integer(), 0),
    GenbandMobileDataCallingMode(SettingType.Integer(), 0),
    GenbandMobileDn(SettingType.String(), ""),
    GenbandMobileDnProvisioned(SettingType.Boolean(), false),
    GenbandPresenceListUri(SettingType.String(), ""),
    GenbandPresenceMode(SettingType.Integer(), 0),
    GlobalIP(SettingType.Boolean(), false),
    GlobalIP3G(SettingType.Boolean(), false),
    HandOffNumber(SettingType.String(), ""),
    HandleAutoAnswer(SettingType.Boolean(), false),
    Hardwired(SettingType.Boolean(), false),
    Id(SettingType.Integer(), 0),
    IpVersionTypeMobile(SettingType.Enum(EIpVersionType.class), EIpVersionType.IPv4),
    IpVersionTypeWifi(SettingType.Enum(EIpVersionType.class), EIpVersionType.IPv4),
    IsIMPresence(SettingType.Boolean(), true),
    IsPresenceAgent(SettingType.Boolean(), false),
    IsPushActive(SettingType.Boolean(), false),
    IsPushRegistrationFailure(SettingType.Boolean(), false),
    IsSMS(SettingType.Boolean(), false),
    KeepAlive3G(SettingType.Integer(), 0),
    KeepAliveWifi(SettingType.Integer(), 0),
    MTLSClientCertificatePEM(SettingType.String(), ""),
    MTLSClientPrivateKeyPEM(SettingType.EncryptedString(), ""),
    MwiSubscription(SettingType.Boolean(), true),
    MwiWaitingMsg(SettingType.String(), ""),
    NatEmulation(SettingType.Boolean(), false),
    NatTraversalStrategy(SettingType.Enum(ENatTravStrategy.class), ENatTravStrategy.Custom),
    NewVMCount(SettingType.Integer(), 0),
    Nickname(SettingType.String(), ""),
    OutProxy(SettingType.String(), ""),
    PassiveSessionTimer(SettingType.Boolean(), false),
    Password(SettingType.EncryptedString(), ""),
    Points(SettingType.String(), ""),
    PreferredNetworkInterfaceType(SettingType.Enum(ENetworkInterfaceType.class), ENetworkInterfaceType.Default),
    ProvisioningDialPlan(SettingType.String(), ""),
    PublicPushAutoSend180(SettingType.Boolean(), false),
    PublicPushDisableHashToken(SettingType.Boolean(), false),
    PublicPushDisableOverrideDomain(SettingType.Boolean(), false),
    PublicPushInsertRInstance(SettingType.Boolean(), false),
    PublicPushMode(SettingType.Enum(EPublicPushType.class), EPublicPushType.SingleAlternate),
    PublicPushRegistrationRefresh(SettingType.Integer(), 0),
    PublishRefresh(SettingType.Integer(), 0),
    PullCallEnabled(SettingType.Boolean(), false),
    PushAccountCreated(SettingType.Boolean(), false),
    PushAccountUUID(SettingType.String(), ""),
    PushUsesSingleInstance(SettingType.Boolean(), false),
    RPortMobile(SettingType.Boolean(), true),
    RPortWifi(SettingType.Boolean(), true),
    RegInterval(SettingType.Integer(), 0),
    RegIntervalMobile(SettingType.Integer(), 0),
    RemoteSyncEnabled(SettingType.Boolean(), false),
    RemoteSyncPassword(SettingType.EncryptedString(), ""),
    RemoteSyncServer(SettingType.String(), ""),
    RemoteSyncSupported(SettingType.Boolean(), false),
    /**
     * getValue needs the name exactly as spelt here, so "SslTransport" finds nothing.
     */
    SSlTransport(SettingType.Enum(ESslTransportType.class), ESslTransportType.SslHighest),
    SavedVMCount(SettingType.Integer(), 0),
    SeenRegistered(SettingType.Boolean(), false),
    ServingClusterUrl(SettingType.String(), ""),
    ShowPassword(SettingType.Boolean(), false),
    SingleReg(SettingType.Boolean(), true),
    SipProxy(SettingType.String(), ""),
    SipTransport(SettingType.Enum(ESipTransportType.class), ESipTransportType.UDP),
    SplitSMS(SettingType.Boolean(), false),
    StunTurnSrv(SettingType.String(), ""),
    SubscribeRefresh(SettingType.Integer(), 0),
    TelUri(SettingType.Boolean(), false),
    TemplateType(SettingType.Enum(EAccTemplateType.class), EAccTemplateType.Generic),
    TscfMediaRedundancyFactorAcc(SettingType.Integer(), 0),
    TscfMediaTransportAcc(SettingType.Enum(ETscfSocketTransportType.class), ETscfSocketTransportType.Auto),
    TscfMediaUseBalancingAcc(SettingType.Boolean(), false),
    TscfUseNagleAcc(SettingType.Boolean(), false),
    TsmSrvAcc(SettingType.String(), ""),
    TsmTransportAcc(SettingType.Enum(ETsmTransportType.class), ETsmTransportType.Auto),
    TurnSrvPassword(SettingType.EncryptedString(), ""),
    TurnSrvUsername(SettingType.String(), ""),
    Type(SettingType.Enum(EAccountType.class), EAccountType.Sip),
    UseDnsSrv(SettingType.Boolean(), true),
    UseIceMobile(SettingType.Boolean(), false),
    UseIceWifi(SettingType.Boolean(), false),
    UseInstanceId(SettingType.Boolean(), false),
    UseMethodParamInReferTo(SettingType.Boolean(), false),
    UsePushNotifications(SettingType.Boolean(), false),
    UseRinstance(SettingType.Boolean(), false),
    UseStunMobile(SettingType.Boolean(), false),
    UseStunSipMobile(SettingType.Boolean(), false),
    UseStunSipWifi(SettingType.Boolean(), false),
    UseStunWifi(SettingType.Boolean(), false),
    UseTsmAcc(SettingType.Boolean(), false),
    UseTurnMobile(SettingType.Boolean(), false),
    UseTurnWifi(SettingType.Boolean(), false),
    UserName(SettingType.String(), ""),
    VMNumber(SettingType.String(), ""),
    VerifyTlsCert(SettingType.Boolean(), true),
    VideoEnabled(SettingType.Boolean(), false),
    XmppKeepAliveUsePing(SettingType.Boolean(), false),
    XmppKeepalive(SettingType.Integer(), 0),
    XmppPriority(SettingType.Integer(), 0),
    XmppPushAccountHandle(SettingType.Integer(), 0),
    /**
     * The semicolon ends the constant list; the fields and methods below are shared by all
     * constants.
     */
    XmppResource(SettingType.String(), "");

    /**
     * Describes the value's kind; nothing in this enum checks that a default matches it, so the
     * two pairs are kept in step by hand.
     */
    private final SettingType mType;
    /**
     * An Object, since defaults range over Boolean, String, Integer, enum constants and null.
     */
    private final Object mDefaultValue;

    EAccountSetting(SettingType type, Object defaultValue)
    {
        mType = type;
        mDefaultValue = defaultValue;
    }

    public SettingType getType()
    {
        return mType;
    }

    /** The value the setting has until an account template or the user sets one (null for none). */
    public Object getDefaultValue()
    {
        return mDefaultValue;
    }

    /** The account setting of that name, or null when there is none. */
    public static EAccountSetting getValue(String name)
    {
        // Walks values() on each call, comparing case-sensitively. Unlike valueOf, which throws
        // for an unknown name, an unknown name or null here just gives null, because equals(null)
        // is false.
        for (EAccountSetting setting : values())
        {
            if (setting.name().equals(name)) return setting;
        }
        return null;
    }
}
