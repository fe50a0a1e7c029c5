/*
 * Lists the settings-screen elements whose visibility branding can set, and links each element to
 * the setting it edits. getSetting finds that setting first in a fixed table of elements whose
 * setting has another name, then by the element's own name among account settings, then among
 * global settings. getValue maps stored text back to an element; SettingVisibilities_v1 reads its
 * lines this way, so the constant names act as stored keys.
 */
package com.lanvino.common.controller.settings.gui;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;

import java.util.EnumMap;
import java.util.Map;

/**
 * The elements of the settings screens that branding can show, make read-only or hide (see
 * ESetting.GuiVisibilities). An element edits the setting named in SETTINGS_OF_OTHER_NAME, else
 * the account setting, else the global setting, of its own name.
 */
public enum EGuiElement implements IGuiElement
{
    /**
     * These constant names are written into stored visibility lines and matched exactly on
     * reading, so renaming or removing one makes stored entries under the old name unknown, and
     * they are dropped; declaration order also fixes the order in which an EnumMap lists them.
     */
    AboutCopyRightsLicensors,
    AboutCounterPathCopyRights,
    AccVideoEnabled,
    AccountIMAPSyncCateg,
    AccountIMAPSyncEnabled,
    AccountIMPres,
    AccountSMS,
    Accounts,
    AddAccountButton,
    AdvancedSettingsGlobalScreen,
    AlwaysOfferVideo,
    AudioGainDialog,
    AutoRecordCalls,
    AutoSendVideo,
    AutoSpeakerOn,
    BWAnywhereEnabled,
    BWAnywhereNumbers,
    BWCFAlwaysEnabled,
    BWCFAlwaysNumber,
    BWCFAlwaysRingSplash,
    BWCFBusyEnabled,
    BWCFBusyNumber,
    BWCFNoAnswerEnabled,
    BWCFNoAnswerNumOfRings,
    BWCFNoAnswerNumber,
    BWChooseAccount,
    BWDndEnabled,
    BWDndRingSplash,
    BWEnterpriseCallsEnabled,
    BWPassword,
    BWRemoteOfficeEnabled,
    BWRemoteOfficeNumber,
    BWSimultaneousRingDoNotRingOnCall,
    BWSimultaneousRingEnabled,
    BWSimultaneousRingNumbers,
    BWUsername,
    BWXspServer,
    BroadworksAnywhere,
    BroadworksCallForwardAlways,
    BroadworksCallForwardBusy,
    BroadworksCallForwardNoAnswer,
    BroadworksDoNotDisturb,
    BroadworksRemoteOffice,
    BroadworksSimultaneousRing,
    CallBlocking,
    CallBlockingEnable,
    CallControlTransfer,
    CallDisposition,
    CallNumberDispBlockingCateg,
    CallStatistics,
    CallStatisticsSystemMenu,
    CellCodecsScreen,
    ChairmanPin,
    ClientCallControlCateg,
    CoBrandingLogo,
    ColorAboutText,
    ColorAuxNavBar,
    ColorBrandDefault,
    ColorBrandTint,
    ColorCallBackground,
    ColorCallKeypadBackground,
    ColorCallNavBar,
    ColorCallText,
    ColorFilterIcon,
    ColorNavBar,
    ColorPhoneBackground,
    ColorPhoneBackgroundDividers,
    ColorPhoneBackgroundExt,
    ColorPhoneCall,
    ColorPhoneNumberBackground,
    ColorPhoneNumberText,
    ColorPhoneSelection,
    ColorPhoneText,
    ColorSegControl,
    ColorSelection,
    ColorTabBar,
    ColorTabIcon,
    ConnReuseMobile,
    ConnReuseWifi,
    CustomColor,
    DeclineOptions,
    DeleteRecordings,
    DeleteScreenRecording,
    DialPlanRules,
    Disable3gCallsAcc,
    DisableVoipCallsAcc,
    EnableBiometricAuthentication,
    ForgotPassword,
    ForgotUsername,
    Help,
    ImAndPresenceCateg,
    ImNotificationChannelSettings,
    LdapFilters,
    LdapSettingsScreen,
    MeetMeConf,
    MobileDN,
    MobileDataCallingMode,
    NatEmulation,
    NatTravStrategy,
    OPUSFB,
    OPUSFB_Wifi,
    PhytterPoints,
    PhytterSettings,
    PreferredNetworkInterface,
    PremiumFeatures,
    PresAgent,
    PreviewScreenRecording,
    ProvPasswordEye,
    ProvRegisterAcct,
    ProvRememberMe,
    ProvServerUrl,
    ProvSkipButton,
    ProvisionLogout,
    PublicPushAutoSend180,
    PublicPushDisableHashToken,
    PublicPushDisableOverrideDomain,
    PublicPushInsertRInstance,
    PublicPushRegistrationRefresh,
    PublicPushTest,
    PublishRefresh,
    PurchasePhytterPoints,
    PushAdvancedSettings,
    RPortMobile,
    RPortWifi,
    ReachabilityCateg,
    RemoteSyncCateg,
    RemoteSyncEnabled,
    RemoteSyncPassword,
    RemoteSyncServer,
    RingtoneNotificationChannel,
    RootAccountPrefScreen,
    SelectPublicPushMode,
    SendLog,
    SendLogWithScreenRecording,
    ShowPassword,
    ShowProvisioningResponse,
    SipProxy,
    SipTransport,
    SmsMessagingCateg,
    SplitSMS,
    StartScreenRecording,
    StopScreenRecording,
    StunTurnPassword,
    StunTurnServ,
    StunTurnUsername,
    SubscribeRefresh,
    TscfMedRedunFactAcc,
    TscfMedTranAcc,
    TscfMedUseLdBalanAcc,
    TscfUseNagleAcc,
    TsmSrvAcc,
    TsmTransportAcc,
    UseCallHeads,
    UseDns,
    UseIceMobile,
    UseIceWifi,
    UsePhoneticSorting,
    UsePushNotifications,
    UseStunMobile,
    UseStunSipMobile,
    UseStunSipWifi,
    UseStunWifi,
    UseTurnMobile,
    UseTurnWifi,
    UserName,
    UserPrefsScreen,
    VideoCallsCateg,
    VideoCodecsScreen,
    ViewRecordings,
    WiFiCodecsScreen,
    WifiCallingMode,
    WifiDataNetworkCateg,
    WifiLock;

