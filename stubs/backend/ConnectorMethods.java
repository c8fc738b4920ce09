// Part of the backend stand-in: the time4user methods only the legacy connector calls (dynamic forms)
// and the company service icon it downloads by GET.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ConnectorMethods {

    static void register(Backend b) {
        // The user form lists the account's info fields; its data goes back through submitFormData
        b.register("getFormTemplate", c -> {
            Backend.Account a = c.account();
            if (!"userInfo".equals(c.params.getString("formName")))
                throw new Backend.RpcError(22017, "Template not found");
            JSONArray template = new JSONArray();
            for (String k : a.info.keySet())
                template.put(new JSONObject().put("name", k).put("type", "TEXT").put("value", a.info.get(k)));
            return new JSONObject().put("template", template).put("endPoint", new JSONObject()
                    .put("url", b.url(c.endpoint)).put("method", "submitFormData").put("protocol", "jsonrpc"));
        });
        b.register("submitFormData", UserMethods::submitUserInfo);
        b.getHandler = ex -> icon(b, ex);
    }

    /** GET ?jsonrpc&method&params&id (getCompanyServiceIcon): the raw icon of a company service, or a redirect to log in again without a live session. */
    static void icon(Backend b, HttpExchange ex) throws IOException {
        JSONObject p;
        try {
            p = new JSONObject(Backend.query(ex).get("params"));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        if (!b.sessions.containsKey(p.optString("sessionKey"))) {
            ex.getResponseHeaders().set("Location", b.url("time4user"));
            Backend.send(ex, 302, "text/plain", new byte[0]);
            return;
        }
        JSONObject s = TokenMethods.services.get(p.optString("ctxNode") + "/" + p.optString("service"));
        if (s == null || !s.has("icon")) {
            Backend.send(ex, 404, "text/plain", "Company service not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Backend.send(ex, 200, s.optString("contentType", "image/png"), Base64.getMimeDecoder().decode(s.optString("icon")));
    }
}
