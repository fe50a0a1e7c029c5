/*
 * Creates the registration channel object for an ERegistrationChannel value and reports which
 * app-wide settings each channel depends on. createInstance passes the same context, SIP phone,
 * account data, observer and instance id to every implementation, and the three XMPP variants also
 * get Settings and dependencies pulled from the BriaGraph singleton at creation time.
 * getGlobalSettings(channel) returns the static set each implementation declares, and the
 * no-argument overload merges those sets over every enum value. Callers must handle a null channel
 * from createInstance, which comes back for a null context or an enum value with no case.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.legacy_push.LegacyPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.PublicPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.RemoteSyncRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.StrettoTunnelRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.XmppPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.util.EnumSet;
import java.util.Set;

public class RegistrationChannelFactory {

    private static final String TAG = "RegistrationChannelFactory";

    public static AbstractRegistrationChannel createInstance(ERegistrationChannel channel, @NonNull Context context,
                                                             @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData,
                                                             @NonNull IRegistrationChannelObserver observer,
                                                             String instanceId) {

        if(context == null){
            AccountsLog.w(TAG, "Application context is null");
            return null;
        }
        // Switching on a null channel throws NullPointerException before any case is tried, so
        // callers must pass a non-null value.
        switch (channel) {
            case Sip:
                return new SipRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId);

            case Xmpp:
                // Settings and the BriaGraph dependencies are resolved once, when the channel is
                // built, and handed to the constructor rather than looked up later by the channel.
                return new XmppRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId,
                        Settings.get(context), BriaGraph.INSTANCE.getNetworkModule(), BriaGraph.INSTANCE.getBrandedStrings(),
                        BriaGraph.INSTANCE.getXmppRosterEventAggregator(), BriaGraph.INSTANCE.getXmppVCardEventAggregator());

            case XmppProxy:
                // XmppProxy differs from Xmpp only by also receiving the cloud services manager.
                return new XmppProxyRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId,
                        Settings.get(context), BriaGraph.INSTANCE.getNetworkModule(), BriaGraph.INSTANCE.getCloudServicesManager(),
                        BriaGraph.INSTANCE.getBrandedStrings(), BriaGraph.INSTANCE.getXmppRosterEventAggregator(),
                        BriaGraph.INSTANCE.getXmppVCardEventAggregator());

            case XmppPush:
                return new XmppPushRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId,
                        Settings.get(context), BriaGraph.INSTANCE.getCloudServicesManager());

            case RemoteSync:
                return new RemoteSyncRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId);

            case PublicPush:
                return new PublicPushRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId);

            case LegacyPush:
                return new LegacyPushRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId);

            case StrettoTunnel:
                return new StrettoTunnelRegistrationChannelImpl(context, sipPhone, accountData, observer, instanceId);

            // Reached only for an enum value that has no case above; it logs and falls out of the
            // switch to the null return.
            default:
                AccountsLog.e(TAG, "Unknown registration channel: " + channel);

        }


        return null;
    }

    /**
     * For the Java-backed channels the returned object is the implementation's public static field
     * itself, not a copy, so a caller changing it changes it for every instance of that channel.
     */
    public static Set<ESetting> getGlobalSettings(ERegistrationChannel channel) {
        switch (channel) {
            case Sip:
                return SipRegistrationChannelImpl.GlobalSettings;
            case Xmpp:
                // The Xmpp, XmppProxy and XmppPush channels expose their sets through companion
                // accessors whose names differ, so each must be matched by hand.
                return XmppRegistrationChannelImpl.Companion.getGlobalSettings();
            case XmppProxy:
                return XmppProxyRegistrationChannelImpl.Companion.getGlobalSettingsSet();
            case XmppPush:
                return XmppPushRegistrationChannelImpl.Companion.getGlobalSettingsSet();
            case RemoteSync:
                return RemoteSyncRegistrationChannelImpl.GlobalSettings;
            case PublicPush:
                return PublicPushRegistrationChannelImpl.GlobalSettings;
            case LegacyPush:
                return LegacyPushRegistrationChannelImpl.GlobalSettings;
            case StrettoTunnel:
                return StrettoTunnelRegistrationChannelImpl.GlobalSettings;
            default:
                AccountsLog.e(TAG, "Unknown registration channel: " + channel);
        }

        // An empty set rather than null keeps the addAll loop in the overload below from failing
        // on an unhandled channel.
        return EnumSet.noneOf(ESetting.class);
    }

    public static Set<ESetting> getGlobalSettings() {
        // A fresh EnumSet is filled so the union never writes into any channel's static set; a
        // setting declared by two channels appears once.
        Set<ESetting> globalSettings = EnumSet.noneOf(ESetting.class);

        for (ERegistrationChannel channel : ERegistrationChannel.values()) {
            globalSettings.addAll(getGlobalSettings(channel));
        }

        return globalSettings;
    }
}
