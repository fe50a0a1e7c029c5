/*
 * Builds the JSON bodies for the public push server and sends them. create and delete wrap their
 * fields in an object keyed accountRequest; subscribe, unsubscribe and test use publicPushRequest.
 * Every body keys the account by the saved PushAccountUUID, which getAccountUUID can supply when
 * none is saved. post() sends a body and returns the status and text. encryptBody and decryptBody
 * reverse each other through a shared layout of the IV followed by the cipher text. All methods
 * are static, and the only shared state is the random generator.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.public_push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests to the public push server: the JSON bodies of its account and subscription methods,
 * the HTTP POST that sends them, and the encryption of push bodies.
 */
public class PublicPushUtils {

	private static final String TAG = "PublicPushUtils";

	/**
	 * Used for both the connect and the read timeout, so a silent server can hold the calling
	 * thread for about a minute.
	 */
	private static final int HTTP_TIMEOUT_MS = 30 * 1000;
	/** Seconds the server waits before it sends the test push. */
	private static final int PUSH_TEST_DELAY_SECONDS = 12;
	/**
	 * Test push ids are 18 symbols drawn uniformly from these 36, giving 36 to the power 18
	 * possible ids.
	 */
	private static final String TEST_PUSH_ID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	private static final int TEST_PUSH_ID_LENGTH = 18;
	/**
	 * CBC with PKCS5 padding fills whole 16-byte blocks. A 20-byte text becomes 32 cipher bytes,
	 * 48 bytes with the IV, which Base64 turns into 64 characters.
	 */
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	/**
	 * Matches the AES block size, which CBC requires as the IV length.
	 */
	private static final int IV_LENGTH = 16;

	/**
	 * Shared by the IV generation and the test id generation.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The HTTP status and body of a POST; status 0 when no answer came.
	 */
	public static class PostResponse {
		public final int responseCode;
		public final String response;

		PostResponse(int responseCode, String response) {
			this.responseCode = responseCode;
			this.response = response;
		}
	}

