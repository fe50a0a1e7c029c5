/*
 * Maps an Account's type and registration state to drawable resource ids for two status badges: a
 * main registration icon and a push-notification icon. getAccountIcon reads the SIP state through
 * getSipState and reads other account types' state from the account itself. getPushIcon checks the
 * global push settings from the injected reader first, then the per-account flags, and only then
 * asks getPushState which push channel to read. Both are pure lookups; the class holds no state
 * besides the settings reader it receives at construction.
 */
package com.lanvino.voip.ui.main.accounts;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.voip.R;

public class AccountIcons {
    private static final String TAG = "AccountIcons";
    /**
     * Global settings source. Only getPushIcon reads it, for the push feature switch and the push
     * server URL.
     */
    private final ISettingsReader<ESetting> mSettings;

    public AccountIcons(ISettingsReader<ESetting> settings) {
        mSettings = settings;
    }

    @DrawableRes
    public int getAccountIcon(@NonNull Account acc){
        // Stays -1 when the account type is not Sip, Xmpp or SmsApi, or when the state matches
        // none of the listed cases, so callers can receive a value that is not a resource id.
        int accIcon = -1;

        switch (acc.getType()) {
            case Sip:
                switch ( getSipState(acc) ) {
                    case Unregistering:
                    case Unregistered:
                        accIcon = R.drawable.account_status_disabled;
                        break;
                    case Registering:
                        accIcon = R.drawable.account_status_trying_to_register;
                        break;
                    case Registered:
                        // A Registered SIP account splits in two by the raw SIP channel state. A
                        // channel reporting RegisteredOutboundOnly yields the outgoing-only icon;
                        // any other registered channel yields the full registered icon.
                        boolean outOnly = acc.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.RegisteredOutboundOnly;
                        accIcon = outOnly ? R.drawable.account_status_registred_outgoing : R.drawable.account_status_registred;
                        break;
                    case RegistrationFailed:
                        accIcon = R.drawable.account_status_registration_failed;
                        break;
                }
                break;
            case Xmpp:
            case SmsApi:
                // Xmpp and SmsApi share the IM icon set and use the account-level state instead of
                // a channel state.
                switch ( acc.getState() ) {
                    case Unregistering:
                    case Unregistered:
                        accIcon = R.drawable.im_account_status_disabled;
                        break;
                    case Registering:
                        accIcon = R.drawable.im_account_status_trying_to_register;
                        break;
                    case Registered:
                        accIcon = R.drawable.im_account_status_registred;
                        break;
                    case RegistrationFailed:
                        accIcon = R.drawable.im_account_status_registration_failed;
                        break;
                }
                break;
        }

        return accIcon;
    }

    /**
     * When the account's tunnel flag is set, reports Registered whatever the SIP channel says, so
     * such accounts show the registered icon family. Otherwise the SIP channel's own state is
     * used.
     */
    private ERegistrationState getSipState (Account acc) {
        return (acc.isStrettoTunnelAccountEnabled())
                ? ERegistrationState.Registered
                : acc.getChannelState(ERegistrationChannel.Sip).getState();
    }

    @DrawableRes
    public int getPushIcon(@NonNull Account acc, boolean incomingCalls){
        int iconId;

        // With the push feature off globally, every account gets the transparent placeholder
        // before its type is even checked.
        if (!mSettings.getBool(ESetting.FeaturePush)) return R.drawable.transparent;

        switch (acc.getType()) {
            case Sip:
                // For incoming calls, push must be both enabled on the account and backed by a
                // configured server URL, or nothing is shown. A disabled account then shows the
                // disabled badge, and otherwise each push registration state has its own icon.
                if (incomingCalls)
                {
                    if (!acc.getBool(EAccountSetting.UsePushNotifications)
                            || TextUtils.isEmpty(mSettings.getStr(ESetting.PushServerUrl))) {
                        iconId = R.drawable.transparent;
                    }
                    else if (!acc.isEnabled()) {
                        iconId = R.drawable.account_status_disabled_push;
                    }
                    else {
                        switch (getPushState(acc)) {
                            case Unregistering:
                            case Unregistered:
                                iconId = R.drawable.account_status_disabled_push;
                                break;
                            case Registering:
                                iconId = R.drawable.account_status_registering_push;
                                break;
                            case Registered:
                                iconId = R.drawable.account_status_registred_push;
                                break;
                            case RegistrationFailed:
                                iconId = R.drawable.account_status_error_push;
                                break;
                            default:
                                iconId = R.drawable.transparent;
                                CrashInDebug.with(TAG, "Unexpected state.");
                        }
                    }
                }
                else
                {
                    // Outside the incoming-calls case the checks run in a different order. A
                    // missing server URL hides the badge, but an account with push turned off is
                    // shown as disabled instead of hidden.
                    if (TextUtils.isEmpty(mSettings.getStr(ESetting.PushServerUrl))) {
                        iconId = R.drawable.transparent;
                    }
                    else if (!acc.isEnabled() || !acc.getBool(EAccountSetting.UsePushNotifications)) {
                        iconId = R.drawable.account_status_disabled_push;
                    }
                    else {
                        // Only failure is distinguished here. For example, a push channel that is
                        // still Registering, or even Unregistered, shows the registered badge.
                        iconId = (getPushState(acc) == ERegistrationState.RegistrationFailed)
                                ? R.drawable.account_status_error_push
                                : R.drawable.account_status_registred_push;
                    }
                }
                break;
            // Xmpp push ignores the global server URL and depends only on the account flag, the
            // enabled state and the XmppPush channel.
            case Xmpp:
                if (!acc.getBool(EAccountSetting.UsePushNotifications)) {
                    iconId = R.drawable.transparent;
                }
                else if (!acc.isEnabled()) {
                    iconId = R.drawable.account_status_disabled_push;
                }
                else {
                    switch (getPushState(acc)) {
                        case Unregistering:
                        case Unregistered:
                            iconId = R.drawable.account_status_disabled_push;
                            break;
                        case Registering:
                            iconId = R.drawable.account_status_registering_push;
                            break;
                        case Registered:
                            iconId = R.drawable.account_status_registred_push;
                            break;
                        case RegistrationFailed:
                            iconId = R.drawable.account_status_error_push;
                            break;
                        default:
                            iconId = R.drawable.transparent;
                    }
                }
                break;
            // SmsApi and any other type never show a push badge.
            default:
                iconId = R.drawable.transparent;
                break;
        }

        return iconId;
    }

    /**
     * Chooses which push channel speaks for the account. For SIP, PublicPush wins when both it and
     * LegacyPush exist. An account without a matching channel reports Unregistered, as does every
     * SmsApi account.
     */
    private static ERegistrationState getPushState(Account acc) {
        switch (acc.getType()) {
            case Sip:
                if (acc.channelExists(ERegistrationChannel.PublicPush)) {
                    return acc.getChannelState(ERegistrationChannel.PublicPush).getState();
                }
                if (acc.channelExists(ERegistrationChannel.LegacyPush)) {
                    return acc.getChannelState(ERegistrationChannel.LegacyPush).getState();
                }
                return ERegistrationState.Unregistered;
            case Xmpp:
                if (acc.channelExists(ERegistrationChannel.XmppPush))
                    return acc.getChannelState(ERegistrationChannel.XmppPush).getState();
                return ERegistrationState.Unregistered;
            case SmsApi:
                return ERegistrationState.Unregistered;
            default:
                return ERegistrationState.Unregistered;
        }
    }
}
