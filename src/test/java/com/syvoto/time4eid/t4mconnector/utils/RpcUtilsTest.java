/*
 * Tests RpcUtils.safePostData against an HttpServer on a free local port. The server records each
 * request's headers and body and answers with the next queued reply. Every reply also sets a
 * cookie, so the tests can check how the connector merges cookies. The three tests cover headers
 * and cookies, the mapping of failures to error codes, and the resend of a call after the
 * end-to-end certificate is refreshed.
 */
package com.syvoto.time4eid.t4mconnector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.t4mconnector.manager.AuthenticatorManager;
import com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import backend.Backend;

/** The transport against a small local server that records the requests and answers the queued replies. */
public class RpcUtilsTest extends BehindCoreLicence {

    private HttpServer server;
    private String url;
    /**
     * The headers of the latest request only. Each request replaces them.
     */
    private Headers seen;
    private final List<String> requests = new ArrayList<>();
    /**
     * Each entry is a status code and a body. They are used in order, one per incoming request.
     */
    private final LinkedList<Object[]> replies = new LinkedList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen = ex.getRequestHeaders();
            requests.add(Backend.readAll(ex.getRequestBody()));
            Object[] reply = replies.removeFirst();
            // Every reply sets sid=2 with a Path attribute, so the tests can see how the cookie
            // gets merged.
            ex.getResponseHeaders().set("Set-Cookie", "sid=2; Path=/");
            Backend.send(ex, (int) reply[0], "application/json", ((String) reply[1]).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private T4MResponse post(int status, String body) throws Exception {
        replies.add(new Object[]{status, body});
        // Each call queues its reply first and then posts method "m" with params {"a":1}, with no
        // fields to encrypt.
        return RpcUtils.safePostData(url, "m", new JSONObject().put("a", 1), null, app);
    }

    @Test
    public void headersReachTheRequestAndSetCookieUpdatesTheCookie() throws Exception {
        AuthenticatorManager auth = ManagerFactory.getAuthenticatorManager(app);
        // Cookie and header are set on the authenticator manager but show up on the transport's
        // requests, so the two share the header list.
        auth.setCookie("sid=1; lang=it");
        auth.setHeader("X-Tenant", "t1");
        T4MResponse response = post(200, "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"ok\":true}}");
        assertEquals(0, (int) response.getErrorCode());
        assertTrue(new JSONObject(response.getResponse()).getBoolean("ok"));
        assertEquals("m", new JSONObject(requests.get(0)).getString("method"));
        assertEquals(1, new JSONObject(requests.get(0)).getJSONObject("params").getInt("a"));
        // The transport adds this Authorization header by itself.
        assertEquals("Token test-api-key", seen.getFirst("Authorization"));
        assertEquals("t1", seen.getFirst("X-Tenant"));
        assertEquals("sid=1; lang=it", seen.getFirst("Cookie"));
        String cookie = auth.getHeaderList().get("Cookie");
        // After the reply, sid is replaced by 2, lang is kept and the Path attribute is dropped.
        assertTrue(cookie, cookie.contains("sid=2") && cookie.contains("lang=it") && !cookie.contains("Path"));

        auth.removeHeader("X-Tenant");
        post(200, "{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":null}");
        assertNull(seen.getFirst("X-Tenant"));
        // A removed header is no longer sent, and the next request carries the merged cookie.
        assertEquals(cookie, seen.getFirst("Cookie"));
    }

    @Test
    public void failuresBecomeTheConnectorErrorCodes() throws Exception {
        T4MResponse error = post(200, "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":515,\"message\":\"Session expired\"}}");
        assertEquals(515, (int) error.getErrorCode());
        assertEquals("Session expired", error.getErrorMessage());
        // A JSON-RPC error keeps its code and message. Code 515 counts as a session error.
        assertTrue(error.sessionError());
        // HTTP 500 maps to -107. A body that is not JSON, or a reply with neither result nor
        // error, maps to -103.
        assertEquals(-107, (int) post(500, "{}").getErrorCode());
        assertEquals(-103, (int) post(200, "<html>").getErrorCode());
        assertEquals(-103, (int) post(200, "{\"jsonrpc\":\"2.0\",\"id\":1}").getErrorCode());
        server.stop(0);
        // Once the server is stopped the connection fails, which gives -106.
        assertEquals(-106, (int) RpcUtils.safePostData(url, "m", new JSONObject(), null, app).getErrorCode());
    }

    @Test
    public void aStaleEndToEndCertificateIsFetchedAgainAndTheCallResent() throws Exception {
        // no certificate and no session key to fetch one: the secure id is not sent at all
        assertEquals(-103, (int) RpcUtils.safePostData(url, "getOOB", new JSONObject().put("id", "t1"), new String[]{"id"}, app).getErrorCode());
        assertTrue(requests.isEmpty());

        // An unrelated self-signed certificate is stored so that the server rejects it as stale.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        ConfigurationManager config = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getConfigurationManager();
        config.set(new ConfigurationItem("endToEndCert", Base64.encodeToString(
                Backend.selfSigned(kpg.generateKeyPair(), "CN=old").getEncoded(), Base64.NO_WRAP)));
        // The first reply rejects the certificate with -3000, and the second answers the resent
        // call.
        replies.add(new Object[]{200, "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-3000,\"message\":\"certificate not valid\"}}"});
        replies.add(new Object[]{200, "{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":{}}"});

        T4MResponse response = RpcUtils.safePostData(url, "getOOB", new JSONObject().put("sessionKey", "s").put("id", "t1"), new String[]{"id"}, app);
        assertEquals(0, (int) response.getErrorCode());
        // Only two requests reach this server, the rejected call and its resend. The stored
        // certificate is still replaced by the backend's own.
        assertEquals(2, requests.size());
        assertEquals(Base64.encodeToString(backend.certificate.getEncoded(), Base64.NO_WRAP), config.get("endToEndCert").getValue());
        JSONObject resent = new JSONObject(requests.get(1)).getJSONObject("params");
        // The resent params leave out the plain id. The id travels inside encryptedData, under an
        // AES key sent wrapped in encryptionKey.
        assertFalse(resent.has("id"));
        JSONObject secure = new JSONObject(new String(Backend.aes(javax.crypto.Cipher.DECRYPT_MODE, backend.unwrapKey(resent.getString("encryptionKey")),
                Base64.decode(resent.getString("encryptedData"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
        assertEquals("t1", secure.getString("id"));
    }
}
