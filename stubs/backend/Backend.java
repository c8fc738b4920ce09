// Stand-in of the maker's backend (time4user, time4eid and vrao JSON-RPC servers): a small in-memory
// server on 127.0.0.1 that speaks the wire format and end-to-end encryption the SDK uses.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    /** A JSON-RPC method: returns the result (JSONObject, JSONArray, scalar or null) or throws RpcError. */
    public interface Method {
        Object call(Call call) throws Exception;
    }

    public static class RpcError extends Exception {
        final int code;

        public RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its endpoint, its params (encryptedData already merged in) and the server. */
    public static class Call {
        public final Backend backend;
        public final String endpoint;
        public final String method;
        public final JSONObject params;
        final byte[] aesKey;

        Call(Backend backend, String endpoint, String method, JSONObject params, byte[] aesKey) {
            this.backend = backend;
            this.endpoint = endpoint;
            this.method = method;
            this.params = params;
            this.aesKey = aesKey;
        }

        /** The account of the session key in params, else error 515 (session expired). */
        public Account account() throws RpcError {
            Account a = backend.sessions.get(params.optString("sessionKey"));
            if (a == null) throw new RpcError(515, "Session expired");
            return a;
        }
    }

    /** A method's answer sent as it is, not as JSON-RPC: a raw body and its content type. */
    public static class Raw {
        final String contentType;
        final byte[] body;

        public Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static class Account {
        public final String username;
        public String password;
        public boolean active;
        public String activationCode;
        public String pushId;
        public byte[] halfKey;
        public byte[] userHalfKey;
        public JSONObject info = new JSONObject();
        public final Map<String, String> rememberTokens = new HashMap<>(); // userToken -> sessionToken

        Account(String username) {
            this.username = username;
        }
    }

    public static final String[] ENDPOINTS = {"time4user", "time4eid", "vrao"};

    final SecureRandom random = new SecureRandom();
    public final KeyPair keyPair;
    public final X509Certificate certificate;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Method> methods = new HashMap<>();
    private final HttpServer server;
    /** Serves GET requests of the endpoints (the connector's icon download), when set. */
    public com.sun.net.httpserver.HttpHandler getHandler;
    /** The request headers of the last JSON-RPC call. */
    public volatile com.sun.net.httpserver.Headers lastHeaders;

    public Backend() throws Exception {
        keyPair = rsaKeyPair();
        certificate = selfSigned(keyPair, "CN=Backend stand-in");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String e : ENDPOINTS)
            server.createContext("/" + e, this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        TokenMethods.register(this);
        ConnectorMethods.register(this);
        VraoMethods.register(this);
        PushMethods.register(this);
        UserMethods.register(this);
        server.start();
    }

    static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    public static X509Certificate selfSigned(KeyPair kp, String dn) throws Exception {
        X500Name name = new X500Name(dn);
        Date from = new Date(System.currentTimeMillis() - 3600_000L);
        Date to = new Date(System.currentTimeMillis() + 365L * 24 * 3600_000L);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()), from, to, name, kp.getPublic());
        return new org.spongycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    public void register(String method, Method m) {
        methods.put(method, m);
    }

    /** A server context, e.g. the vrao upload, added by a methods class. */
    public void context(String path, com.sun.net.httpserver.HttpHandler h) {
        server.createContext(path, h);
    }

    public String url(String endpoint) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + endpoint;
    }

    public String newSession(Account a) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, a);
        return key;
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Hex.toHexString(b);
    }

    /** Unwraps an AES key sent as encryptionKey: RSA-OAEP first, then PKCS#1 v1.5. */
    public byte[] unwrapKey(String b64) throws Exception {
        byte[] wrapped = Base64.getMimeDecoder().decode(b64);
        try {
            return rsaDecrypt("OAEPWithSHA-1AndMGF1Padding", keyPair.getPrivate(), wrapped);
        } catch (Exception e) {
            return rsaDecrypt("PKCS1Padding", keyPair.getPrivate(), wrapped);
        }
    }

    static byte[] rsaDecrypt(String padding, PrivateKey key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/" + padding);
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(data);
    }

    /** AES/CBC/PKCS5Padding with the zero IV, as the client's e2e encryption. */
    public static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /** The UTF-8 text of b64 decrypted by aes. */
    static String decrypt(byte[] key, String b64) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** The parameters of a request's query, URL-decoded. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (getHandler != null && "GET".equals(ex.getRequestMethod())) {
            getHandler.handle(ex);
            return;
        }
        lastHeaders = ex.getRequestHeaders();
        String endpoint = ex.getHttpContext().getPath().substring(1);
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = new JSONObject(readAll(ex.getRequestBody()));
            reply.put("jsonrpc", "2.0").put("id", req.opt("id"));
            try {
                Object result = dispatch(endpoint, req.getString("method"), req.optJSONObject("params"));
                if (result instanceof Raw) {
                    send(ex, 200, ((Raw) result).contentType, ((Raw) result).body);
                    return;
                }
                reply.put("result", result);
            } catch (RpcError e) {
                reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
            }
        } catch (Exception e) {
            try {
                reply.put("error", new JSONObject().put("code", -32603).put("message", String.valueOf(e)));
            } catch (Exception ignored) {
            }
        }
        send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one method: decrypts encryptedData into params, calls it, encrypts an object result when a key came. */
    public Object dispatch(String endpoint, String name, JSONObject params) throws Exception {
        if (params == null) params = new JSONObject();
        Method m = methods.get(endpoint + "." + name);
        if (m == null) m = methods.get(name);
        if (m == null) throw new RpcError(-32601, "Method not found");
        byte[] key = null;
        if (params.has("encryptionKey")) {
            try {
                key = unwrapKey(params.getString("encryptionKey"));
            } catch (java.security.GeneralSecurityException e) {
                throw new RpcError(-3000, "End-to-end certificate not valid");
            }
            if (params.has("encryptedData")) {
                JSONObject secure = new JSONObject(decrypt(key, params.getString("encryptedData")));
                for (java.util.Iterator<String> it = secure.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, secure.get(k));
                }
                params.remove("encryptedData");
            }
        }
        Object result = m.call(new Call(this, endpoint, name, params, key));
        if (key != null && result instanceof JSONObject && ((JSONObject) result).length() > 0) {
            String enc = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key,
                    result.toString().getBytes(StandardCharsets.UTF_8)));
            return new JSONObject().put("encryptedData", enc);
        }
        return result == null ? JSONObject.NULL : result;
    }

    public static void main(String[] args) throws Exception {
        Backend b = new Backend();
        for (String e : ENDPOINTS)
            System.out.println(e + "Endpoint " + b.url(e));
    }
}
