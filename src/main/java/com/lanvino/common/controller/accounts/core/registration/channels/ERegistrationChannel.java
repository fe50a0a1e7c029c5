/*
 * Lists the channel kinds and gives each one its starting state. getDefaultState picks the
 * matching constant from that channel's own state enum. Callers can therefore show a channel that
 * does not exist yet with a state of the right type.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState;

/**
 * The kinds of registration channel an account can have.
 */
public enum ERegistrationChannel {
	Sip,
	Xmpp,
	XmppProxy,
	XmppPush,
	RemoteSync,
	PublicPush,
	LegacyPush,
	StrettoTunnel;

	/**
	 * The state a channel of this kind is taken to have before it exists: the channel's own
	 * "nothing there" state.
	 */
	@NonNull
	public IRegistrationChannelState getDefaultState() {
		// Each branch returns a constant of the channel's own enum, whose getChannel() names this
		// same channel. For example, PublicPush gives EPublicPushRegistrationState.Deleted, which
		// maps to ERegistrationState.Unregistered.
		switch (this) {
			case Sip:
				return ESipRegistrationState.Unregistered;
			case Xmpp:
				return EXmppRegistrationState.Unregistered;
			case XmppProxy:
				return EXmppProxyRegistrationState.Unregistered;
			case XmppPush:
				return EXmppPushRegistrationState.Unregistered;
			case RemoteSync:
				return ERemoteSyncRegistrationState.Disconnected;
			case PublicPush:
				return EPublicPushRegistrationState.Deleted;
			case LegacyPush:
				return ELegacyPushRegistrationState.Unregistered;
			case StrettoTunnel:
			// default shares the StrettoTunnel branch, so a constant added without its own case
			// here gets the Stretto tunnel state rather than an error.
			default:
				return EStrettoTunnelRegistrationState.Deleted;
		}
	}
}
