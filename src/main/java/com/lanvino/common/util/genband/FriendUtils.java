/*
 * Helpers for friend contacts and account settings, built around a friend key of the form
 * TYPE|user@domain|softphone. getFriendKey builds that key from a friend object and the SIP
 * account's UserName and Domain. The two parsers split it back apart on the literal pipe, and
 * getFriendByKey uses the parsed type to reject XMPP keys before asking the contact module for the
 * friend. The other helpers format names and addresses, look up phone-number types, read
 * per-account calling settings, and download a bitmap with one redirect step. All state is reached
 * through BriaGraph.INSTANCE; the class itself holds only constants.
 */
package com.lanvino.common.util.genband;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Pattern;

public class FriendUtils {

	private static final String LOG_TAG = "FriendUtils";

	public static final String FRIEND_DISPLAY_NAME = "FRIEND_DISPLAY_NAME";
	public static final String FRIEND_NICK_NAME = "FRIEND_NICK_NAME";
	public static final String FRIEND_NAME = "FRIEND_NAME";
	public static final String FOR_GRAB = "FOR_GRAB";
	public static final String PREFIX_CALL = "PREFIX_CALL";
	public static final String OFFER_VIDEO = "OFFER_VIDEO";

	/**
	 * Return values of getImTypeFromNewFriendKey; 0 means the key's type was missing or
	 * unrecognised.
	 */
	public static final int IM_XMPP = 1;
	public static final int IM_SIP = 2;

	public static final String PREFIX_ANONYMOUS_CALL = "*67";

	public static final int MOBILE_DATA_CLIENT_MODE_NONE = 0;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_VOIP = 1;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_CS = 2;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_SSD = 100;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_C2DIAL = 101;
	public static final int MOBILE_DATA_CLIENT_MODE_USE_PROMPTME = 200;

	private static final String XMPP_PREFIX = "XMPP";
	private static final String SIP_PREFIX = "SIP";
	/**
	 * The pipe is escaped because String.split takes a regular expression, where a bare | matches
	 * the empty string and would split between every character.
	 */
	private static final String REGEX_SMALL_SEPARATOR = "\\|";
	private static final String SMALL_SEPARATOR = "|";

	public static String getFriendKey(GenbandFriendDataObject genbandFriendDataObject) {
		if (genbandFriendDataObject == null) {
			Log.i(LOG_TAG, "getFriendKey() - genbandFriendDataObject is null");
			return null;
		}
		String imType;
		// Compares the enum names as strings; any type other than eXmpp gets the SIP prefix.
		if (Objects.equals(genbandFriendDataObject.getType().name(), GenbandFriendDataObject.ContactType.eXmpp.name())) {
			imType = XMPP_PREFIX;
		} else {
			imType = SIP_PREFIX;
		}
		// Example: an XMPP friend with softphone "peer", under account user "me" at domain "host",
		// gives "XMPP|me@host|peer".
		String keyWithImType = imType + SMALL_SEPARATOR + getFullUserNameAndDomain() + SMALL_SEPARATOR + genbandFriendDataObject.getSoftphone();
		return keyWithImType;
	}

