/*
 * Runs a local HttpServer with a Basic context and a Digest context, and drives
 * HttpBasicUtility.handleHttpAuthentication against it. setUp binds a new server before each test
 * and tearDown stops it. Each handler answers 401 with a challenge until the Authorization header
 * it receives checks out, and then 200 with a body. The Digest handler records every request body,
 * so a test can count how often the client sent it.
 */
package com.lanvino.common.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Authentication against a server on 127.0.0.1 that challenges with Basic or Digest (RFC 2617). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpBasicUtilityTest {

    private HttpServer server;
    /**
     * Holds request bodies in the order they arrive. The list is synchronized because the handlers
     * run on the server's threads, and it is fresh for each test because JUnit makes a new
     * instance per test.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which open reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/basic", exchange -> {
            // The header must equal the Basic value for alice:secret exactly; any other value, or
            // none, draws the challenge.
            String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 200, "hello alice");
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                reply(exchange, 401, "");
            }
        });
        server.createContext("/digest", exchange -> {
            // The body is read before the header is checked, so both refused and accepted attempts
            // are recorded.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && digestIsValid(authorization, exchange.getRequestMethod(), "alice", "secret")) {
                reply(exchange, 200, "stored");
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"test@127.0.0.1\", qop=\"auth\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
                reply(exchange, 401, "");
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // sendResponseHeaders takes -1 to mean no body; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean digestIsValid(String header, String method, String user, String password) {
        Map<String, String> params = new LinkedHashMap<>();
        // Each match is key="value" or key=value. The header is assumed to start with "Digest ",
        // and those seven characters are skipped without a check.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^\\s,]+))").matcher(header.substring("Digest ".length()));
        while (m.find()) {
            params.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        // Builds the qop=auth response from the values the client sent: HA1 =
        // MD5(user:realm:password), HA2 = MD5(method:uri), response =
        // MD5(HA1:nonce:nc:cnonce:qop:HA2). A wrong password changes HA1 and therefore the whole
        // response.
        String ha1 = md5(user + ":" + params.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + params.get("uri"));
        String expected = md5(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + params.get("qop") + ":" + ha2);
        // Besides the response, the username must match and the opaque value from the challenge
        // must come back unchanged.
        return user.equals(params.get("username")) && expected.equals(params.get("response"))
                && "5ccc069c403ebaf9f0171e9517f40e41".equals(params.get("opaque"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x pads leading zeros so the 16 bytes
            // always give 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private CpcHttpConnection open(String path) throws IOException {
        return new CpcHttpConnection(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path));
    }

    @Test
    public void basicChallengeIsAnsweredOnANewConnection() throws IOException {
        CpcHttpConnection first = open("/basic");
        CpcHttpConnection used = HttpBasicUtility.handleHttpAuthentication(first, "alice", "secret", "GET", 5000, "test-agent", true, false, null);
        assertTrue(used != first);
        assertEquals(200, used.getResponseCode());
        assertEquals("hello alice", HttpBasicUtility.readFromInputStream(used.getInputStream()));
        used.disconnect();
    }

    @Test
    public void digestChallengeIsAnsweredAndTheBodySentAgain() throws IOException {
        CpcHttpConnection used = HttpBasicUtility.handleHttpAuthentication(open("/digest?x=1"), "alice", "secret", "POST", 5000, null, true, true, "<config/>");
        assertEquals(200, used.getResponseCode());
        // The body reaches the server twice: once with the request that drew the 401, and again
        // with the authenticated retry.
        assertEquals(List.of("<config/>", "<config/>"), bodies);
        used.disconnect();

        // Wrong password: the second answer is refused and its 401 returned.
        CpcHttpConnection refused = HttpBasicUtility.handleHttpAuthentication(open("/digest"), "alice", "wrong", "POST", 5000, null, true, true, "x");
        // The refusal shows up in the returned connection's response code, not as an exception.
        assertEquals(401, refused.getResponseCode());
        refused.disconnect();
    }
}
