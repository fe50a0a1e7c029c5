/*
 * Builds a click2CallRequest element from the account name, the phone that is rung first and the
 * called number, each escaped with SopiClient.text. It posts the element through SopiClient, which
 * answers any authentication challenge with the same account name and password.
 */
package com.lanvino.common.util.genband.click2call;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

/**
 * Click to call through the SOPI server: the server first rings the user's mobile phone and then
 * connects it to the called number.
 */
public class Click2CallSopiClient {

	/**
	 * @param from         user@domain of the account
	 * @param server       SOPI server URL
	 * @param mobileNumber the user's phone that is rung first
	 * @param calledNumber the number to connect to
	 */
	public static void placeCall(@NonNull Context context, String from, String password, String server, String mobileNumber,
	                             String calledNumber, String userAgent, boolean ignoreCert) throws GenbandException {
		String xml = "<click2CallRequest>"
				+ "<userName>" + SopiClient.text(from) + "</userName>"
				+ "<callingParty>" + SopiClient.text(mobileNumber) + "</callingParty>"
				+ "<calledParty>" + SopiClient.text(calledNumber) + "</calledParty>"
				+ "</click2CallRequest>";
		// The response body is discarded, so success means only that no GenbandException was
		// thrown; context is not used.
		SopiClient.send(server, xml, from, password, userAgent, ignoreCert);
	}
}
