/*
 * Holds the stream and query helpers that the HTTP clients share, together with the
 * challenge-response logic behind handleHttpAuthentication. A request is first sent without
 * credentials. On a 401 with a WWW-Authenticate header, getAuthorizationRequest builds a Basic or
 * Digest MD5 Authorization value. The request then goes again on a reopened CpcHttpConnection,
 * which carries over the certificate rules and request properties. The read and write helpers
 * close the streams they are given.
 */
package com.lanvino.common.util.http;

import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP helpers: form queries, bodies in and out, and HTTP authentication (Basic, and Digest
 * with MD5) answering the server's WWW-Authenticate challenge.
 */
public class HttpBasicUtility {

    /**
     * Matches one name=value pair of a challenge; the value is either quoted (group 2, quotes
     * stripped) or a bare token that ends at whitespace or a comma (group 3), e.g. realm="sip",
     * qop=auth gives realm=sip and qop=auth.
     */
    private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^\\s,]+))");

    /** The parameters as an application/x-www-form-urlencoded query, UTF-8. */
    public static String getQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A separator goes before every pair but the first, so an empty map gives ""; pairs
            // follow the map's iteration order, and a null value is sent empty, e.g. a=1&b=.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /** Writes the text as UTF-8 and closes the stream. */
    public static void writeToOutputStream(OutputStream out, String text) throws IOException {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String readFromInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when a read fails; the bytes are decoded once at the end,
            // so a multi-byte character split across two 4096-byte reads stays whole.
            in.close();
        }
    }

    /**
     * Sends the request on the connection; when the server answers 401 with a challenge and a
     * user name is given, sends it again on a new connection with the answer to the challenge.
     * Returns the connection whose response the caller reads.
     *
     * @param timeoutMs connect and read timeout; 0 keeps the connection's own
     * @param userAgent null keeps the connection's own
     * @param content   the body, sent when doOutput is set
     */
    public static CpcHttpConnection handleHttpAuthentication(CpcHttpConnection connection, String username, String password,
                                                             String method, int timeoutMs, String userAgent,
                                                             boolean doInput, boolean doOutput, String content) throws IOException {
        send(connection, method, timeoutMs, userAgent, doInput, doOutput, content, null);
        // Any answer but 401, or a 401 when no user name is given, goes back as it is for the
        // caller to read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED || TextUtils.isEmpty(username)) {
            return connection;
        }
        String authorization = getAuthorizationRequest(connection, username, password);
        // A challenge of an unknown scheme, or a Digest challenge without realm or nonce, leaves
        // the first 401 as the result.
        if (TextUtils.isEmpty(authorization)) {
            return connection;
        }
        // The body was already written on the first connection, so the retry needs a new one;
        // reopen copies URL, certificate rules and stored properties, and send sets method,
        // timeouts, agent and Authorization again.
        connection.disconnect();
        CpcHttpConnection retry = connection.reopen();
        send(retry, method, timeoutMs, userAgent, doInput, doOutput, content, authorization);
        return retry;
    }

    private static void send(CpcHttpConnection connection, String method, int timeoutMs, String userAgent,
                             boolean doInput, boolean doOutput, String content, String authorization) throws IOException {
        // Method, timeouts and headers are set before getOutputStream, because writing the body
        // starts the request and the connection then rejects header changes.
        connection.setRequestMethod(method);
        if (timeoutMs > 0) {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        if (doOutput && content != null) {
            writeToOutputStream(connection.getOutputStream(), content);
        }
        connection.connect();
    }

    /**
     * The Authorization header that answers the WWW-Authenticate challenge of the connection's
     * response, or "" when there is no challenge of a known scheme.
     */
    public static String getAuthorizationRequest(CpcHttpConnection connection, String username, String password) throws IOException {
        String challenge = connection.getHeaderField("WWW-Authenticate");
        if (challenge == null) {
            return "";
        }
        // Only the start of the header decides the scheme, and the test ignores case, so "Basic
        // realm=.." and "DIGEST realm=.." both match.
        String scheme = challenge.trim().toLowerCase(Locale.US);
        if (scheme.startsWith("basic")) {
            return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        if (!scheme.startsWith("digest")) {
            return "";
        }
        Map<String, String> params = new HashMap<>();
        // Parameters are parsed after the scheme name; names are lowercased and a repeated name
        // keeps its last value.
        Matcher matcher = CHALLENGE_PARAM.matcher(challenge.trim().substring("digest".length()));
        while (matcher.find()) {
            params.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String realm = params.get("realm");
        String nonce = params.get("nonce");
        if (realm == null || nonce == null) {
            return "";
        }
        URL url = connection.getURL();
        String uri = TextUtils.isEmpty(url.getPath()) ? "/" : url.getPath();
        if (url.getQuery() != null) {
            uri += "?" + url.getQuery();
        }
        String ha1 = md5(username + ":" + realm + ":" + password);
        // getRequestMethod returns what send set on this connection, so HA2 is, e.g.,
        // MD5("POST:/a?b=1").
        String ha2 = md5(connection.getRequestMethod() + ":" + uri);
        String qop = params.get("qop");
        StringBuilder header = new StringBuilder("Digest username=\"").append(username)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        // With a qop offering auth, the response is MD5 of HA1:nonce:nc:cnonce:auth:HA2, using a
        // fresh 8-byte cnonce (16 hex digits) and nc 00000001, since each challenge is answered
        // once; otherwise it is MD5 of HA1:nonce:HA2.
        if (qop != null && qop.toLowerCase(Locale.US).contains("auth")) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            String nc = "00000001";
            header.append(", qop=auth, nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        String opaque = params.get("opaque");
        if (opaque != null) {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        header.append(", algorithm=MD5");
        return header.toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on the platform, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte; a negative byte prints as its unsigned value,
            // e.g. -1 gives ff.
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