	private static String getFullUserNameAndDomain() {
		// Both settings come from the account chosen by AccountsFilter.SIP, so the key's middle
		// part reflects that account, not necessarily the primary one.
		return BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.SIP).getStr(EAccountSetting.UserName) + "@" + BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.SIP).getStr(EAccountSetting.Domain);
	}

	public static int getImTypeFromNewFriendKey(String friendKey) {
		// split drops trailing empty strings, so "SIP|me@host|" yields two parts; a key with no
		// pipe yields one part and returns 0.
		String[] splitFriendKey = friendKey.split(REGEX_SMALL_SEPARATOR);
		if (splitFriendKey.length <= 1) {
			return 0;
		}
		// The match is case-sensitive. Example: "XMPP|me@host|peer" returns IM_XMPP, while
		// "sip|me@host|peer" returns 0.
		switch (splitFriendKey[0]) {
			case SIP_PREFIX:
				return IM_SIP;
			case XMPP_PREFIX:
				return IM_XMPP;
			default:
				return 0;
		}
	}

	public static String getImAdressFromNewFriendKey(String friendKey) {
		String[] strings = friendKey.split(REGEX_SMALL_SEPARATOR);
		// Example: "SIP|me@host|peer" returns "peer", while "SIP|me@host" and "SIP|me@host|"
		// return null. Any parts after the third are ignored.
		if (strings.length < 3) {
			return null;
		}
		return strings[2];
	}

	public static GenbandFriendDataObject getFriendByKey(String friendKey) {
		// Only XMPP keys are rejected here; SIP keys and keys of unrecognised type both go on to
		// the lookup.
		if (getImTypeFromNewFriendKey(friendKey) == IM_XMPP) {
			return null;
		}
		// The primary account is only checked for presence; the lookup itself uses just the key.
		Account primaryAccount = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
		if (primaryAccount == null) {
			Log.i(LOG_TAG, "getFriendByKey() - account is null");
			return null;
		}
		GenbandFriendDataObject genbandFriendData = BriaGraph.INSTANCE.getGenbandContactModule().getFriendContactByFriendKey(friendKey);
		if (genbandFriendData == null) {
			Log.i(LOG_TAG, "getFriendByKey() - genbandFriendData is null");
			return null;
		}
		return genbandFriendData;
	}

	private static final Pattern IP_PATTERN = Pattern.compile(
			"^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	public static String replaceIpWithDomain(String address, @NonNull Account account) {
		if (isDomainIpAddress(ImpsUtils.getDomainFromAddress(address, true))) {
			int firstIndex = address.indexOf("@") + 1;
			String domain = account.getSettingValue(EAccountSetting.Domain).toString();
			return address.substring(0, firstIndex) + domain;
		}
		return address;
	}

	private static boolean isDomainIpAddress(final String domain) {
		return IP_PATTERN.matcher(domain).matches();
	}

	public static String getFormattedFriendDisplayName(GenbandFriendDataObject genbandFriendDataObject) {
		String nickName = genbandFriendDataObject.getNickName();
		String firstName = genbandFriendDataObject.getFirstName();
		String lastName = genbandFriendDataObject.getLastName();
		// Each name part is tested with isEmpty, so each getter must return a non-null string.
		// Example: first "A", last "" and nick "n" give "A | n"; with both names empty, the result
		// is just "n".
		if (firstName.isEmpty() && lastName.isEmpty()) {
			return nickName;
		} else if (!firstName.isEmpty() && !lastName.isEmpty()) {
			return firstName + " " + lastName + " | " + nickName;
		} else if (!firstName.isEmpty()) {
			return firstName + " | " + nickName;
		} else if (!lastName.isEmpty()) {
			return lastName + " | " + nickName;
		} else {
			return "";
		}
	}

	public static String makeFullUserNameAndDomain(String userName) {
		// Uses the primary account's Domain, whereas getFriendKey uses the SIP-filtered account's.
		return userName + "@" + BriaGraph.INSTANCE.getAccounts().getPrimaryAccount().getSettingValue(EAccountSetting.Domain).toString();
	}

	public static String getUserNameFromFullAddress(String impAddress) {
		// Returns the text before the first '@', so "me@host" gives "me"; a string without '@'
		// gives "".
		if (impAddress.contains("@")) {
			return impAddress.substring(0, impAddress.indexOf("@"));
		} else {
			return "";
		}
	}

	public static String addPrefixSipToUri(String sipUri) {
		// Trims first, then checks case-sensitively, so " sip:me@host " gives "sip:me@host", but
		// "SIP:me@host" gets a second prefix.
		String trimmed = sipUri.trim();
		if (!trimmed.startsWith("sip:")) {
			return "sip:" + trimmed;
		}
		return trimmed;
	}

	public static String getPhoneTypeForFriend(Context context, String phone, GenbandFriendDataObject friendDataObject) {
		if (friendDataObject == null || TextUtils.isEmpty(phone)) {
			Log.i(LOG_TAG, "getPhoneTypeForFriend() error, number is empty or friend is null");
			return "";
		}
		// Compares the number text exactly, with no normalisation of spaces or symbols. The first
		// matching entry's subtype label is returned, or "" when none matches.
		for (PhoneNumber number : GenbandContactDataConversion.getFriendsContact(friendDataObject).getAllPhoneNumbers()) {
			if (TextUtils.equals(phone, number.getNumber())) {
				return number.getSubTypeString(context);
			}
		}
		return "";
	}

	public static boolean isEnabledAddFriendForAccount(Account account) {
		return account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook);
	}

	public static int getCallModeForAccount(Account account, Context context) {
		// Any connection type other than WIFI reads the mobile-data setting.
		if (BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.WIFI) {
			return account.getInt(EAccountSetting.GenbandAccWifiCallingMode);
		} else {
			return account.getInt(EAccountSetting.GenbandMobileDataCallingMode);
		}
	}

	public static boolean isCCCDEnabledForAccount(@NonNull Account account, Context context) {
		return false;
	}

	/**
	 * Loads an image from the given URL, following a single redirect.
	 */
	public static Bitmap getBitmapFromURLv2(String imageAddress) {
		if (TextUtils.isEmpty(imageAddress)) {
			return null;
		}

		CpcHttpConnection connection = null;
		try {
			URL url = new URL(imageAddress);
			connection = Factories.getHttpClientFactory().newHttpConnection(url);

			int responseCode = connection.getResponseCode();

			// Every non-200 code counts as a possible redirect, but only 301, 302 and 303 are
			// followed; any other code keeps the original connection for the stream read.
			boolean redirect = (responseCode != HttpURLConnection.HTTP_OK);

			if (redirect) {
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

					// Only one hop is followed; the new connection is not checked for a further
					// redirect.
					String newUrl = connection.getHeaderField("Location");

					connection.disconnect();

					connection = Factories.getHttpClientFactory().newHttpConnection(new URL(newUrl));

					Log.d(LOG_TAG, "Redirect to URL : " + newUrl);
				}
			}

			// Any exception, including a failed stream read, is logged and the method returns
			// null; the finally block disconnects whichever connection is current at that point.
			return BitmapFactory.decodeStream(connection.getInputStream());
		} catch (Exception e) {
			Log.d(LOG_TAG, "Could not get photo from URL: " + imageAddress + " e: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

}
