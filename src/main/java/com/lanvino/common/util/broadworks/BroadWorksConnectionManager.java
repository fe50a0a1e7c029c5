/*
 * Wraps the XSI REST interface of a BroadWorks server in static calls that read and change a
 * user's call services, read and delete call logs, query directories and start a call. Each public
 * method builds a URL under the user's xsi-actions path, ending in /services/<name>,
 * /directories/<name> or, for starting a call, /calls/new. It then sends that URL through one of
 * four HTTP helpers for GET, PUT, POST or DELETE. Reads hand the response body to XsiParser, while
 * writes first turn the model object into XML with XsiSerializer. Every helper passes the reply to
 * handleHttpResponse, and a failure at any step reaches the caller as a BroadWorksException
 * carrying only the message text. No state is kept between calls, so the server address and
 * credentials are passed in each time.
 */
package com.lanvino.common.util.broadworks;

import android.net.Uri;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.ErrorInfo;
import com.lanvino.common.util.broadworks.object.Personal;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.common.util.broadworks.xml.XsiSerializer;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class BroadWorksConnectionManager {
	
	/**
	 * Tag used on every log line written by the request helpers and by handleHttpResponse.
	 */
	private static final String TAG = "BroadWorksConnectionManager";

	/**
	 * Passes an empty request type, so the URL ends in "/services/" with nothing after it, and the
	 * reply is parsed as the list of services the user has.
	 */
	public static List<Service> loadAvailableServices(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseAvailableServices(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	// Broad works anywhere 
	public static BroadWorksAnywhere loadBroadWorksAnywhere(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		// Network and HTTP status failures already arrive as BroadWorksException from
		// getFromServer, so the try below only wraps parsing errors; every load method follows
		// this shape.
		String xml = getFromServer("BroadWorksAnywhere", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseBroadWorksAnywhere(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setBroadWorksAnywhere(BroadWorksAnywhere config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		// Serialization runs before any connection is opened, so if it throws, no PUT is sent and
		// the server state is untouched.
		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		// The PUT goes to the same /services/ path that the matching load method reads.
		setToServer("BroadWorksAnywhere", xmlContent, userId, login, password, xsiUrl);
	}

	// Broad work anywhere location
	public static BroadWorksAnywhereLocation loadBroadWorksAnywhereLocation(String userId, String login, String password, String xsiUrl, String locationIndex) throws BroadWorksException{
		// locationIndex is appended as is, without encoding, so it must already be a valid path
		// segment; for example "2" gives /services/BroadWorksAnywhere/Location/2.
		String xml = getFromServer("BroadWorksAnywhere/Location/" + locationIndex, userId, login, password, xsiUrl);

		try {
			return XsiParser.parseBroadWorksAnywhereLocation(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setBroadWorksAnywhereLocation(BroadWorksAnywhereLocation config, String userId, String login, String password, String xsiUrl, String locationIndex) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("BroadWorksAnywhere/Location/" + locationIndex, xmlContent, userId, login, password, xsiUrl);
	}
	
	public static void deleteBroadWorksAnywhereLocation(String userId, String login, String password, String xsiUrl, String locationIndex) throws BroadWorksException{

		// DELETE targets the same per-location path that load and set use; any reply body is read
		// and dropped, and only a 200 or 201 status counts as success.
		xsiDELETEConnection(createXsiUrl( "BroadWorksAnywhere/Location/" + locationIndex, userId, login, xsiUrl), userId, login, password);
	}
	
	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location, String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(location);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		// The POST goes to the Location collection path with no index, unlike set and delete,
		// which address one existing entry by locationIndex.
		xsiPOSTConnection(createXsiUrl("BroadWorksAnywhere/Location", userId, login, xsiUrl), xmlContent, userId, login, password);
	}

	// CallForwardingAlways
	public static CallForwardingAlways loadCallForwardingAlways(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("CallForwardingAlways", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseCallForwardingAlways(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setCallForwardingAlways(CallForwardingAlways config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("CallForwardingAlways", xmlContent, userId, login, password, xsiUrl);
	}

	// CallForwardingBusy
	public static CallForwardingBusy loadCallForwardingBusy(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("CallForwardingBusy", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseCallForwardingBusy(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setCallForwardingBusy(CallForwardingBusy config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("CallForwardingBusy", xmlContent, userId, login, password, xsiUrl);
	}

	// CallForwardingNoAnswer
	public static CallForwardingNoAnswer loadCallForwardingNoAnswer(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("CallForwardingNoAnswer", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseCallForwardingNoAnswer(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setCallForwardingNoAnswer(CallForwardingNoAnswer config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("CallForwardingNoAnswer", xmlContent, userId, login, password, xsiUrl);
	}

	// DoNotDisturb
	public static DoNotDisturb loadDoNotDisturb(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("DoNotDisturb", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseDoNotDisturb(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setDoNotDisturb(DoNotDisturb config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("DoNotDisturb", xmlContent, userId, login, password, xsiUrl);
	}

	// RemoteOffice
	public static RemoteOffice loadRemoteOffice(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("RemoteOffice", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseRemoteOffice(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setRemoteOffice(RemoteOffice config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("RemoteOffice", xmlContent, userId, login, password, xsiUrl);
	}

	// SimultaneousRingPersonal
	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		String xml = getFromServer("SimultaneousRingPersonal", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseSimultaneousRingPersonal(xml);
		}catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal config, String userId, String login, String password, String xsiUrl) throws BroadWorksException{

		String xmlContent = null;

		try {
			xmlContent = XsiSerializer.serialize(config);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer("SimultaneousRingPersonal", xmlContent, userId, login, password, xsiUrl);
	}

	// CallLogs
	public static CallLogs loadBasicCallLogs(String userId, String login, String password, String xsiUrl) throws BroadWorksException {
		// Call logs live under /directories/ rather than /services/, which is why this read uses
		// getFromDirectoryServer instead of getFromServer.
		String xml = getFromDirectoryServer("CallLogs", userId, login, password, xsiUrl);

		try {
			return XsiParser.parseBasicCallLogs(xml);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}

	// EnhancedCallLogs
	public static EnhancedCallLogs loadEnhancedCallLogs(String userId, String login, String password, String xsiUrl) throws BroadWorksException {
		// Passing -1 for both start and number makes the private overload skip the paging query
		// and request the whole list.
		return loadEnhancedCallLogs(-1, -1, userId, login, password, xsiUrl);
	}

	private static EnhancedCallLogs loadEnhancedCallLogs(int start, int number, String userId, String login, String password, String xsiUrl) throws BroadWorksException {

		String callLogsUrl = "EnhancedCallLogs";
		// Paging is added only when both values are zero or more; for example start 0 and number
		// 50 give "EnhancedCallLogs?start=0&results=50", while a -1 in either drops both
		// parameters.
		if(start > -1 && number > -1) {
			callLogsUrl += "?start="+start+"&results="+number;
		}

		String xml = getFromDirectoryServer(callLogsUrl, userId, login, password, xsiUrl);

		try {
			return XsiParser.parseEnhancedCallLogs(xml);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}

	/**
	 * type is a call status code mapped by callStatusToString, and -1 targets the whole log list
	 * rather than one status.
	 */
	public static void deleteBasicCallLog(int type, String id, String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		deleteCallLog("CallLogs", type, id, userId, login, password, xsiUrl);
	}
	
	public static void deleteEnhancedCallLog(int type, String id, String userId, String login, String password, String xsiUrl) throws BroadWorksException{
		deleteCallLog("EnhancedCallLogs", type, id, userId, login, password, xsiUrl);
	}

	private static void deleteCallLog(String logType, int status, String id, String userId, String login, String password, String xsiUrl) throws BroadWorksException {
		// The mapping runs before any request, so an unsupported status such as 3 throws
		// BroadWorksException and nothing is deleted.
		String callStatus = callStatusToString(status);
		// An empty status (-1) leaves the path at the log type alone and id is then ignored:
		// ("CallLogs", 2, "x") gives "CallLogs/missed/x", but ("CallLogs", -1, "x") gives
		// "CallLogs". A status with a null or empty id stops at the status, as in
		// "EnhancedCallLogs/placed".
		if(!TextUtils.isEmpty(callStatus)) {
			logType = logType+"/"+callStatus;

			if(!TextUtils.isEmpty(id)) {
				logType = logType+"/"+id;
			}
		}

		deleteFromDirectoryServer(logType, userId, login, password, xsiUrl);
	}

	// -1 selects all logs, 0 received, 1 placed, 2 missed
	private static String callStatusToString(int status) throws BroadWorksException {
		switch(status) {
			case 0: return "received";
			case 1: return "placed";
			case 2: return "missed";
			case -1: return "";

			default: throw new BroadWorksException("Unknown call status!");
		}
	}

	public static Personal loadPersonal(String userId, String login, String password, String xsiUrl) throws BroadWorksException {
		// The query with empty name and number is added after the directories URL, and the GET is
		// sent directly because getFromDirectoryServer has no form that takes a free query string.
		String serviceUrl = createDirectoriesXsiUrl("Personal", userId, login, xsiUrl) + "?name=&number=";
		String xml = xsiGETConnection(serviceUrl, userId, login, password);

		try {
			return XsiParser.parsePersonal(xml);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}

	public static Enterprise loadEnterprise(String userId, String login, String password, String xsiUrl, @IntRange(from = 1) int offset, @IntRange(from=1, to=1000)  int pageSize) throws BroadWorksException {
		String xml = getFromDirectoryServer("Enterprise", userId, login, password, xsiUrl, offset, pageSize);

		try {
			return XsiParser.parseEnterprise(xml);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}

	public static void callEnterpriseNumber(String dialPattern, String userId, String login, String password, String xsiUrl) throws BroadWorksException {
		// POSTs to /calls/new with the encoded dial pattern as the address parameter, and the
		// fixed CallStartInfo document from createXsiCallNumber as the body.
		xsiPOSTConnection(createCallXsiUrl(dialPattern, userId, login, xsiUrl), createXsiCallNumber(), userId, login, password);
	}
	
	/**
	 * Builds the same XML document on every call; nothing from the caller goes into the body.
	 */
	private static String createXsiCallNumber() {
		String xmlString;
		
		// header with namespace
		xmlString = "<?xml version='1.0' encoding='UTF-8'?>";
		xmlString += "<CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>";
		xmlString += "<externalTrackingId>70:1</externalTrackingId>";
						
		// footer
		xmlString += "</CallStartInfo>";
		
		return xmlString;
	}

	private static String getXsiServerName(String hostName) {
		return URLUtil.isNetworkUrl(hostName) ? hostName : "https://" + hostName;
	}

	private static String createCallXsiUrl(String dialPattern, String userId, String login, String xsiUrl) {
		// Unlike the other URL builders, this one targets the calls resource, and it encodes its
		// input.
		String urlStart = getXsiServerName(xsiUrl) + "/com.broadsoft.xsi-actions/v2.0/user/";
		// dialPattern is percent-encoded in the query string, so characters such as '+', '&' or
		// spaces reach the server as the value itself.
		return urlStart + userId + "/calls/new?address="+Uri.encode(dialPattern);
	}
	
	private static String createXsiUrl(String requestType, String userId, String login, String xsiUrl) {
		// Produces <server>/com.broadsoft.xsi-actions/v2.0/user/<userId>/services/<requestType>,
		// with userId and requestType joined without encoding; requestType may carry its own
		// sub-path, such as a location index.
		String urlStart = getXsiServerName(xsiUrl) + "/com.broadsoft.xsi-actions/v2.0/user/";
		return urlStart + userId + "/services/" + requestType;
	}
	
	private static String createDirectoriesXsiUrl(String requestType, String userId, String login, String xsiUrl) {
		String urlStart = getXsiServerName(xsiUrl) + "/com.broadsoft.xsi-actions/v2.0/user/";
		// Same layout as createXsiUrl but under /directories/; requestType may already include a
		// query string, as the EnhancedCallLogs paging does.
		return urlStart + userId + "/directories/" + requestType;
	}

	private static String createDirectoriesXsiUrl(String requestType, String userId, String login, String xsiUrl, @IntRange(from=1) int offset, @IntRange(from=1, to=1000) int pageSize) {
		String urlStart = getXsiServerName(xsiUrl) + "/com.broadsoft.xsi-actions/v2.0/user/";
		// For example offset 1 and pageSize 50 append "?start=1&results=50"; requestType must then
		// carry no query of its own, or the URL would contain two '?' characters.
		return urlStart + userId + "/directories/" + requestType
				+"?start="+offset+"&results="+pageSize; // results - max is 1000
	}

	private static String getFromServer(String requestType, String userId, String login, String password, String xsiUrl) throws BroadWorksException {
		
		// Shared by every load method, and with an empty requestType by loadAvailableServices.
		String serviceUrl = createXsiUrl(requestType, userId, login, xsiUrl);

		return xsiGETConnection(serviceUrl, userId, login, password);
	}
	
	private static String getFromDirectoryServer(String requestType, String userId, String login, String password, String xsiUrl) throws BroadWorksException {

		String serviceUrl = createDirectoriesXsiUrl(requestType, userId, login, xsiUrl);

		return xsiGETConnection(serviceUrl, userId, login, password);
	}

	private static String getFromDirectoryServer(String requestType, String userId, String login, String password, String xsiUrl, @IntRange(from=1) int start, @IntRange(from=1, to=1000) int results) throws BroadWorksException {

		String serviceUrl = createDirectoriesXsiUrl(requestType, userId, login, xsiUrl, start, results);

		return xsiGETConnection(serviceUrl, userId, login, password);
	}

	private static void deleteFromDirectoryServer(String requestType, String userId, String login, String password, String xsiUrl) throws BroadWorksException {

		// The DELETE goes to the directories path because only call logs are removed this way;
		// BroadWorks Anywhere locations are deleted through createXsiUrl directly.
		String serviceUrl = createDirectoriesXsiUrl(requestType, userId, login, xsiUrl);

		xsiDELETEConnection(serviceUrl, userId, login, password);
	}
	
	private static void setToServer(String requestType, String xmlConfig, String userId, String login, String password, String xsiUrl) throws BroadWorksException {

		// Used by every set method; the serialized XML becomes the PUT body at the same services
		// path the load methods read.
		String serviceUrl = createXsiUrl(requestType, userId, login, xsiUrl);

		xsiPUTConnection(serviceUrl, xmlConfig, userId, login, password);
	}

	
	/**
	 * Opens a connection from the configured factory, lets HttpBasicUtility carry out the GET with
	 * userId and password, and returns the body that handleHttpResponse accepts.
	 */
	private static String xsiGETConnection(String xsiURL, String userId, String login, String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		
		try {
			
			URL urlObject = new URL(xsiURL);
	    	conn = Factories.getHttpClientFactory().newHttpConnection(urlObject);
	    	Log.d(TAG, "Sent to Broadsoft server: ");
	    	Log.d(TAG, "xsiURL = " + xsiURL);

	    	// The returned connection replaces conn, so the finally block disconnects the one that
	    	// actually carried the request; the flag pair passed here differs across the four
	    	// helpers, and content is given only for PUT and POST.
	    	conn = HttpBasicUtility.handleHttpAuthentication(conn, userId, password, "GET", 0, null, true, false, null);
	    	return handleHttpResponse(conn);
		} catch (Exception e) {
			// Any exception, including the status or error-summary exception from
			// handleHttpResponse, is rethrown with only its message, so the original exception
			// type and stack are not passed on.
			throw new BroadWorksException (e.getMessage());
		}
		finally {
			// conn is still null when building the URL or the factory call failed, and then there
			// is nothing to disconnect.
			if(conn != null) {
				conn.disconnect();
			}
		}
	}
	
	private static void xsiPUTConnection(String xsiURL, String content, String userId, String login, String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		try {
			URL urlObject = new URL(xsiURL);
	    	conn = Factories.getHttpClientFactory().newHttpConnection(urlObject);
	    	Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:");
	    	Log.d(TAG, "xsiURL = " + xsiURL);
	    	Log.d(TAG, "Content = " + content);

			conn = HttpBasicUtility.handleHttpAuthentication(conn, userId, password, "PUT", 0, null, false, true, content);
			// The body of a successful PUT is read and dropped; success depends only on the checks
			// in handleHttpResponse.
			handleHttpResponse(conn);
		} catch (Exception e) {
			throw new BroadWorksException (e.getMessage());
		}
		finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}
	
	private static void xsiPOSTConnection(String xsiURL, String content, String userId, String login, String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		try {
			URL urlObject = new URL(xsiURL);
	    	conn = Factories.getHttpClientFactory().newHttpConnection(urlObject);
	    	Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:");
	    	Log.d(TAG, "xsiURL = " + xsiURL);
	    	Log.d(TAG, "Content = " + content);

			// This POST serves both location creation and starting a call, and it sends the
			// content given by each caller unchanged.
			conn = HttpBasicUtility.handleHttpAuthentication(conn, userId, password, "POST", 0, null, true, true, content);
			handleHttpResponse(conn);
	    	
		}
		catch (Exception e) {
			throw new BroadWorksException (e.getMessage());
		}
		finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void xsiDELETEConnection(String xsiURL, String userId, String login, String password) throws BroadWorksException {
		CpcHttpConnection conn = null;

		try {

			URL urlObject = new URL(xsiURL);
	    	conn = Factories.getHttpClientFactory().newHttpConnection(urlObject);
	    	Log.d(TAG, "Sent to Broadsoft server: ");
	    	Log.d(TAG, "xsiURL = " + xsiURL);

			// DELETE sends no body, so content is null and the flag pair is false, false.
			conn = HttpBasicUtility.handleHttpAuthentication(conn, userId, password, "DELETE", 0, null, false, false, null);
			handleHttpResponse(conn);

		} catch (Exception e) {
			throw new BroadWorksException (e.getMessage());
		}
		finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decides success from the error stream and the status code together, and returns the body
	 * only for 200 or 201.
	 */
	private static String handleHttpResponse(CpcHttpConnection connection) throws Exception {
		int responseCode;
		try {
			// Reading the status fails with IOException when no reply could be read; that becomes
			// a plain Exception, and the body is never touched.
			responseCode = connection.getResponseCode();
			Log.d(TAG, "Http response code: " + responseCode + "; message: " + connection.getResponseMessage());
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}

		// Stays empty if reading the body fails, so a 200 whose body cannot be read hands an empty
		// string to the caller's parser.
		String responseBody = "";
		try {
			// A non-null error stream counts as failure before the status is checked: its XML is
			// parsed as ErrorInfo, and the server's summary becomes the exception message.
			InputStream stream = connection.getErrorStream();
			if (stream != null) {
				String response = HttpBasicUtility.readFromInputStream(stream);
				ErrorInfo errInfo = XsiParser.parseErrorInfo(response);
				Log.e(TAG, "Http response error: [" + errInfo + "]");
				throw new Exception(errInfo.getSummary());
			} else {
				responseBody = HttpBasicUtility.readFromInputStream(connection.getInputStream());
				Log.d(TAG, "Http response body: [" + responseBody + "]");
			}
		} catch (IOException e) {
			// body could not be read; the status code below decides the outcome
		}

		// Only 200 and 201 pass; any other code, such as 204 or a redirect, throws here, and a 404
		// without an error stream gives "Http response status is not OK. The status is: 404".
		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
			return responseBody;
		}
		throw new Exception("Http response status is not OK. The status is: " + responseCode);
	}
}
