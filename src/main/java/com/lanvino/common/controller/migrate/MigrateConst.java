/*
 * Shared constants for moving data between Bria apps: the intent action, extra keys, request
 * names, internal message codes, a timeout, package names, version-code thresholds and the lists
 * of settings to migrate. EMigrateApp builds its service-path ranges from the package-private
 * version codes. MigrateCtrl uses the retail thresholds to decide whether an installed app is new
 * enough to migrate from, and uses RETAIL_ONLY_ACCEPTING_APPS to limit which sources a
 * generic-brand app may offer. The class keeps no state; every field is static final.
 */
package com.lanvino.common.controller.migrate;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Only static constants live here, so nothing needs an instance and call order never matters.
 */
public class MigrateConst {
    
    /**
     * When the running app's own package is in this set, MigrateCtrl.checksOut accepts only
     * EMigrateApp.Bria and EMigrateApp.BriaTablet as sources; any other app accepts every
     * installed source except itself. The two names used here are declared further down, which
     * still works because they are constant string expressions inlined at compile time; if either
     * became non-constant, it would still be null when this set is built.
     */
    public static final Set<String> RETAIL_ONLY_ACCEPTING_APPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            MigrateConst.GENERIC_BRAND_PACKAGE_NAME,
            MigrateConst.GENERIC_BRAND_BETA_PACKAGE_NAME
    )));
    
    /** Intent action name to migrate a user setting from one Bria app to another. */
    public static final String INTENT_ACTION = "migrate";
    
    /**
     * Key of the extra that carries the request type, which is one of the request strings grouped
     * below.
     */
    public static final String INTENT_EXTRA_REQUEST = "request";
    
    // Request types
    public static final String INTENT_EXTRA_REQUEST_DISCOVER = "request_discover";
    public static final String INTENT_EXTRA_REQUEST_END_SESSION = "request_end_session";
    
    // Request extras
    public static final String INTENT_EXTRA_SESSION_ID = "migrate_session_id";
    /**
     * Sent together with the session id, so both values must travel in the same request.
     */
    public static final String INTENT_EXTRA_SESSION_KEY = "migrate_session_key";
    
    // Request types
    public static final String INTENT_EXTRA_REQUEST_GET_SETTINGS = "request_get_settngs";
    /**
     * The get-requests each ask for one block of data, matching the separate import blocks that
     * MigrateCtrl.migrateImport can request.
     */
    public static final String INTENT_EXTRA_REQUEST_GET_CONTACTS = "request_get_contacts";
    public static final String INTENT_EXTRA_REQUEST_GET_CALLLOG = "request_get_calllog";
    public static final String INTENT_EXTRA_REQUEST_GET_IM = "request_get_im";
    
    public static final String INTENT_EXTRA_MESSENGER = "migrate_messenger";
    
    public static final String INTENT_EXTRA_SETTINGS = "migrate_settings";
    
    // Response constants
    public static final String RESPONSE_SESSION_ID = "response_session_id";

    public static final String RESPONSE_DATA_NEW_SETTINGS = "response_data_new_settings";
    
    /** If a request doesn't get any response for this long, assume the source app doesn't respond and stop the task. */
    public static final int REQUEST_TIMEOUT_SEC = 30;
    
    // internal messages for MigrateImport
    public static final int MSG_DISCOVER_RESPONSE = 1;
    /**
     * The message codes 1 to 9 must stay unique, because a handler tells the responses apart only
     * by these integers.
     */
    public static final int MSG_GET_SETTINGS_RESPONSE = 2;
    /**
     * Kept so that source apps on older versions still get an answer; newer apps reply with
     * MSG_GET_CALLLOG_RESPONSE instead.
     */
    public static final int MSG_GET_CALLLOG_OLD_RESPONSE = 3; //Deprecated; for old app versions
    public static final int MSG_GET_IM_RESPONSE = 4;
    public static final int MSG_GET_CONTACTS_RESPONSE = 5;
    
    /**
     * A denied request and a timeout are failure outcomes, and MigrateCtrl rolls back the settings
     * transaction on any final state other than success.
     */
    public static final int MSG_REQUEST_DENIED = 6;
    public static final int MSG_TIMEOUT = 7;
    
    public static final int MSG_GET_IM_STORIO_RESPONSE = 8;  // important note: ORDINALS MUST MATCH MigrateExport!!
    public static final int MSG_GET_CALLLOG_RESPONSE = 9;    // replaces MSG_GET_CALLLOG_OLD


    public static final String RESPONSE_DATA = "response_data";

    /**
     * Both generic-brand names feed RETAIL_ONLY_ACCEPTING_APPS, and this one is also the package
     * of EMigrateApp.BriaMobile.
     */
    public static final String GENERIC_BRAND_PACKAGE_NAME = "com.rendator.bria";
    public static final String GENERIC_BRAND_BETA_PACKAGE_NAME = "com.rendator.bria.beta";

    /**
     * Boundary between the two service-path ranges in EMigrateApp: the older range ends at 356 and
     * the newer one starts there, so which service class a Bria or Bria Stretto source uses
     * depends on which side of 356 its version code falls.
     */
    static final int SERVICE_PATH_CHANGE_1 = 356;
    
    /**
     * Minimum source version on phone builds in MigrateCtrl.isValidVersionCode. For example, a
     * source at version code 180 is rejected here, since 180 < 196, but would pass on a tablet
     * build, where 180 >= 162.
     */
    static final int RETAIL_VERSION_CODE_SMARTPHONE = 196;
    
    /**
     * Minimum source version on tablet builds, which is also the start of the only service-path
     * range of both tablet entries in EMigrateApp.
     */
    static final int RETAIL_VERSION_CODE_TABLET = 162;
    
    /**
     * Global settings copied during migration. Account0 to Account25 give 26 account slots,
     * followed by call, IM, audio, codec, video, notification, LDAP and sync options.
     */
    public static final ESetting[] USER_SETTINGS = new ESetting[] { 
    ESetting.Account0,
    ESetting.Account1,
    ESetting.Account2,
    ESetting.Account3,
    ESetting.Account4,
    ESetting.Account5,
    ESetting.Account6,
    ESetting.Account7,
    ESetting.Account8,
    ESetting.Account9,
    ESetting.Account10,
    ESetting.Account11,
    ESetting.Account12,
    ESetting.Account13,
    ESetting.Account14,
    ESetting.Account15,
    ESetting.Account16,
    ESetting.Account17,
    ESetting.Account18,
    ESetting.Account19,
    ESetting.Account20,
    ESetting.Account21,
    ESetting.Account22,
    ESetting.Account23,
    ESetting.Account24,
    ESetting.Account25,
    ESetting.Allow3gCall,
    ESetting.AllowVoipCalls,
    ESetting.PlayRingtone,
    ESetting.Vibrate,
    ESetting.ContactImage,
    ESetting.Ringtone,
    ESetting.UseCallHeads,
    ESetting.ImPresence,
    ESetting.ImAlertSound,
    ESetting.ImAlertVibration,
    ESetting.ImAlertTextTone,
    ESetting.ImFocusTab,
    ESetting.AutoRecordCalls,
    ESetting.PlayMusicOnHold,
    ESetting.NativeCallInterruption,
    ESetting.PlayKeypadTone,
    ESetting.CallIntercept,
    ESetting.WifiLock,
    ESetting.AutoStartOnBoot,
    ESetting.ShowPacketLoss,
    ESetting.SingleTouchtoCall,
    ESetting.AutoRecordMultiState,
    ESetting.ProvisioningAutoLogin,
    ESetting.ContactSortOrder,
    ESetting.ContactDisplayOrder,
    ESetting.UsePhoneticSorting,
    ESetting.UseLEDNotifications,
    ESetting.ForwardCalls,
    ESetting.ForwardToNumber,
    ESetting.CustomPrefixCallingEnabled,
    ESetting.CustomPrefixCallingNumber,
    ESetting.UseBluetooth,
    ESetting.Vad,
    ESetting.Qos,
    ESetting.QosSipDscpValue,
    ESetting.QosRtpDscpValue,
    ESetting.QosAudioDscpValue,
    ESetting.QosVideoDscpValue,
    ESetting.NoiseReduction,
    ESetting.EchoCancellation,
    ESetting.ForceAudioTrackApi,
    ESetting.ForceSoftwareAEC,
    ESetting.ForceSoftwareNS,
    ESetting.RTPPortStart,
    ESetting.SIPPortStart,
    ESetting.SIPPortEnd,
    ESetting.RTPPortAudioStart,
    ESetting.RTPPortAudioEnd,
    ESetting.RTPPortVideoStart,
    ESetting.RTPPortVideoEnd,
    ESetting.MicrophoneGain,
    ESetting.SpeakerGain,
    ESetting.AutoGainControl,
    ESetting.AECMode,
    ESetting.AECModeHeadset,
    ESetting.AECModeSpeaker,
    ESetting.ECAudioEffect,
    ESetting.NSAudioEffect,
    ESetting.NSModeHeadset,
    ESetting.NSModeSpeaker,
    ESetting.G711uCell,
    ESetting.G711aCell,
    ESetting.G722Cell,
    ESetting.GSMCell,
    ESetting.ILBCCell,
    ESetting.G729Cell,
    ESetting.SILKNBCell,
    ESetting.SILKWBCell,
    ESetting.SILKHDCell,
    ESetting.OPUSFBCell,                    
    ESetting.SPEEXNBCell,
    ESetting.SPEEXWBCell,
    ESetting.G711uWifi,
    ESetting.G711aWifi,
    ESetting.G722Wifi,
    ESetting.GSMWifi,
    ESetting.ILBCWifi,
    ESetting.G729Wifi,
    ESetting.SILKNBWifi,
    ESetting.SILKWBWifi,
    ESetting.SILKHDWifi,
    ESetting.OPUSFBWifi,                    
    ESetting.SPEEXNBWifi,
    ESetting.SPEEXWBWifi,
    ESetting.CodecPrioritiesCell,
    ESetting.CodecPrioritiesWifi,
    ESetting.VideoCodecPriorities,
    ESetting.PlaybackStream,
    ESetting.EncodeHashInUri,
    ESetting.H264,
    ESetting.VP8,    
    ESetting.VerifyHttpsCert,
    ESetting.VerboseLogging,         
    ESetting.VideoEnabled,
    ESetting.VideoQualityWifi,
    ESetting.VideoQualityMobile,
    ESetting.SendLandscape,
    ESetting.NotificationsEnabled,
    ESetting.NotificationsActiveCallEnabled,
    ESetting.NotificationsMissedCallEnabled,
    ESetting.NotificationsVoicemailEnabled,
    ESetting.NotificationsIMEnabled,
    ESetting.NotificationsSMSEnabled,
    ESetting.LdapUserName,
    ESetting.LdapPassword,
    ESetting.LdapServer,
    ESetting.LdapRootDN,
    ESetting.LdapSearchBaseDN,
    ESetting.LdapSearchScope,
    ESetting.LdapUseSSL,
    ESetting.LdapEncryption,
    ESetting.LdapCertStrategy,
    ESetting.LdapFilterDisplayName,
    ESetting.LdapFilterFirstName,
    ESetting.LdapFilterLastName,
    ESetting.LdapFilterSoftphone,
    ESetting.LdapFilterJobTitle,
    ESetting.LdapFilterDepartment,
    ESetting.LdapFilterCity,
    ESetting.LdapFilterWorkPhone,
    ESetting.LdapFilterOfficePhone,
    ESetting.LdapFilterHomePhone,
    ESetting.LdapFilterMobilePhone,
    ESetting.LdapFilterEmail,
    ESetting.LdapFilterJabber,
    ESetting.NabSyncEnabled,
    ESetting.NabSyncAllowWifiOnly,
    ESetting.ShowUriDomain,
    ESetting.ImPresenceData,
    ESetting.QuickResponses,
    ESetting.CallReminderEnabled,
    ESetting.CallReminderDelay,
    ESetting.UseHardwareEncoding,
    ESetting.UseHardwareDecoding,
    };
    
    /**
     * Settings kept apart from USER_SETTINGS; this list holds only the SMS setting.
     */
    public static final ESetting[] GENERIC_USER_SETTINGS = new ESetting[]{ ESetting.Sms };

}
