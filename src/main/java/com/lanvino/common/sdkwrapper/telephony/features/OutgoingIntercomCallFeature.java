/*
 * Builds an outgoing call that differs from the base outgoing call only in the call type it
 * carries, and sorts a destination URI into an intercom type. isIntercomNumber takes that type
 * from the settings and the URI's parameters. The constructor takes the type as given and does not
 * check it.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.MediaEncryption;

/**
 * An outgoing intercom call: dialled like any outgoing call, its call data marked with the
 * intercom type (one-to-one or one-to-many).
 */
public class OutgoingIntercomCallFeature extends OutgoingCallFeature {

	public OutgoingIntercomCallFeature(CallManager callMgr, String nickName, String destinationUri,
			EEncryptAudio type, boolean offerVideo, ECallType intercomCallType, MediaEncryption mediaEncryption) {
		super(callMgr, nickName, destinationUri, type, offerVideo, mediaEncryption);
		// Set after the super call, so this type replaces any value the base constructor gave
		// callType.
		callType = intercomCallType;
	}

	/**
	 * The intercom type a destination asks for through its "intercom" URI parameter:
	 * ";intercom" is a one-to-one call, ";intercom=group" a one-to-many call. Without the
	 * parameter, or with the intercom feature off, it is a generic call; one-to-one intercom also
	 * needs OneToOneIntercomEnabled.
	 */
	public static ECallType isIntercomNumber(Settings settings, String uri) {
		if (uri == null || !settings.getBool(ESetting.FeatureIntercom)) {
			return ECallType.Generic;
		}
		// Every ';'-separated piece is checked, including the address before the first ';', and
		// the first piece that matches decides. For example "sip:100@host;intercom=group" gives
		// INTERCOM_1TOMANY.
		for (String param : uri.split(";")) {
			if (param.equalsIgnoreCase("intercom=group")) {
				return ECallType.INTERCOM_1TOMANY;
			}
			// With OneToOneIntercomEnabled off, a bare "intercom" piece is skipped and the loop
			// goes on, so a later "intercom=group" can still match.
			if (param.equalsIgnoreCase("intercom") && settings.getBool(ESetting.OneToOneIntercomEnabled)) {
				return ECallType.INTERCOM_1TO1;
			}
		}
		return ECallType.Generic;
	}
}
