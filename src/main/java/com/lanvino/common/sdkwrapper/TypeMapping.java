/*
 * Translates SDK values to app types and back: codec names to ECodecType, numeric conversation
 * states to call states, and canned presence numbers to EPresenceStatus and the reverse. It also
 * builds SDK SIP settings for an account through ChannelUtils. All methods are static. The only
 * state is the fixed presence table, and its order is shared by both presence directions.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.observers.ICallStateObserver;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Presence;
import com.rendator.sdk.pb.Video;

import java.util.Locale;

/**
 * Maps the SDK's codec descriptions and conversation states to the app's own types.
 */
public final class TypeMapping {

    private TypeMapping() {
    }

    /**
     * Audio and video codecs share one name mapping, so a name resolves the same way for both.
     */
    @Nullable
    public static ECodecType mapCodecType(Audio.AudioCodecInfo codec) {
        return mapCodecName(codec.getCodecName());
    }

    @Nullable
    public static ECodecType mapCodecType(Video.VideoCodecInfo codec) {
        return mapCodecName(codec.getCodecName());
    }

    /**
     * The codec a name stands for, compared without case, spaces or punctuation ("G.711 uLaw",
     * "PCMU" and "g711u" are the same codec); null for a codec the app does not switch.
     */
    @Nullable
    private static ECodecType mapCodecName(@Nullable String codecName) {
        if (codecName == null) {
            return null;
        }
        // Locale.US keeps upper-casing independent of the device language. Everything except
        // letters and digits is then removed, so "G.711 uLaw" becomes "G711ULAW".
        String name = codecName.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        switch (name) {
            case "PCMU":
            case "G711ULAW":
                return ECodecType.G711u;
            case "PCMA":
            case "G711ALAW":
                return ECodecType.G711a;
            case "OPUS":
                return ECodecType.OPUSFB;
            default:
                // A name with no alias matches an ECodecType constant whose upper-cased name
                // equals the cleaned name. No match gives null.
                for (ECodecType type : ECodecType.values()) {
                    if (type.name().toUpperCase(Locale.US).equals(name)) {
                        return type;
                    }
                }
                return null;
        }
    }

    /** The call state of an SDK conversation state; an unknown state gives STATE_NULL. */
    public static ICallStateObserver.ECallStates mapCallState(int conversationState) {
        // Two SDK states fold into STATE_EARLY, so the result cannot tell remote ringing from
        // early media.
        switch (conversationState) {
            case 1010: // local originated
                return ICallStateObserver.ECallStates.STATE_CALLING;
            case 1020: // remote ringing
            case 1050: // early media
                return ICallStateObserver.ECallStates.STATE_EARLY;
            case 1030: // remote originated
                return ICallStateObserver.ECallStates.STATE_INCOMING;
            case 1040: // connected
                return ICallStateObserver.ECallStates.STATE_CONFIRMED;
            case 1060: // ended
                return ICallStateObserver.ECallStates.STATE_DISCONNECTED;
            default:
                return ICallStateObserver.ECallStates.STATE_NULL;
        }
    }

    /**
     * The SDK SIP account settings of an account of the old registration (accounts_old), as
     * ChannelUtils maps them; the account's password is used when no shared secret is given, and
     * an IPv6 address, when known, becomes the source address. The vpn flag changes nothing.
     */
    public static Account.AccountSettings mapAccountSettings(Context context, AccountData account, ISettings<ESetting> settings,
                                                             boolean wifi, boolean vpn, @Nullable String ipv6Address,
                                                             @Nullable String clientCertPublicKey, @Nullable String preSharedSecret) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the account's
        // Password setting.
        Account.AccountSettings sdkSettings = ChannelUtils.mapSipAccountSettings(context, account, settings, wifi, false, clientCertPublicKey,
                TextUtils.isEmpty(preSharedSecret) ? account.getStr(EAccountSetting.Password) : preSharedSecret, false);
        // An empty address is ignored just like null.
        if (!TextUtils.isEmpty(ipv6Address)) {
            sdkSettings.setSourceAddress(ipv6Address);
        }
        return sdkSettings;
    }

    /** The canned SIP presence statuses, by the number the SDK gives each (Presence.PresenceStatus_*). */
    private static final EPresenceStatus[] SIP_CANNED_STATUSES = {
            EPresenceStatus.Available, EPresenceStatus.Away, EPresenceStatus.BeRightBack,
            EPresenceStatus.OutToLunch, EPresenceStatus.OnVacation, EPresenceStatus.Busy,
            EPresenceStatus.OnThePhone, EPresenceStatus.DoNotDisturb, EPresenceStatus.AppearOffline,
            EPresenceStatus.Offline, EPresenceStatus.Other, EPresenceStatus.Unknown};

    /** The status of an SDK canned presence status; a number the SDK does not define gives Unknown. */
    public static EPresenceStatus mapCannedStatus(int sdkStatus) {
        // The table index is the SDK number, so 5 gives Busy and 11 gives Unknown. A negative or
        // too-large number, such as -1 or 12, also gives Unknown rather than throwing.
        return sdkStatus >= 0 && sdkStatus < SIP_CANNED_STATUSES.length ? SIP_CANNED_STATUSES[sdkStatus] : EPresenceStatus.Unknown;
    }

    /**
     * The SDK canned status to publish for a status: Connected is published as Available, a status
     * with no canned form as Unknown.
     */
    public static int mapPresenceStatus(EPresenceStatus status) {
        // Connected has no entry of its own, so it is published as Available, which is index 0.
        EPresenceStatus published = status == EPresenceStatus.Connected ? EPresenceStatus.Available : status;
        // A linear search over the twelve entries, where the first equal entry's index is the SDK
        // number; it is the inverse of mapCannedStatus.
        for (int i = 0; i < SIP_CANNED_STATUSES.length; i++) {
            if (SIP_CANNED_STATUSES[i] == published) return i;
        }
        // Reached only for a status that is not in the table. Unknown itself is found by the loop,
        // at index 11.
        return Presence.PresenceStatus_Unknown;
    }
}
