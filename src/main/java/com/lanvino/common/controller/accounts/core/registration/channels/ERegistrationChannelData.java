package com.lanvino.common.controller.accounts.core.registration.channels;

/**
 * Keys of the data map a registration channel publishes through getData().
 */
public enum ERegistrationChannelData {
	/** The SDK account object of the channel (SipAccount or XmppAccount). */
	SdkAccount,
	/** The XMPP roster and vCard objects of the channel. */
	XmppSdkObjects,
	/** The SIP transport the SDK actually uses, as an ESipTransportType. */
	ActualSipTransportType
}