    /** Elements whose setting has another name than the element. */
    private static final Map<EGuiElement, Enum<?>> SETTINGS_OF_OTHER_NAME = new EnumMap<>(EGuiElement.class);

    /**
     * This is filled once when the enum class loads and never written afterwards, so lookups see a
     * fixed table; its entries take priority over any account or global setting of the same name.
     */
    static
    {
        // For example, AccVideoEnabled edits the account setting VideoEnabled, not a setting named
        // AccVideoEnabled.
        SETTINGS_OF_OTHER_NAME.put(AccVideoEnabled, EAccountSetting.VideoEnabled);
        SETTINGS_OF_OTHER_NAME.put(AccountIMPres, EAccountSetting.IsIMPresence);
        SETTINGS_OF_OTHER_NAME.put(AccountSMS, EAccountSetting.IsSMS);
        SETTINGS_OF_OTHER_NAME.put(BWUsername, EAccountSetting.BwUserName);
        SETTINGS_OF_OTHER_NAME.put(BWPassword, EAccountSetting.BwPassword);
        SETTINGS_OF_OTHER_NAME.put(ConnReuseWifi, EAccountSetting.ConnectionReuseWifi);
        SETTINGS_OF_OTHER_NAME.put(ConnReuseMobile, EAccountSetting.ConnectionReuseMobile);
        SETTINGS_OF_OTHER_NAME.put(Disable3gCallsAcc, EAccountSetting.Disable3gCallAcc);
        SETTINGS_OF_OTHER_NAME.put(NatTravStrategy, EAccountSetting.NatTraversalStrategy);
        SETTINGS_OF_OTHER_NAME.put(StunTurnServ, EAccountSetting.StunTurnSrv);
        SETTINGS_OF_OTHER_NAME.put(StunTurnUsername, EAccountSetting.TurnSrvUsername);
        SETTINGS_OF_OTHER_NAME.put(StunTurnPassword, EAccountSetting.TurnSrvPassword);
        SETTINGS_OF_OTHER_NAME.put(UseDns, EAccountSetting.UseDnsSrv);
        SETTINGS_OF_OTHER_NAME.put(TscfMedRedunFactAcc, EAccountSetting.TscfMediaRedundancyFactorAcc);
        SETTINGS_OF_OTHER_NAME.put(TscfMedTranAcc, EAccountSetting.TscfMediaTransportAcc);
        SETTINGS_OF_OTHER_NAME.put(TscfMedUseLdBalanAcc, EAccountSetting.TscfMediaUseBalancingAcc);
        SETTINGS_OF_OTHER_NAME.put(MobileDataCallingMode, EAccountSetting.GenbandMobileDataCallingMode);
        SETTINGS_OF_OTHER_NAME.put(WifiCallingMode, EAccountSetting.GenbandAccWifiCallingMode);
        SETTINGS_OF_OTHER_NAME.put(MobileDN, EAccountSetting.GenbandMobileDn);
        SETTINGS_OF_OTHER_NAME.put(PreferredNetworkInterface, EAccountSetting.PreferredNetworkInterfaceType);
        SETTINGS_OF_OTHER_NAME.put(SelectPublicPushMode, EAccountSetting.PublicPushMode);
        // The last entries point at global settings rather than account settings.
        SETTINGS_OF_OTHER_NAME.put(OPUSFB, ESetting.OPUSFBCell);
        SETTINGS_OF_OTHER_NAME.put(OPUSFB_Wifi, ESetting.OPUSFBWifi);
        SETTINGS_OF_OTHER_NAME.put(ProvServerUrl, ESetting.ProvisioningServerUrl);
    }

    @Override
    public String getName()
    {
        // Same as name(), so getValue(getName()) gives back this element.
        return name();
    }

    @Override
    public Enum<?> getSetting()
    {
        // A table entry wins even when a setting with the element's own name also exists.
        Enum<?> otherName = SETTINGS_OF_OTHER_NAME.get(this);
        if (otherName != null) return otherName;
        // Account settings are tried before global ones, so a name that EAccountSetting.getValue
        // resolves goes to the account setting even if a global setting shares it.
        EAccountSetting accountSetting = EAccountSetting.getValue(name());
        if (accountSetting != null) return accountSetting;
        // Global settings are searched linearly by exact name; an element with no match anywhere
        // gives null, which callers must handle.
        for (ESetting setting : ESetting.values())
        {
            if (setting.name().equals(name())) return setting;
        }
        return null;
    }

    @Override
    public IGuiElement getParent()
    {
        // No element here has a parent element; all of them are top-level.
        return null;
    }

    /** The element of that name, or null when there is none. */
    public static EGuiElement getValue(String name)
    {
        // The match is linear, exact and case-sensitive; unlike valueOf, an unknown or null name
        // returns null instead of throwing.
        for (EGuiElement element : values())
        {
            if (element.name().equals(name)) return element;
        }
        return null;
    }
}
