/*
 * Sends one JSON POST to a target URL and returns the status code together with the full response
 * body. post sets the JSON, basic-authorization and Host headers and writes the body. It then
 * passes the status and input stream to handleHttpResponse, which reads the stream line by line
 * into a WamResponseDO. Every failure on the way is rethrown as GenbandException, and the
 * connection is disconnected in a finally block whatever the outcome.
 */
package com.lanvino.common.util.genband;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Client that posts JSON requests to the Genband WAM server.
 */
public class WamClient {

	private static final String TAG = "WamClient";

	private static final String HTTPS_PREFIX = "https://";

	private static final String HTTP_PREFIX = "http://";

	public static WamResponseDO post(@NonNull Context context,
	                                String requestBody,
	                                String targetUrl,
	                                String serverAddress,
	                                String credentials,
	                                String userAgent,
	                                boolean ignoreCert) throws GenbandException {
		CpcHttpConnection urlConnection = null;

		try {
			URL url = new URL(targetUrl);
			urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);
			urlConnection.setRequestMethod("POST");

			if (ignoreCert) {
				Log.d(TAG, "ignoreWamCertVerify");
				// Skip host name verification
				urlConnection.disableHostVerification();
			}

			urlConnection.setRequestProperty("user-agent", userAgent);
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("content-type", "application/json");

			// credentials is appended unchanged after "Basic ", so callers must pass the
			// already-encoded value.
			urlConnection.setRequestProperty("authorization", "Basic " + credentials);

			// The Host header comes from serverAddress rather than targetUrl, so the two can name
			// different hosts.
			urlConnection.setRequestProperty("Host", getWamServerName(serverAddress));

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// The body is written before connect() is called and before the status code is read.
			HttpBasicUtility.writeToOutputStream(urlConnection.getOutputStream(), requestBody);

			urlConnection.connect();

			// The status is not checked here; any code is passed on and stored in the
			// WamResponseDO beside the body.
			return handleHttpResponse(context, urlConnection.getResponseCode(), urlConnection.getInputStream());

		} catch (Exception je) {
			Log.d(TAG, "je: " + je);
			// Only the message is kept; the original exception's type and cause are dropped.
			throw new GenbandException(je.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	private static WamResponseDO handleHttpResponse(@NonNull Context context, int responseCode, InputStream responseBodyInputStream) throws GenbandException {

		BufferedReader reader = null;
		WamResponseDO wamResponseDO;
		try {
			Log.d(TAG, "Http response code: " + responseCode);

			reader = new BufferedReader(new InputStreamReader(responseBodyInputStream));
			StringBuilder sb = new StringBuilder();

			String line;
			// readLine strips line terminators, so a multi-line body is joined without newlines.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			String responseBody = sb.toString();
			Log.d(TAG, "Http response body: [" + responseBody + "]");

			wamResponseDO = new WamResponseDO(responseCode, responseBody);
		} catch (UnknownHostException unhe) {
			// An unknown-host failure gets a localised prefix from R.string.tUnknownHost; other
			// I/O errors keep only their message.
			throw new GenbandException(context.getString(R.string.tUnknownHost) + " : " + unhe.getMessage());
		} catch (IOException ioe) {
			throw new GenbandException(ioe.getMessage());
		} finally {
			if (reader != null) {
				try {
					// A failure to close is only logged, so it never replaces the response or an
					// exception already thrown.
					reader.close();
				} catch (IOException e) {
					Log.d(TAG, e.getMessage());
				}
			}
		}

		return wamResponseDO;
	}

	/**
	 * Parse host name from a service URL.
	 *
	 * @param service
	 *            name of service (url) as string
	 * @return lower-cased host name without scheme, port and path
	 */
	private static String getWamServerName(String service) {
		service = service.toLowerCase();

		if (service.startsWith(HTTP_PREFIX)) {
			service = service.substring(HTTP_PREFIX.length(), service.length());
		} else if (service.startsWith(HTTPS_PREFIX)) {
			service = service.substring(HTTPS_PREFIX.length(), service.length());
		}

		// remove port
		int colonPos = service.indexOf(":");
		if (colonPos > -1) {
			service = service.substring(0, colonPos);
		}

		// remove path
		colonPos = service.indexOf("/");
		// The path is still removed when no port is present, so "host/api" gives "host".
		if (colonPos > -1) {
			service = service.substring(0, colonPos);
		}

		return service;
	}

}
