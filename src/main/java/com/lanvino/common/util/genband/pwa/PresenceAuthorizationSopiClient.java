/*
 * Each public method names a SOPI request element and passes it to the shared private send. send
 * wraps the account name and the escaped watcher in that element and posts it with the account
 * credentials through SopiClient. The three methods differ only in the element name, so another
 * list needs one more wrapper of the same form. None of them uses context.
 */
package com.lanvino.common.util.genband.pwa;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

/**
 * Presence watcher authorization on the SOPI server: answers a request to watch the user's
 * presence by putting the watcher on the authorized, banned or politely blocked list.
 */
public class PresenceAuthorizationSopiClient {

	public static void addAuthorizedUserRequest(@NonNull Context context, String userName, String password, String server,
	                                            String watcher, String userAgent, boolean ignoreCert) throws GenbandException {
		send("addAuthorizedUserRequest", userName, password, server, watcher, userAgent, ignoreCert);
	}

	public static void addBannedUserRequest(@NonNull Context context, String userName, String password, String server,
	                                        String watcher, String userAgent, boolean ignoreCert) throws GenbandException {
		send("addBannedUserRequest", userName, password, server, watcher, userAgent, ignoreCert);
	}

	/** The watcher is refused without being told: it sees the user as offline. */
	public static void addPoliteBlockedUserRequest(@NonNull Context context, String userName, String password, String server,
	                                               String watcher, String userAgent, boolean ignoreCert) throws GenbandException {
		send("addPoliteBlockedUserRequest", userName, password, server, watcher, userAgent, ignoreCert);
	}

	/**
	 * request goes into the tag names without escaping, so it must be one of the fixed element
	 * names above. The response body is dropped, and a failure surfaces only as the
	 * GenbandException from SopiClient.
	 */
	private static void send(String request, String userName, String password, String server, String watcher,
	                         String userAgent, boolean ignoreCert) throws GenbandException {
		String xml = "<" + request + ">"
				+ "<userName>" + SopiClient.text(userName) + "</userName>"
				+ "<watcher>" + SopiClient.text(watcher) + "</watcher>"
				+ "</" + request + ">";
		SopiClient.send(server, xml, userName, password, userAgent, ignoreCert);
	}
}
