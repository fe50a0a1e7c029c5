/*
 * Wraps a caller's request element in a SOAP envelope and posts it over a CpcHttpConnection
 * through HttpBasicUtility's authentication helper. A 2xx answer returns its body; every other
 * outcome becomes a GenbandException. The request classes escape their values with text before
 * they hand the element to send.
 */
package com.lanvino.common.util.genband;

import android.text.TextUtils;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.InputStream;
import java.net.URL;

/**
 * Sends one SOAP request to a Genband SOPI server, answering its authentication challenge with
 * the account credentials. Any answer other than 2xx fails with the server's fault text when it
 * sends one.
 */
public class SopiClient {

	private static final String TAG = "SopiClient";

	/** Wraps the request element in a SOAP envelope and posts it; returns the response body. */
	public static String send(String serverUrl, String requestXml, String username, String password,
	                          String userAgent, boolean ignoreCert) throws GenbandException {
		// requestXml is inserted as it is, so callers must escape the values they put into it, as
		// the request classes do with text.
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + requestXml + "</soapenv:Body></soapenv:Envelope>";
		CpcHttpConnection connection = null;
		try {
			connection = Factories.getHttpClientFactory().newHttpConnection(new URL(serverUrl));
			if (ignoreCert) {
				connection.disableHostVerification();
			}
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			Log.d(TAG, "SOPI request to " + serverUrl);
			// When the server challenged with 401, the returned connection can be a new one, so it
			// replaces the local variable and the finally block disconnects the connection whose
			// answer was read; timeout 0 keeps the connection's defaults.
			connection = HttpBasicUtility.handleHttpAuthentication(connection, username, password, "POST", 0,
					userAgent, true, true, envelope);
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "SOPI response code: " + responseCode);
			// Integer division accepts the whole 2xx range: 204 / 100 is 2 and is accepted, while
			// 301 / 100 is 3 and is not.
			if (responseCode / 100 == 2) {
				return HttpBasicUtility.readFromInputStream(connection.getInputStream());
			}
			InputStream error = connection.getErrorStream();
			String fault = error == null ? "" : faultString(HttpBasicUtility.readFromInputStream(error));
			// With no error stream, or a body that has no faultstring, fault is "" and the message
			// falls back to status text and code, e.g. "Forbidden (403)".
			throw new GenbandException(TextUtils.isEmpty(fault) ? connection.getResponseMessage() + " (" + responseCode + ")" : fault);
		} catch (GenbandException e) {
			throw e;
		} catch (Exception e) {
			throw new GenbandException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Escapes a value for use as element text. */
	public static String text(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	private static String faultString(String body) {
		// Only the first faultstring element is read, and only when its closing tag follows the
		// opening one; otherwise the result is "".
		int start = body.indexOf("<faultstring>");
		int end = body.indexOf("</faultstring>");
		return start >= 0 && end > start ? body.substring(start + "<faultstring>".length(), end) : "";
	}
}
