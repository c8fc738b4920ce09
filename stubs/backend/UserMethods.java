// Part of the backend stand-in: accounts, logins and sessions, user info, consent, push ids, devices,
// service profiles, the e2e certificate, half keys, QR signing certificates and certificate registrations.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.crypto.encodings.PKCS1Encoding;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers account, session, device, consent and certificate-registration calls by registering
 * handlers on a Backend, keeping all state in static in-memory maps shared by every Backend
 * instance. Password, access-token, remember-me and activation logins all end in login, which
 * refuses inactive accounts, opens a session, records the device under its cid and, for
 * remember-me, stores a fresh token pair. Access tokens and remember-me user tokens are removed as
 * they are used, so each works for one login. register must run before signedLink, since it
 * creates the QR signing key and certificate that signedLink reads.
 */
public class UserMethods {

    /** A certificate registration offered to a user; the security code is "sent" by sendSecurityCode. */
    public static class Registration {
        public final String username;
        public String securityCode, pin;
        public boolean accepted, enrolled, completed;

        public Registration(String username) {
            this.username = username;
        }
    }

    /** Devices by username: cid -> the deviceInfo of its last login. */
    public static final Map<String, Map<String, JSONObject>> devices = new ConcurrentHashMap<>();
    /** Privacy choices by CIA (uid): the request as received. */
    public static final Map<String, JSONObject> consents = new ConcurrentHashMap<>();
    /** Password-reset codes "mailed" by sendEmailResetPassword, by username. */
    public static final Map<String, String> resets = new ConcurrentHashMap<>();
    public static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    public static final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    static final Map<String, String> sessionCids = new ConcurrentHashMap<>();
    static KeyPair qrKeys;
    static X509Certificate qrCertificate;

