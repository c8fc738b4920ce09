// Part of the backend stand-in: push (out-of-band) transactions. send() and cancel() stand for the
// relying party; the app reads and answers them with pendingOOB, getOOB, getOOBStatus and setOOBResult.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushMethods {

    /** A transaction: the JSON the app gets, its status (0 new, 1 accepted, 2 denied, 3 canceled) and the app's answer. */
    public static class Trx {
        public final String username;
        public final JSONObject json;
        public int status, errorCode;
        public String errorMessage, pin, rejectedComment, docSignatureResult;
        public JSONArray result;

        Trx(String username, JSONObject json) {
            this.username = username;
            this.json = json;
        }

        JSONObject state(JSONObject o) throws Exception {
            o.put("status", status);
            return errorCode == 0 ? o : o.put("trxErrorCode", errorCode).put("trxErrorMessage", errorMessage);
        }
    }

    public static final Map<String, Trx> transactions = new ConcurrentHashMap<>();

    /** A relying party's push to username: trx holds its fields (authType, data, param, pushSignatureDocuments...); returns the id. */
    public static String send(String username, JSONObject trx) throws Exception {
        String id = UUID.randomUUID().toString();
        if (!trx.has("header")) trx.put("header", new JSONObject());
        if (!trx.has("data")) trx.put("data", new JSONObject());
        trx.getJSONObject("header").put("time", System.currentTimeMillis());
        transactions.put(id, new Trx(username, trx.put("transactionId", id)));
        return id;
    }

    public static void cancel(String id) {
        transactions.get(id).status = 3;
    }

    static void register(Backend b) {
        b.register("pendingOOB", c -> {
            String user = c.account().username;
            JSONArray a = new JSONArray();
            for (Trx t : transactions.values())
                if (t.username.equals(user) && t.status == 0) a.put(t.state(new JSONObject(t.json.toString())));
            return a;
        });
        b.register("getOOB", c -> {
            Trx t = own(c, c.params.getString("id"));
            return t.state(new JSONObject(t.json.toString()));
        });
        b.register("getOOBStatus", c -> own(c, c.params.getString("id")).state(new JSONObject()));
        b.register("setOOBResult", c -> {
            String id = c.params.getString("transactionId");
            Trx t = own(c, id);
            if (t.status != 0) throw new Backend.RpcError(-4102, "Transaction already done");
            if (c.params.optBoolean("deleted")) {
                transactions.remove(id);
                return null;
            }
            boolean approved = c.params.getBoolean("approved");
            if (approved && t.json.optInt("authType", 3) != 4) check(c, t);
            t.status = approved ? 1 : 2;
            t.result = c.params.optJSONArray("result");
            t.rejectedComment = c.params.optString("rejectedComment", null);
            t.docSignatureResult = c.params.optString("docSignatureResult", null);
            return new JSONObject().put("status", t.status);
        });
    }

    static Trx own(Backend.Call c, String id) throws Backend.RpcError {
        Trx t = transactions.get(id);
        if (t == null || !t.username.equals(c.account().username)) throw new Backend.RpcError(-4101, "Transaction not found");
        return t;
    }

    /** Checks the OTP/OCRA of an approval (plain, or under a secure-PIN certificate) against the seed of the signing token. */
    static void check(Backend.Call c, Trx t) throws Exception {
        String otp = c.params.optString("otp", null);
        t.pin = c.params.optString("pin", null);
        // The legacy connector names no securePinId: the certificate is its transaction node's, and its
        // String-PIN form sends "sessionKey"/"KeyPin" and the PIN alone
        boolean legacy = !c.params.has("securePinId") && otp != null && otp.startsWith("{");
        if (c.params.has("securePinId") || legacy) {
            String node = null;
            for (Map.Entry<String, X509Certificate> e : TokenMethods.securePinCerts.entrySet())
                if (legacy ? e.getKey().equals(t.json.optString("ctxNode")) : Base64.getEncoder().encodeToString(Backend.sha1(e.getValue().getEncoded())).equals(c.params.getString("securePinId")))
                    node = e.getKey();
            if (node == null) throw new Backend.RpcError(-3002, "Secure PIN certificate not valid");
            String[] o = TokenMethods.openSecurePin(TokenMethods.securePinKey(node), new JSONObject(otp), t.pin);
            otp = o[0];
            boolean bound = o[1].endsWith(":" + otp);
            if (!legacy && !bound) throw new Backend.RpcError(-3002, "Secure PIN not valid");
            t.pin = bound ? o[1].substring(0, o[1].length() - otp.length() - 1) : o[1];
        }
        // The signing token named in the request, else the one of the transaction, else any active token of the user.
        List<TokenMethods.Token> tokens = new ArrayList<>();
        TokenMethods.Token named = TokenMethods.find(t.username, c.params);
        if (named == null) named = TokenMethods.find(t.username, t.json);
        if (named != null) tokens.add(named);
        else for (TokenMethods.Token k : TokenMethods.tokens.values())
            if (k.username.equals(t.username)) tokens.add(k);
        // The SDK and the legacy connector build the challenge of results differently: either one is taken
        JSONArray result = c.params.optJSONArray("result");
        for (String challenge : new String[]{challenge(t.json, result), legacyChallenge(t.json, result)})
            for (TokenMethods.Token k : tokens)
                if (k.status == 1 && TokenMethods.checkOcra(k, challenge, otp)) return;
        t.errorCode = 1;
        t.errorMessage = "Invalid OTP";
        throw new Backend.RpcError(808, "Invalid OTP");
    }

    /** The OCRA challenge of authType 1-3 (content, result, complete) as Base64 SHA-256, or the digest as sent; null for BASIC. */
    static String challenge(JSONObject trx, JSONArray result) throws Exception {
        int type = trx.optInt("authType", 3), n = result == null ? 0 : result.length();
        if (type == 0) return null;
        JSONObject d = trx.getJSONObject("data");
        String digest = d.optString("digest", null);
        if (digest != null && (type == 1 || type == 3 && n == 0)) return digest;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        if (type != 2 && digest != null) md.update(Base64.getDecoder().decode(digest));
        else if (type != 2) md.update((d.getString("content") + d.optString("xmlStyleSheet")).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; type != 1 && i < n; i++)
            md.update(result.getString(i).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(md.digest());
    }

    /** The challenge as the legacy connector builds it: the digest, else SHA-256 of the content (Base64 for PDF);
     * type 2 is the SHA-256 of the results' JSON text, type 3 appends that hash to the digest when there are results. */
    static String legacyChallenge(JSONObject trx, JSONArray result) throws Exception {
        int type = trx.optInt("authType", 3);
        if (type == 0) return null;
        JSONObject d = trx.getJSONObject("data");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] toSign = d.has("digest") ? Base64.getDecoder().decode(d.getString("digest"))
                : md.digest("application/pdf".equals(d.optString("contentType")) ? Base64.getMimeDecoder().decode(d.optString("content"))
                : d.optString("content").getBytes(StandardCharsets.UTF_8));
        byte[] results = md.digest(String.valueOf(result).getBytes(StandardCharsets.UTF_8));
        if (type == 2) return Base64.getEncoder().encodeToString(results);
        if (type == 3 && result != null && result.length() > 0)
            toSign = java.nio.ByteBuffer.allocate(toSign.length + results.length).put(toSign).put(results).array();
        return Base64.getEncoder().encodeToString(toSign);
    }
}