	/**
	 * Posts the JSON body with Basic authorization. A request that fails before the server answers
	 * gives status 0 and the failure as the body.
	 */
	public static PostResponse post(String pushServerUrl, String authorization, String json, Settings settings) {
		// Declared outside the try so that finally can disconnect whichever step failed.
		HttpURLConnection connection = null;
		try {
			AccountsLog.d(TAG, "post - " + pushServerUrl);
			connection = (HttpURLConnection) new URL(pushServerUrl).openConnection();
			// Redirects are not followed, so a 3xx answer comes back with its own status and body.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			// Only the Basic prefix is added here, so authorization must already be the encoded
			// credentials. A null or empty value sends no header.
			if (!TextUtils.isEmpty(authorization))
				connection.setRequestProperty("Authorization", "Basic " + authorization);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(HTTP_TIMEOUT_MS);
			connection.setReadTimeout(HTTP_TIMEOUT_MS);
			connection.setDoOutput(true);

			// A null body is sent as {}. The bytes are made first so the fixed length matches them
			// exactly, and the body is streamed rather than buffered.
			byte[] body = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}

			int responseCode = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream. That stream may be null,
			// in which case the body is empty.
			InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			StringBuilder sb = new StringBuilder();
			if (in != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					// readLine drops line breaks, so a multi-line answer comes back joined into
					// one line.
					while ((line = reader.readLine()) != null)
						sb.append(line);
				}
			}
			return new PostResponse(responseCode, sb.toString());
		} catch (Exception e) {
			// Any exception ends here, from a bad URL to a timeout. Its status 0 maps to "Push
			// server not reachable" in getErrorString.
			AccountsLog.e(TAG, "post - failed: " + e);
			return new PostResponse(0, e.toString());
		} finally {
			// Runs on every path, including after a response has been returned.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A text for a push server status code.
	 */
	public static String getErrorString(int code) {
		// Known statuses get fixed texts; any other, for example 502, gives "Push server error
		// 502". Code 0 is also what post returns when no answer came.
		switch (code) {
			case 0:
				return "Push server not reachable";
			case 400:
				return "Bad request";
			case 401:
				return "Not authorized by the push server";
			case 403:
				return "Refused by the push server";
			case 404:
				return "Push account not found";
			case 408:
				return "Push server timeout";
			case 500:
				return "Push server error";
			case 503:
				return "Push service unavailable";
			default:
				return "Push server error " + code;
		}
	}

	/**
	 * The account's saved push UUID, or a new one made from the device serial number and the
	 * account's user@domain.
	 */
	public static String getAccountUUID(AccountData accountData) {
		// A saved, non-empty UUID always wins, so the derived one applies only while none is
		// saved.
		String saved = accountData.getStr(EAccountSetting.PushAccountUUID);
		if (!TextUtils.isEmpty(saved))
			return saved;
		// nameUUIDFromBytes gives a name-based UUID, so the same serial number, user and domain
		// always give the same UUID. A null part joins as the text null.
		String seed = Utils.System.getSystemSerialNumber() + accountData.getStr(EAccountSetting.UserName) + "@" + accountData.getStr(EAccountSetting.Domain);
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}

	public static String getTestPushID() {
		// The buffer is sized for the full id, and symbols are drawn one at a time until it is
		// filled.
		StringBuilder sb = new StringBuilder(TEST_PUSH_ID_LENGTH);
		while (sb.length() < TEST_PUSH_ID_LENGTH)
			sb.append(TEST_PUSH_ID_ALPHABET.charAt(RANDOM.nextInt(TEST_PUSH_ID_ALPHABET.length())));
		return sb.toString();
	}

	/**
	 * Creates (or updates) the account on the push server, with its SIP credentials.
	 */
	public static String buildJsonCreateRequest(AccountData accountData, String applicationId, Settings settings, Context context) {
		String username = accountData.getStr(EAccountSetting.UserName);
		String domain = accountData.getStr(EAccountSetting.Domain);
		String authName = accountData.getStr(EAccountSetting.AuthName);
		String proxy = accountData.getStr(EAccountSetting.SipProxy);
		if (TextUtils.isEmpty(proxy))
			proxy = accountData.getStr(EAccountSetting.OutProxy);

		JSONObject root = new JSONObject();
		try {
			JSONObject inner = new JSONObject();
			// inner is attached before it is filled, so if a put throws, the returned body still
			// holds the fields put up to that point.
			root.put("accountRequest", inner);
			inner.put("publicPushNatEmulation", accountData.getBool(EAccountSetting.NatEmulation));
			EPublicPushType pushType = accountData.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
			// Dual modes send false and single modes send true; any other mode, or none, leaves
			// publicPushSingleRegistration out.
			if (pushType == EPublicPushType.DualAlternate || pushType == EPublicPushType.DualPersistent)
				inner.put("publicPushSingleRegistration", false);
			else if (pushType == EPublicPushType.SingleAlternate || pushType == EPublicPushType.SingleTakeover)
				inner.put("publicPushSingleRegistration", true);
			inner.put("publicPushInsertRInstance", accountData.getBool(EAccountSetting.PublicPushInsertRInstance));
			inner.put("publicPushDisableHashToken", accountData.getBool(EAccountSetting.PublicPushDisableHashToken));
			inner.put("publicPushAutoSend180", accountData.getBool(EAccountSetting.PublicPushAutoSend180));
			inner.put("publicPushDisableOverrideDomain", accountData.getBool(EAccountSetting.PublicPushDisableOverrideDomain));
			inner.put("publicPushRegistrationRefresh", accountData.getInt(EAccountSetting.PublicPushRegistrationRefresh));
			inner.put("username", username);
			inner.put("domain", domain);
			inner.put("outboundProxy", TextUtils.isEmpty(proxy) ? "sip:" + domain : proxy);
			inner.put("password", accountData.getStr(EAccountSetting.Password));
			// An empty AuthName falls back to the user name.
			inner.put("authUser", TextUtils.isEmpty(authName) ? username : authName);
			inner.put("method", "updateAccount");
			// Sends the saved PushAccountUUID as it is; getAccountUUID is not called here.
			inner.put("accountUUID", accountData.getStr(EAccountSetting.PushAccountUUID));
			inner.put("applicationId", applicationId);

			// Each entry is a name and value pair. Entries shorter than two, or with an empty
			// part, are skipped, and extra elements are ignored; a repeated name keeps its last
			// value. For example, [video,1] and [x] give {video:1}, and no entry left means no
			// capabilities key.
			List<String[]> capabilityList = accountData.getList(EAccountSetting.CapabilityList, String[].class);
			if (capabilityList != null) {
				JSONObject capabilities = new JSONObject();
				for (String[] capability : capabilityList) {
					if (capability.length > 1 && !TextUtils.isEmpty(capability[0]) && !TextUtils.isEmpty(capability[1]))
						capabilities.put(capability[0], capability[1]);
				}
				if (capabilities.length() > 0)
					inner.put("capabilities", capabilities);
			}

			// The user agent is the branded SipUserAgent, preceded by SipUserAgentPrefix and a
			// space when a prefix is set: prefix P and agent A give P A.
			if (settings.getBool(ESetting.SendPushUserAgent)) {
				String userAgent = LocalString.getBrandedString(context, settings.getStr(ESetting.SipUserAgent));
				if (!TextUtils.isEmpty(settings.getStr(ESetting.SipUserAgentPrefix)))
					userAgent = settings.getStr(ESetting.SipUserAgentPrefix) + " " + userAgent;
				inner.put("userAgent", userAgent);
			}
		} catch (JSONException e) {
			AccountsLog.e(TAG, "buildJsonCreateRequest - " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * Deletes the account from the push server; a normal clearing when only the current account
	 * goes away.
	 */
	public static String buildJsonDeleteRequest(AccountData accountData, boolean currentAccount) {
		JSONObject root = new JSONObject();
		try {
			JSONObject inner = new JSONObject();
			root.put("accountRequest", inner);
			inner.put("method", "deleteAccount");
			inner.put("accountUUID", accountData.getStr(EAccountSetting.PushAccountUUID));
			// true gives normalClearing and false gives networkDeregistered.
			inner.put("reason", currentAccount ? "normalClearing" : "networkDeregistered");
		} catch (JSONException e) {
			AccountsLog.e(TAG, "buildJsonDeleteRequest - " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * Subscribes this device (instance, push token) to the account's calls. TCP and TLS are asked
	 * for only when enabled; otherwise the server uses UDP.
	 */
	public static String buildJsonSubscribeRequest(AccountData accountData, String instanceId, String applicationId, String pushToken,
												   boolean enableTcpTls, int transportType, boolean isDisableOverrideDomain) {
		JSONObject root = new JSONObject();
		try {
			JSONObject inner = new JSONObject();
			root.put("publicPushRequest", inner);
			// The push type in this body is always gcm.
			inner.put("pushType", "gcm");
			inner.put("applicationId", applicationId);
			inner.put("token", pushToken);
			// The instance id goes in angle brackets after urn:uuid:, so id 1234 gives
			// <urn:uuid:1234>.
			inner.put("sipInstance", "<urn:uuid:" + instanceId + ">");
			// Starts at UDP. Only with enableTcpTls set do transportType 4 and 3 switch to TLS and
			// TCP. Any other value stays UDP, and so does type 4 with the flag off.
			String transport = "UDP";
			if (enableTcpTls) {
				if (transportType == 4)
					transport = "TLS";
				else if (transportType == 3)
					transport = "TCP";
			}
			inner.put("sipTransport", transport);
			inner.put("ignoreTlsCertVerify", isDisableOverrideDomain);
			// An MWI subscription is requested only when a voicemail number is set and
			// MwiSubscription is on.
			inner.put("subscribeMWI", !TextUtils.isEmpty(accountData.getStr(EAccountSetting.VMNumber)) && accountData.getBool(EAccountSetting.MwiSubscription));
			inner.put("method", "subscribe");
			inner.put("accountUUID", accountData.getStr(EAccountSetting.PushAccountUUID));
		} catch (JSONException e) {
			AccountsLog.e(TAG, "buildJsonSubscribeRequest - " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * Needs nothing but the account's saved push UUID.
	 */
	public static String buildJsonUnsubscribeRequest(AccountData accountData) {
		JSONObject root = new JSONObject();
		try {
			JSONObject inner = new JSONObject();
			root.put("publicPushRequest", inner);
			inner.put("method", "unsubscribe");
			inner.put("accountUUID", accountData.getStr(EAccountSetting.PushAccountUUID));
		} catch (JSONException e) {
			AccountsLog.e(TAG, "buildJsonUnsubscribeRequest - " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * Asks the server to send a test push with this id to the device.
	 */
	public static String buildJsonTestObject(AccountData accountData, String applicationId, String pushToken, String testPushId) {
		JSONObject root = new JSONObject();
		try {
			JSONObject inner = new JSONObject();
			root.put("publicPushRequest", inner);
			inner.put("method", "testPush");
			inner.put("accountUUID", accountData.getStr(EAccountSetting.PushAccountUUID));
			inner.put("applicationId", applicationId);
			inner.put("token", pushToken);
			inner.put("pushType", "gcm");
			inner.put("testPushID", testPushId);
			inner.put("delayInSeconds", PUSH_TEST_DELAY_SECONDS);
		} catch (JSONException e) {
			AccountsLog.e(TAG, "buildJsonTestObject - " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * AES of the text with the key's bytes; the random IV goes before the cipher text, and the
	 * whole is Base64. Null when it cannot be done.
	 */
	public static String encryptBody(String text, String key) {
		try {
			// A fresh random IV on every call makes the same text encrypt differently each time.
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The key's UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long; a
			// 16-character ASCII key gives AES-128. Any other length, or a null text or key,
			// throws, and the method returns null.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Bytes 0 to 15 hold the IV and the cipher text follows, the same split decryptBody
			// reads.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			// NO_WRAP keeps the Base64 on one line, matching the flag decryptBody decodes with.
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			AccountsLog.e(TAG, "encryptBody - " + e);
			return null;
		}
	}

	/**
	 * The reverse of encryptBody; null when the body cannot be decrypted with the key.
	 */
	public static String decryptBody(String body, String key) {
		try {
			// Input shorter than the 16-byte IV throws and gives null, as do bad Base64, a null
			// argument or a padding failure.
			byte[] in = Base64.decode(body, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
			// Only the bytes after the IV are decrypted.
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			AccountsLog.e(TAG, "decryptBody - " + e);
			return null;
		}
	}
}
