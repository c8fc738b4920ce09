// Part of the backend stand-in: the time4eid token methods (enrolment, seeds, OTP/OCRA checks, status,
// OATH upload, secure-PIN certificate) and the company service info of time4user.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenMethods {

    /** A token as the server keeps it; status uses the client's codes (-1 not initialized, 10 activation required, 1 active, 2 locked, 3 to resynch). */
    public static class Token {
        public final String uniqueTokenId = UUID.randomUUID().toString();
        public final String username;
        public String otpId, otpProvider, service, ctxNode, label, macAlg, cid, challenge, verificationCode;
        public int status = -1, otpLength, timeStep, bearer, failures;
        public long movingFactor;
        public byte[] seed;

        Token(String username) {
            this.username = username;
            otpId = username + "-" + counter.incrementAndGet();
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("userId", username).put("status", String.valueOf(status))
                    .put("otpId", otpId).put("otpProvider", otpProvider).put("uniqueTokenId", uniqueTokenId)
                    .put("label", label).put("service", service).put("ctxNode", ctxNode).put("srvTokenBearer", bearer)
                    .put("otpLength", otpLength).put("timeStep", timeStep).put("movingFactor", movingFactor).put("macAlg", macAlg);
        }
    }

    public static final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Company services by ctxNode + "/" + service: {domain, description, icon, bgColor, serviceLabel, attributes{...}}. */
    public static final Map<String, JSONObject> services = new ConcurrentHashMap<>();
    /** OTPs "sent" by pushOTP: {username, channel, uniqueTokenId, otp}. */
    public static final List<String[]> outbox = new ArrayList<>();
    static final Map<String, KeyPair> securePinKeys = new ConcurrentHashMap<>();
    static final Map<String, X509Certificate> securePinCerts = new ConcurrentHashMap<>();
    static final AtomicInteger counter = new AtomicInteger();

    static void register(Backend b) {
        b.register("initToken", c -> initToken(c, c.params.getString("otpProvider")));
        b.register("implicitInitToken", c -> initToken(c, "implicit"));
        b.register("getToken", c -> {
            String id = c.params.getString("id"), user = c.account().username;
            for (Token t : tokens.values())
                if (t.username.equals(user) && (id.equals(t.uniqueTokenId) || id.equals(t.otpId)))
                    return t.toJson();
            throw new Backend.RpcError(-4002, "Token not found");
        });
        b.register("pendingToken", c -> {
            String user = c.account().username;
            JSONArray a = new JSONArray();
            for (Token t : tokens.values())
                if (t.username.equals(user) && (t.status == -1 || t.status == 10))
                    a.put(t.toJson());
            return a;
        });
        b.register("getSeed", c -> {
            Token t = seedFor(c, c.params);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(c.params.getString("publicKey"))));
            rsa.init(Cipher.ENCRYPT_MODE, pk);
            return new JSONObject().put("cipheredSeed", Base64.getEncoder().encodeToString(rsa.doFinal(t.seed)));
        });
        b.register("getSecureSeed", c -> new JSONObject().put("cipheredSeed", aesSeed(c, seedFor(c, c.params))));
        b.register("getMultiSeed", c -> {
            JSONArray in = c.params.getJSONArray("tokens"), out = new JSONArray();
            for (int i = 0; i < in.length(); i++)
                out.put(aesSeed(c, seedFor(c, in.getJSONObject(i))));
            return new JSONObject().put("secureSeed", out);
        });
        b.register("activateToken", c -> {
            Token t = token(c, c.params);
            if (t.status == 1) throw new Backend.RpcError(822, "Token already active");
            if (t.status != 10) throw new Backend.RpcError(-10, "Token not initialized");
            verify(t, checkOtp(t, c.params.getString("otp")));
            t.status = 1;
            return null;
        });
        b.register("authenticate", c -> {
            Token t = active(c);
            if (c.params.has("challengeResponse"))
                verify(t, t.challenge != null && checkOcra(t, t.challenge, c.params.getString("challengeResponse")));
            verify(t, checkOtp(t, c.params.getString("otp")));
            return null;
        });
        b.register("generateChallenge", c -> {
            Token t = active(c);
            t.challenge = String.format("%08d", c.backend.random.nextInt(100000000));
            return new JSONObject().put("challenge", t.challenge).put("challengeID", t.challenge);
        });
        b.register("checkSyncToken", c -> {
            Token t = token(c, c.params);
            if (t.seed == null) throw new Backend.RpcError(-10, "Token not active");
            long mf = c.params.getLong("movingFactor");
            boolean inSync = t.timeStep > 0 ? Math.abs(mf - now(t)) <= 1 || Math.abs(mf - now(t) * 1000) <= 1000 : mf >= t.movingFactor && mf < t.movingFactor + 10;
            if (!inSync) t.status = 3;
            return new JSONObject().put("syncStatus", t.status);
        });
        b.register("synchToken", c -> {
            Token t = token(c, c.params);
            if (t.seed == null || t.status == -1 || t.status == 10) throw new Backend.RpcError(-10, "Token not active");
            String otp = c.params.getString("otp"), next = c.params.getString("otpNext");
            for (long n : counters(t, 200))
                if (digits(t, n).equals(otp) && digits(t, t.timeStep > 0 ? n + step(n, t) : n + 1).equals(next)) {
                    if (t.timeStep == 0) t.movingFactor = n + 2;
                    t.status = 1;
                    t.failures = 0;
                    return null;
                }
            throw new Backend.RpcError(808, "Invalid OTP");
        });
        b.register("getTokenStatus", c -> {
            String user = c.account().username;
            JSONArray in = c.params.getJSONArray("tokens"), out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                Token t = find(user, in.getJSONObject(i));
                // An active token seeded on another device is disabled here (0), with that device as newdev
                boolean moved = t != null && t.status == 1 && t.cid != null && !t.cid.isEmpty() && c.params.has("cid") && !t.cid.equals(c.params.getString("cid"));
                out.put(t == null ? new JSONObject().put("status", -2) : new JSONObject().put("status", moved ? 0 : t.status)
                        .put("newdev", moved ? t.cid : null).put("label", t.label).put("enabledCid", t.cid));
            }
            return out;
        });
        b.register("renewToken", c -> {
            Token t = token(c, c.params);
            t.status = -1;
            t.seed = null;
            return null;
        });
        b.register("updateToken", c -> {
            Token t = token(c, c.params);
            if (c.params.has("otp")) verify(t, checkOtp(t, c.params.getString("otp")));
            if (c.params.has("label")) t.label = c.params.getString("label");
            return null;
        });
        b.register("pushOTP", c -> {
            String user = c.account().username;
            boolean byUser = c.params.has("userId");
            Token t = byUser && !c.params.has("context") ? null
                    : token(c, byUser ? new JSONObject().put("uniqueTokenId", c.params.getString("context")) : c.params);
            if (t == null)
                for (Token u : tokens.values())
                    if (u.username.equals(user) && u.status == 1) t = u;
            if (t == null || t.status != 1) throw new Backend.RpcError(-10, "Token not active");
            String channel = c.params.has("sendingType") ? c.params.optString("sendingType") : c.params.optString("channel", "push");
            outbox.add(new String[]{user, channel, t.uniqueTokenId, digits(t, t.timeStep > 0 ? now(t) : t.movingFactor)});
            return null;
        });
        b.register("deleteToken", c -> {
            tokens.remove(token(c, c.params).uniqueTokenId);
            return null;
        });
        b.register("uploadTokenOATH", c -> {
            Token t = new Token(c.account().username);
            t.otpProvider = "google";
            t.label = c.params.optString("label");
            t.service = c.params.optString("service");
            t.otpLength = c.params.getInt("otpLength");
            t.macAlg = c.params.getString("macAlg");
            t.timeStep = "totp".equals(c.params.getString("otpType")) ? c.params.getInt("timeStep") : 0;
            t.movingFactor = c.params.optLong("movingFactor");
            t.seed = Base64.getMimeDecoder().decode(c.params.getString("seed"));
            t.cid = c.params.optString("cid");
            t.status = 1;
            tokens.put(t.uniqueTokenId, t);
            return new JSONObject().put("otpId", t.otpId).put("uniqueTokenId", t.uniqueTokenId);
        });
        b.register("updateTokenOATH", c -> {
            token(c, c.params).movingFactor = c.params.getLong("movingFactor");
            return null;
        });
        b.register("getCompanyServiceInfo", c -> service(c));
        // The raw icon at the size asked: the service's "icon" + size (e.g. "iconL") if it holds one, else its "icon"
        b.register("getCompanyServiceIcon", c -> {
            JSONObject s = service(c);
            return new Backend.Raw(s.optString("contentType", "image/png"),
                    Base64.getMimeDecoder().decode(s.optString("icon" + c.params.optString("iconSize"), s.optString("icon"))));
        });
        b.register("getSecurePinCertificate", c -> {
            String node = c.params.getString("ctxNode");
            securePinKey(node);
            return new JSONObject().put("securePinCertificate", Base64.getEncoder().encodeToString(securePinCerts.get(node).getEncoded()));
        });
    }

    static JSONObject initToken(Backend.Call c, String provider) throws Exception {
        Token t = new Token(c.account().username);
        t.otpProvider = provider;
        t.label = c.params.optString("label", t.otpId);
        t.service = c.params.optString("service", "");
        t.ctxNode = c.params.optString("ctxNode", null);
        t.timeStep = c.params.optInt("timeStep", 30);
        t.otpLength = c.params.optInt("otpLength", 6);
        t.macAlg = c.params.optString("macAlg", "SHA256");
        JSONObject s = services.get(t.ctxNode + "/" + t.service);
        if (s != null && s.has("attributes")) t.bearer = s.getJSONObject("attributes").optInt("SRV_TOKEN_BEARER");
        if (t.bearer != 0) t.verificationCode = String.format("%06d", c.backend.random.nextInt(1000000));
        tokens.put(t.uniqueTokenId, t);
        return t.toJson();
    }

    /** The token of the ids in o (uniqueTokenId, else otpId + otpProvider) owned by username, or null. */
    public static Token find(String username, JSONObject o) {
        for (Token t : tokens.values())
            if (t.username.equals(username) && (o.has("uniqueTokenId") ? t.uniqueTokenId.equals(o.optString("uniqueTokenId"))
                    : t.otpId.equals(o.optString("otpId")) && t.otpProvider.equals(o.optString("otpProvider"))))
                return t;
        return null;
    }

    public static Token token(Backend.Call c, JSONObject o) throws Backend.RpcError {
        Token t = find(c.account().username, o);
        if (t == null) throw new Backend.RpcError(-4002, "Token not found");
        return t;
    }

    static Token active(Backend.Call c) throws Backend.RpcError {
        Token t = token(c, c.params);
        if (t.status == 2) throw new Backend.RpcError(809, "Token locked");
        if (t.status != 1) throw new Backend.RpcError(-10, "Token not active");
        return t;
    }

    /** Counts a failed check: error 808, and 809 once the token locks after 5 failures. */
    public static void verify(Token t, boolean ok) throws Backend.RpcError {
        if (ok) {
            t.failures = 0;
            return;
        }
        if (++t.failures >= 5) t.status = 2;
        throw new Backend.RpcError(t.status == 2 ? 809 : 808, t.status == 2 ? "Token locked" : "Invalid OTP");
    }

    /** Issues a fresh seed to a token not yet active, checking the verification code of a bearer token. */
    static Token seedFor(Backend.Call c, JSONObject ids) throws Exception {
        Token t = token(c, ids);
        if (t.status == 1) throw new Backend.RpcError(822, "Token already active");
        if (t.verificationCode != null && !t.verificationCode.equals(c.params.optString("otp")))
            throw new Backend.RpcError(-4005, "Invalid verification code");
        t.seed = new byte["SHA1".equals(t.macAlg) ? 20 : "SHA512".equals(t.macAlg) ? 64 : 32];
        c.backend.random.nextBytes(t.seed);
        t.movingFactor = 0;
        t.cid = c.params.optString("cid");
        t.status = 10;
        return t;
    }

    static String aesSeed(Backend.Call c, Token t) throws Exception {
        return Base64.getEncoder().encodeToString(Backend.aes(Cipher.ENCRYPT_MODE, c.aesKey, t.seed));
    }

    public static byte[] seedOf(String uniqueTokenId) {
        Token t = tokens.get(uniqueTokenId);
        return t == null ? null : t.seed;
    }

    static long now(Token t) {
        return System.currentTimeMillis() / 1000 / t.timeStep;
    }

    static long step(long n, Token t) {
        return n > now(t) + 10 ? 1000 : 1;
    }

    /** The counters an OTP may use: TOTP steps -3..+1 around now in both client forms (T and T*1000), HOTP the next ahead. */
    static List<Long> counters(Token t, int ahead) {
        List<Long> l = new ArrayList<>();
        if (t.timeStep > 0) {
            for (long d = -3; d <= 1; d++) {
                l.add(now(t) + d);
                l.add((now(t) + d) * 1000);
            }
        } else {
            for (long n = t.movingFactor; n < t.movingFactor + ahead; n++) l.add(n);
        }
        return l;
    }

    static byte[] hmac(Token t, byte[] msg) throws Exception {
        Mac mac = Mac.getInstance("Hmac" + t.macAlg);
        mac.init(new SecretKeySpec(t.seed, "RAW"));
        return mac.doFinal(msg);
    }

    static String truncate(byte[] h, int digits) {
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%0" + digits + "d", bin % (long) Math.pow(10, digits));
    }

    static byte[] hotpHmac(Token t, long n) throws Exception {
        return hmac(t, ByteBuffer.allocate(8).putLong(n).array());
    }

    static String digits(Token t, long n) throws Exception {
        return truncate(hotpHmac(t, n), t.otpLength);
    }

    /** Checks an OTP (the raw HMAC hex the SDK sends, or its digits) against the token's seed; an HOTP match moves the counter on. */
    public static boolean checkOtp(Token t, String otp) throws Exception {
        return checkOcra(t, null, otp);
    }

    /** Checks an OCRA response (OCRA-1:HOTP-alg-len:C-QAnn over the challenge, as the SDK computes it), or a plain OTP without a challenge. */
    public static boolean checkOcra(Token t, String challenge, String response) throws Exception {
        if (t.seed == null || response == null) return false;
        byte[] suite = challenge == null ? null : ("OCRA-1:HOTP-" + t.macAlg + "-" + t.otpLength + ":C-QA" + String.format("%02d", challenge.length())).getBytes(StandardCharsets.US_ASCII);
        for (long n : counters(t, 10)) {
            byte[] h = suite == null ? hotpHmac(t, n) : hmac(t, ByteBuffer.allocate(suite.length + 137).put(suite)
                    .put((byte) 0).putLong(n).put(challenge.getBytes(StandardCharsets.UTF_8)).array());
            if (response.equalsIgnoreCase(Hex.toHexString(h)) || response.equals(truncate(h, t.otpLength))) {
                if (t.timeStep == 0) t.movingFactor = n + 1;
                return true;
            }
        }
        return false;
    }

    /** The secure-PIN key pair of a context node (made on first use), whose certificate getSecurePinCertificate hands out. */
    public static KeyPair securePinKey(String ctxNode) throws Exception {
        if (!securePinKeys.containsKey(ctxNode)) {
            KeyPair kp = Backend.rsaKeyPair();
            securePinCerts.put(ctxNode, Backend.selfSigned(kp, "CN=Secure PIN " + ctxNode));
            securePinKeys.put(ctxNode, kp);
        }
        return securePinKeys.get(ctxNode);
    }

    /** Opens a secure-PIN request ({SessionKey, KeyPIN}, or the legacy sessionKey/KeyPin) and its pin with kp: {otp, "pin:otp" as sent}. */
    static String[] openSecurePin(KeyPair kp, JSONObject s, String pin) throws Exception {
        byte[] k = Backend.rsaDecrypt("OAEPWithSHA-1AndMGF1Padding", kp.getPrivate(), Base64.getMimeDecoder().decode(s.optString("SessionKey", s.optString("sessionKey"))));
        return new String[]{Backend.decrypt(k, s.optString("KeyPIN", s.optString("KeyPin"))), Backend.decrypt(k, pin)};
    }

    static JSONObject service(Backend.Call c) throws Backend.RpcError {
        JSONObject s = services.get(c.params.optString("ctxNode") + "/" + c.params.optString("service"));
        if (s == null) throw new Backend.RpcError(17664, "Company service not found");
        return s;
    }
}
