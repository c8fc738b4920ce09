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

    public static final String UPLOAD_PATH = "/Time4UserServices/services/user/vrao/mmUpload";
    private static final Map<Backend, VraoMethods> ALL = new ConcurrentHashMap<>();

    /** A recognition as the server holds it; info is the getRecognitionInfo result. */
    public static class Recognition {
        public final JSONObject info;
        public String owner;
        public String id;
        public String status = "open";
        public JSONObject submitted;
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

    private final Backend backend;
    public final Map<String, Recognition> recognitions = new ConcurrentHashMap<>(); // ticket ->
    private final Map<String, JSONObject> templates = new ConcurrentHashMap<>(); // templateId|templateKey ->
    private final Map<String, JSONObject> cas = new ConcurrentHashMap<>(); // officeName ->

    private VraoMethods(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend b) {
        VraoMethods v = new VraoMethods(b);
        ALL.put(b, v);
        b.register("vrao.createAccount", v::createAccount);
        b.register("vrao.listRecognitionTickets", v::listTickets);
        b.register("vrao.getRecognitionInfo", c -> v.own(c).info);
        b.register("vrao.getCaTemplate", v::getCaTemplate);
        b.register("vrao.getCaInfo", v::getCaInfo);
        b.register("vrao.submitRecognition", v::submit);
        b.register("vrao.completeRecognition", v::complete);
        b.register("vrao.deleteRecognition", c -> v.setStatus(c, "deleted"));
        b.register("vrao.rollbackRecognition", c -> v.setStatus(c, "rolledback"));
        b.register("vrao.getRecognitionNotes", v::notes);
        b.context(UPLOAD_PATH, v::upload);
    }

    public static VraoMethods of(Backend b) {
        return ALL.get(b);
    }

    /** Offers a recognition under a ticket; owner null leaves the ticket to the account createAccount makes. */
    public Recognition addRecognition(String ticket, String owner, JSONObject info) {
        Recognition r = new Recognition(info, owner);
        recognitions.put(ticket, r);
        return r;
    }

    /** A template that getCaTemplate gives for its templateId and this key. */
    public void addTemplate(String templateKey, JSONObject template) throws Exception {
        templates.put(template.getString("templateId") + "|" + templateKey, template);
    }

    public void addCa(JSONObject ca) throws Exception {
        cas.put(ca.getString("officeName"), ca);
    }

    private Object createAccount(Backend.Call c) throws Exception {
        Recognition r = recognitions.get(c.params.getString("ticket"));
        String login = c.params.getString("login");
        if (r == null || r.owner != null)
            throw new Backend.RpcError(2001, "Unknown ticket");
        if (backend.accounts.containsKey(login))
            throw new Backend.RpcError(2002, "Account already exists");
        Backend.Account a = new Backend.Account(login);
        a.password = c.params.getString("password");
        a.active = true;
        a.info = c.params.getJSONObject("userData");
        a.halfKey = UserMethods.halfKey(backend);
        backend.accounts.put(login, a);
        r.owner = login;
        return UserMethods.login(c, a, c.params.optBoolean("rememberMe"));
    }

    private Object listTickets(Backend.Call c) throws Exception {
        String user = c.account().username;
        JSONArray tickets = new JSONArray();
        for (Map.Entry<String, Recognition> e : recognitions.entrySet())
            if (user.equals(e.getValue().owner))
                tickets.put(new JSONObject().put("ticket", e.getKey()).put("status", e.getValue().status));
        return tickets;
    }

    private Recognition own(Backend.Call c) throws Exception {
        Recognition r = recognitions.get(c.params.getString("ticket"));
        if (r == null || !c.account().username.equals(r.owner))
            throw new Backend.RpcError(2001, "Unknown ticket");
        return r;
    }

    private Recognition byId(Backend.Call c) throws Exception {
        String user = c.account().username;
        for (Recognition r : recognitions.values())
            if (r.id != null && r.id.equals(c.params.optString("recognitionId")) && user.equals(r.owner))
                return r;
        throw new Backend.RpcError(2003, "Unknown recognition");
    }

    private Object getCaTemplate(Backend.Call c) throws Exception {
        own(c);
        JSONObject t = templates.get(c.params.getString("templateId") + "|" + c.params.getString("templateKey"));
        if (t == null)
            throw new Backend.RpcError(2004, "Unknown template");
        return t;
    }

    private Object getCaInfo(Backend.Call c) throws Exception {
        c.account();
        JSONObject ca = cas.get(c.params.getString("officeName"));
        if (ca == null || !ca.optString("providerName").equals(c.params.getString("providerName")))
            throw new Backend.RpcError(2005, "Unknown CA");
        return ca;
    }

    private Object submit(Backend.Call c) throws Exception {
        Recognition r = own(c);
        if (r.id == null)
            r.id = backend.randomHex(8);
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
        return new JSONObject().put("recognitionId", r.id).put("tokens", tokens);
    }

    private Object complete(Backend.Call c) throws Exception {
        Recognition r = byId(c);
        if (!r.files.keySet().containsAll(r.announced.keySet()))
            throw new Backend.RpcError(2006, "Files not uploaded");
        r.status = "completed";
        return null;
    }

    private Object setStatus(Backend.Call c, String status) throws Exception {
        byId(c).status = status;
        return null;
    }

    private Object notes(Backend.Call c) throws Exception {
        JSONArray notes = new JSONArray();
        for (Map.Entry<String, String> n : byId(c).notes.entrySet())
            notes.put(new JSONObject().put("fieldId", n.getKey()).put("note", n.getValue()));
        return notes;
    }

    /** One multipart file per POST, AES-encrypted with the key wrapped (hex) in the query. */
    private void upload(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> q = new HashMap<>();
            for (String kv : ex.getRequestURI().getRawQuery().split("&"))
                q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            Backend.Account a = backend.sessions.get(q.get("sessionKey"));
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
                byte[] key = backend.unwrapKey(Base64.getEncoder().encodeToString(Hex.decode(q.get("encryptionKey"))));
                byte[] body = ex.getRequestBody().readAllBytes();
                String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=([^;]*).*", "$1");
                String text = new String(body, StandardCharsets.ISO_8859_1);
                byte[] file = Backend.aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(body,
                        text.indexOf("\r\n\r\n") + 4, text.lastIndexOf("\r\n--" + boundary + "--")));
                JSONObject announced = rec.announced.get(field);
                boolean intact = file.length == announced.getLong("size") && announced.getString("digest").equals(
                        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file)));
                if (intact)
                    rec.files.put(field, file);
                reply = new JSONObject().put("success", intact);
            }
        } catch (Exception e) {
            reply = error(-32603, String.valueOf(e));
        }
        Backend.send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("errorCode", code).put("errorMessage", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
