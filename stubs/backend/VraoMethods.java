// Part of the backend stand-in: the vrao JSON-RPC methods (accounts for a ticket, recognitions, templates,
// CAs, reviewer notes) and the mmUpload POST of the encrypted recognition files.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class VraoMethods {

    /** A recognition as the server holds it; info is the getRecognitionInfo result. */
    public static class Recognition {
        public final JSONObject info;
        public String owner;
        public String id;
        public String status = "open";
        public JSONObject submitted;
        public String uploadUrl; // the upload path submitRecognition gives as url, when set
        public final Map<String, JSONObject> announced = new HashMap<>(); // fieldId -> MMFileData entry
        public final Map<String, String> tokens = new HashMap<>(); // uuid -> fieldId
        public final Map<String, byte[]> files = new ConcurrentHashMap<>(); // fieldId -> decrypted file
        public final Map<String, String> notes = new LinkedHashMap<>(); // fieldId -> note

        Recognition(JSONObject info, String owner) {
            this.info = info;
            this.owner = owner;
            JSONObject user = info.optJSONObject("userInfo");
            if (user != null && user.has("recognitionId"))
                id = user.optString("recognitionId");
        }
    }

    public static final Map<String, Recognition> recognitions = new ConcurrentHashMap<>(); // ticket ->
    static final Map<String, JSONObject> templates = new ConcurrentHashMap<>(); // templateId|templateKey ->
    static final Map<String, JSONObject> cas = new ConcurrentHashMap<>(); // officeName ->

    static void register(Backend b) {
        b.register("vrao.createAccount", c -> {
            Recognition r = recognitions.get(c.params.getString("ticket"));
            String login = c.params.getString("login");
            if (r == null || r.owner != null) throw new Backend.RpcError(2001, "Unknown ticket");
            if (b.accounts.containsKey(login)) throw new Backend.RpcError(2002, "Account already exists");
            Backend.Account a = UserMethods.account(b, login, c.params.getString("password"));
            a.info = c.params.getJSONObject("userData");
            r.owner = login;
            return UserMethods.login(c, a, c.params.optBoolean("rememberMe"));
        });
        b.register("vrao.listRecognitionTickets", c -> {
            String user = c.account().username;
            JSONArray tickets = new JSONArray();
            for (Map.Entry<String, Recognition> e : recognitions.entrySet())
                if (user.equals(e.getValue().owner))
                    tickets.put(new JSONObject().put("ticket", e.getKey()).put("status", e.getValue().status));
            return tickets;
        });
        b.register("vrao.getRecognitionInfo", c -> own(c).info);
        b.register("vrao.getCaTemplate", c -> {
            own(c);
            JSONObject t = templates.get(c.params.getString("templateId") + "|" + c.params.getString("templateKey"));
            if (t == null) throw new Backend.RpcError(2004, "Unknown template");
            return t;
        });
        b.register("vrao.getCaInfo", c -> {
            c.account();
            JSONObject ca = cas.get(c.params.getString("officeName"));
            if (ca == null || !ca.optString("providerName").equals(c.params.getString("providerName")))
                throw new Backend.RpcError(2005, "Unknown CA");
            return ca;
        });
        b.register("vrao.submitRecognition", c -> {
            Recognition r = own(c);
            if (r.id == null) r.id = b.randomHex(8);
            r.submitted = c.params;
            r.announced.clear();
            r.tokens.clear();
            r.files.clear();
            JSONArray tokens = new JSONArray();
            JSONArray files = c.params.optJSONArray("MMFileData");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                String uuid = UUID.randomUUID().toString();
                r.announced.put(f.getString("id"), f);
                r.tokens.put(uuid, f.getString("id"));
                tokens.put(new JSONObject().put("fieldId", f.getString("id")).put("uuid", uuid));
            }
            r.status = "submitted";
            return new JSONObject().put("recognitionId", r.id).put("tokens", tokens).put("url", r.uploadUrl);
        });
        b.register("vrao.completeRecognition", c -> {
            Recognition r = byId(c);
            if (!r.files.keySet().containsAll(r.announced.keySet())) throw new Backend.RpcError(2006, "Files not uploaded");
            r.status = "completed";
            return null;
        });
        b.register("vrao.deleteRecognition", c -> setStatus(c, "deleted"));
        b.register("vrao.rollbackRecognition", c -> setStatus(c, "rolledback"));
        b.register("vrao.getRecognitionNotes", c -> {
            JSONArray notes = new JSONArray();
            for (Map.Entry<String, String> n : byId(c).notes.entrySet())
                notes.put(new JSONObject().put("fieldId", n.getKey()).put("note", n.getValue()));
            return notes;
        });
        b.context("/Time4UserServices/services/user/vrao/mmUpload", ex -> upload(b, ex));
    }

    /** Offers a recognition under a ticket; owner null leaves the ticket to the account createAccount makes. */
    public static Recognition addRecognition(String ticket, String owner, JSONObject info) {
        Recognition r = new Recognition(info, owner);
        recognitions.put(ticket, r);
        return r;
    }

    /** A template that getCaTemplate gives for its templateId and this key. */
    public static void addTemplate(String templateKey, JSONObject template) throws Exception {
        templates.put(template.getString("templateId") + "|" + templateKey, template);
    }

    public static void addCa(JSONObject ca) throws Exception {
        cas.put(ca.getString("officeName"), ca);
    }

    static Recognition own(Backend.Call c) throws Exception {
        Recognition r = recognitions.get(c.params.getString("ticket"));
        if (r == null || !c.account().username.equals(r.owner)) throw new Backend.RpcError(2001, "Unknown ticket");
        return r;
    }

    static Recognition byId(Backend.Call c) throws Exception {
        String user = c.account().username;
        for (Recognition r : recognitions.values())
            if (r.id != null && r.id.equals(c.params.optString("recognitionId")) && user.equals(r.owner))
                return r;
        throw new Backend.RpcError(2003, "Unknown recognition");
    }

    static Object setStatus(Backend.Call c, String status) throws Exception {
        byId(c).status = status;
        return null;
    }

    /** One multipart file per POST, AES-encrypted with the key wrapped (hex) in the query. */
    static void upload(Backend b, HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> q = Backend.query(ex);
            Backend.Account a = b.sessions.get(q.get("sessionKey"));
            String field = null;
            Recognition rec = null;
            for (Recognition r : recognitions.values())
                if (a != null && a.username.equals(r.owner) && q.get("rid").equals(r.id)) {
                    rec = r;
                    field = r.tokens.get(q.get("tid"));
                }
            if (a == null) {
                reply = error(515, "Session expired");
            } else if (field == null) {
                reply = error(2003, "Unknown upload");
            } else {
                byte[] key = b.unwrapKey(Base64.getEncoder().encodeToString(Hex.decode(q.get("encryptionKey"))));
                byte[] body = ex.getRequestBody().readAllBytes();
                String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=([^;]*).*", "$1");
                String text = new String(body, StandardCharsets.ISO_8859_1);
                byte[] file = Backend.aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(body,
                        text.indexOf("\r\n\r\n") + 4, text.lastIndexOf("\r\n--" + boundary + "--")));
                JSONObject announced = rec.announced.get(field);
                boolean intact = file.length == announced.getLong("size") && announced.getString("digest").equals(
                        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file)));
                if (intact) rec.files.put(field, file);
                reply = new JSONObject().put("success", intact);
            }
        } catch (Exception e) {
            reply = error(-32603, String.valueOf(e));
        }
        Backend.send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("errorCode", code).put("errorMessage", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