    static void register(Backend b) throws Exception {
        qrKeys = Backend.rsaKeyPair();
        qrCertificate = Backend.selfSigned(qrKeys, "CN=QR signing stand-in");

        b.register("submitLogin", c -> {
            JSONObject form = c.params.getJSONObject("formData");
            Backend.Account a = user(b, form.has("username") ? form.getString("username") : form.optString("userid"));
            if (!a.password.equals(form.optString("password"))) throw new Backend.RpcError(514, "Invalid password");
            return login(c, a, form.optBoolean("rememberMe"));
        });
        b.register("submitAccessTokenLogin", c -> {
            String user = accessTokens.remove(c.params.getString("accessToken"));
            if (user == null) throw new Backend.RpcError(516, "Invalid access token");
            return login(c, b.accounts.get(user), false);
        });
        b.register("rememberMeLogin", c -> {
            JSONObject t = c.params.getJSONObject("tokenData");
            String userToken = t.optString("userToken");
            for (Backend.Account a : b.accounts.values())
                if (t.optString("sessionToken").equals(a.rememberTokens.remove(userToken)))
                    return login(c, a, true);
            throw new Backend.RpcError(516, "Invalid remember-me tokens");
        });
        b.register("logout", c -> {
            c.account();
            b.sessions.remove(c.params.getString("sessionKey"));
            return null;
        });
        b.register("time4user.createAccount", c -> {
            String login = c.params.getJSONObject("accountData").getString("login");
            if (b.accounts.containsKey(login)) throw new Backend.RpcError(518, "Duplicate login data");
            Backend.Account a = account(b, login, c.params.getString("password"));
            a.active = false;
            a.activationCode = UUID.randomUUID().toString();
            a.info = c.params.getJSONObject("userData");
            return null;
        });
        b.register("activateUser", c -> {
            String code = c.params.getString("sessionKey");
            for (Backend.Account a : b.accounts.values())
                if (!a.active && code.equals(a.activationCode)) {
                    if (c.params.has("password") && !a.password.equals(c.params.getString("password")))
                        throw new Backend.RpcError(514, "Invalid password");
                    a.active = true;
                    a.activationCode = null;
                    return c.params.has("deviceInfo") ? login(c, a, c.params.optBoolean("rememberMe")) : null;
                }
            throw new Backend.RpcError(516, "Invalid activation key");
        });
        b.register("resendActivationEmail", c -> {
            Backend.Account a = user(b, c.params.getString("username"));
            if (a.active) throw new Backend.RpcError(12545, "User already active");
            a.activationCode = UUID.randomUUID().toString();
            return null;
        });
        b.register("sendEmailResetPassword", c -> {
            resets.put(user(b, c.params.getString("username")).username, UUID.randomUUID().toString());
            return null;
        });
        b.register("retrieveUserInfo", c -> {
            Backend.Account a = c.account();
            return new JSONObject(a.info.toString()).put("userid", a.username);
        });
        b.register("submitUserInfo", UserMethods::submitUserInfo);
        b.register("acceptPrivacyPolicy", c -> {
            if (!c.params.getString("uid").equals(c.params.getJSONArray("extraInfo").getString(1)))
                throw new Backend.RpcError(517, "uid does not match the device");
            consents.put(c.params.getString("uid"), c.params);
            return null;
        });
        b.register("modifyPushId", c -> {
            c.account().pushId = c.params.getString("pushId");
            return null;
        });
        b.register("getServiceProfile", c -> {
            Backend.Account a = c.account();
            String name = c.params.getString("service");
            for (Map.Entry<String, JSONObject> s : TokenMethods.services.entrySet())
                if (s.getKey().endsWith("/" + name))
                    return new JSONObject().put("accountData", new JSONObject().put("login", a.username))
                            .put("serviceData", new JSONObject().put("name", name).put("attributes", s.getValue().opt("attributes")));
            throw new Backend.RpcError(17664, "Company service not found");
        });
        b.register("listDevices", c -> new JSONObject().put("devices", new JSONArray(devicesOf(c.account()).values())));
        b.register("migrateDevice", c -> {
            Backend.Account a = c.account();
            String from = c.params.getString("migrateDeviceFrom");
            if (devicesOf(a).remove(from) == null) throw new Backend.RpcError(517, "Unknown device");
            for (TokenMethods.Token t : TokenMethods.tokens.values())
                if (t.username.equals(a.username) && from.equals(t.cid)) {
                    t.cid = sessionCids.get(c.params.getString("sessionKey"));
                    t.status = -1;
                }
            return null;
        });
        b.register("getEndToEndCertificate", c -> new JSONObject().put("endToEndCertificate",
                Base64.getEncoder().encodeToString(b.certificate.getEncoded())));
        b.register("getSvrHalfKey", c -> {
            Backend.Account a = c.account();
            if (!a.username.equals(c.params.getString("username"))) throw new Backend.RpcError(517, "Not the session user");
            JSONObject r = new JSONObject().put("halfKey", Base64.getEncoder().encodeToString(a.halfKey));
            return a.userHalfKey == null ? r : r.put("userHalfKey", Base64.getEncoder().encodeToString(a.userHalfKey));
        });
        b.register("getQRCertificate", c -> {
            c.account();
            JSONArray known = c.params.optJSONArray("certificateIds"), out = new JSONArray();
            String id = Hex.toHexString(Backend.sha1(qrCertificate.getEncoded()));
            boolean cached = false;
            for (int i = 0; known != null && i < known.length(); i++) {
                if (id.equals(known.getString(i))) cached = true;
                else out.put(new JSONObject().put("certId", known.getString(i)).put("status", 1));
            }
            if (!cached)
                out.put(new JSONObject().put("certId", id).put("encoded", Base64.getEncoder().encodeToString(qrCertificate.getEncoded())));
            return new JSONObject().put("certificates", out);
        });
        b.register("retrieveCertRegistration", c -> {
            Registration r = registration(c);
            return new JSONObject().put("registrationId", c.params.getString("registrationId")).put("username", r.username)
                    .put("accepted", r.accepted).put("enrolled", r.enrolled).put("completed", r.completed);
        });
        b.register("sendSecurityCode", c -> {
            registration(c).securityCode = String.format("%06d", b.random.nextInt(1000000));
            return null;
        });
        b.register("acceptCertificateIssue", c -> {
            registration(c).accepted = c.params.getInt("choice") == 1;
            return null;
        });
        b.register("enrollCertificate", c -> {
            Registration r = registration(c);
            if (!r.accepted) throw new Backend.RpcError(12545, "Certificate issue not accepted");
            if (r.securityCode == null || !r.securityCode.equals(c.params.getString("securityCode")))
                throw new Backend.RpcError(517, "Invalid security code");
            String otp = c.params.getString("otp");
            if (otp.startsWith("{")) otp = securePinOtp(c, r);
            for (TokenMethods.Token t : TokenMethods.tokens.values())
                if (t.username.equals(r.username) && t.status == 1 && TokenMethods.checkOtp(t, otp)) {
                    r.enrolled = true;
                    return null;
                }
            throw new Backend.RpcError(808, "Invalid OTP");
        });
        b.register("completeCertRegistration", c -> {
            Registration r = registration(c);
            if (!r.enrolled) throw new Backend.RpcError(12545, "Certificate not enrolled");
            r.completed = true;
            return null;
        });
    }

