/*
 * Builds a JSON imrnRequest, posts it with Base64 account credentials through WamClient, and
 * copies the answer's status and any IMRN into the caller's ImrnResponseDO. Only a 200 answer is
 * parsed. Any other status throws nothing, so the caller must check the status in the response
 * object.
 */
package com.lanvino.common.util.genband.ssd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.WamClient;
import com.lanvino.common.util.genband.WamResponseDO;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Single stage dialing: asks the WAM server for an IMRN, a number the mobile phone dials natively
 * and the network routes on to the called address.
 */
public class SingleStageDialingWamClient {

	private static final String TAG = "SingleStageDialingWamClient";

	/**
	 * Fills response with the HTTP status and, on a 200 answer that carries one, the IMRN.
	 *
	 * @param from          user@domain of the account
	 * @param wamUrl        WAM server URL the request is posted to
	 * @param realm         IMRN realm of the account
	 * @param mobileNumber  the user's mobile number that will dial the IMRN
	 * @param calledAddress the "sip:" or "tel:" address to reach
	 */
	public static void placeCall(@NonNull Context context, String from, String password, String wamUrl, String realm,
	                             String mobileNumber, String calledAddress, String userAgent, boolean ignoreCert,
	                             @NonNull ImrnResponseDO response) throws GenbandException {
		String body;
		try {
			JSONObject request = new JSONObject();
			request.put("realm", realm);
			request.put("originatingNumber", mobileNumber);
			request.put("destinationAddress", calledAddress);
			// The body becomes
			// {"imrnRequest":{"realm":..,"originatingNumber":..,"destinationAddress":..}}, and a
			// JSONException while building it becomes a GenbandException.
			body = new JSONObject().put("imrnRequest", request).toString();
		} catch (JSONException e) {
			throw new GenbandException(e.getMessage());
		}

		// user@domain:password in Base64 without line breaks, the form of Basic credentials;
		// getBytes() uses the platform default charset, which is UTF-8 on Android.
		String credentials = Base64.encodeToString((from + ":" + password).getBytes(), Base64.NO_WRAP);
		WamResponseDO wamResponse = WamClient.post(context, body, wamUrl, wamUrl, credentials, userAgent, ignoreCert);
		// The status is stored before the body is looked at, so the caller still sees it when
		// parsing below throws.
		response.setHttpStatusCode(wamResponse.getHttpStatusCode());

		if (wamResponse.getHttpStatusCode() == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject answer = new JSONObject(wamResponse.getResponseBody());
				JSONObject imrnResponse = answer.optJSONObject("imrnResponse");
				// The IMRN is read from a nested imrnResponse object when there is one, else from
				// the top level, so {"imrnResponse":{"imrn":"123"}} and {"imrn":"123"} both give
				// 123; a missing or empty imrn leaves the IMRN null.
				String imrn = (imrnResponse != null ? imrnResponse : answer).optString("imrn", "");
				if (!imrn.isEmpty()) {
					response.setImrn(imrn);
				}
			} catch (JSONException e) {
				Log.w(TAG, "IMRN answer is not JSON: " + e.getMessage());
				// A 200 answer whose body is not JSON is logged and fails the call, although the
				// status code is already stored.
				throw new GenbandException(e.getMessage());
			}
		}
	}
}