    /** An active account, as one made by createAccount and activateUser. */
    public static Backend.Account account(Backend b, String username, String password) {
        Backend.Account a = new Backend.Account(username);
        a.password = password;
        a.active = true;
        a.halfKey = new byte[16];
        b.random.nextBytes(a.halfKey);
        b.accounts.put(username, a);
        return a;
    }

    /** A dynamic link signed with the QR signing key: URL:url;;base64(version | certId | RSA block | rest). */
    public static String signedLink(String url, byte[] utid, String service, String info) throws Exception {
        byte[] certId = Backend.sha1(qrCertificate.getEncoded());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(utid);
        body.write(service.getBytes(StandardCharsets.UTF_8).length);
        body.write(service.getBytes(StandardCharsets.UTF_8));
        byte[] text = info.getBytes(StandardCharsets.UTF_8);
        body.write(text.length);
        body.write(text);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update((byte) 1);
        sha.update(certId);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(sha.digest(body.toByteArray()));
        plain.write(body.toByteArray());
        RSAPrivateKey k = (RSAPrivateKey) qrKeys.getPrivate();
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        rsa.init(true, new RSAKeyParameters(true, k.getModulus(), k.getPrivateExponent()));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(1);
        payload.write(certId);
        payload.write(rsa.processBlock(plain.toByteArray(), 0, plain.size()));
        return "URL:" + url + ";;" + Base64.getEncoder().encodeToString(payload.toByteArray());
    }

    static Backend.Account user(Backend b, String username) throws Backend.RpcError {
        Backend.Account a = b.accounts.get(username);
        if (a == null) throw new Backend.RpcError(512, "User not found");
        return a;
    }

    /** Merges formData into the account's info (submitUserInfo, and the connector's submitFormData). */
    static Object submitUserInfo(Backend.Call c) throws Exception {
        Backend.Account a = c.account();
        JSONObject form = c.params.getJSONObject("formData");
        for (String k : form.keySet())
            a.info.put(k, form.get(k));
        return null;
    }

    /** The OTP of a secure-PIN request ({SessionKey, KeyPIN} under a secure-PIN certificate); keeps the credential PIN. */
    static String securePinOtp(Backend.Call c, Registration r) throws Exception {
        JSONObject s = new JSONObject(c.params.getString("otp"));
        for (KeyPair kp : TokenMethods.securePinKeys.values()) {
            String[] o;
            try {
                o = TokenMethods.openSecurePin(kp, s, c.params.getString("pin"));
            } catch (GeneralSecurityException e) {
                continue;
            }
            r.pin = o[1].substring(0, o[1].length() - o[0].length() - 1);
            return o[0];
        }
        throw new Backend.RpcError(1028, "Secure PIN certificate not valid");
    }

    static Map<String, JSONObject> devicesOf(Backend.Account a) {
        return devices.computeIfAbsent(a.username, k -> new ConcurrentHashMap<>());
    }

    static Registration registration(Backend.Call c) throws Exception {
        Registration r = registrations.get(c.params.getString("registrationId"));
        if (r == null || !r.username.equals(c.account().username)) throw new Backend.RpcError(517, "Unknown registration");
        return r;
    }

    /** Opens a session for the account and the device in params.deviceInfo; remember-me adds a fresh token pair. */
    static JSONObject login(Backend.Call c, Backend.Account a, boolean rememberMe) throws Exception {
        if (!a.active) throw new Backend.RpcError(12545, "User not active");
        String key = c.backend.newSession(a);
        JSONObject device = c.params.optJSONObject("deviceInfo");
        if (device != null) {
            devicesOf(a).put(device.getString("cid"), device);
            sessionCids.put(key, device.getString("cid"));
        }
        JSONObject r = new JSONObject().put("sessionKey", key).put("username", a.username);
        if (rememberMe) {
            String userToken = c.backend.randomHex(16), sessionToken = c.backend.randomHex(16);
            a.rememberTokens.put(userToken, sessionToken);
            r.put("tokenData", new JSONObject().put("userToken", userToken).put("sessionToken", sessionToken));
        }
        return r;
    }
}
