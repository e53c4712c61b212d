/* Stand-in for the portal server: answers every portal address from a JSON data file. */
package com.minonix.iportal.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Binds 127.0.0.1 on the port of the system property iportal.host and records what each address is sent. */
public class PortalServer {
    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();

    private PortalServer(JSONObject data) throws IOException {
        this.data = data;
        int port = URI.create(System.getProperty("iportal.host")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PortalServer start(String dataJson) throws IOException, JSONException {
        return new PortalServer(new JSONObject(dataJson));
    }

    public void stop() {
        server.stop(0);
    }

    /** The form parameters of each request to the path, in order (the Cookie header under "Cookie"). */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(requests.getOrDefault(path, List.of()));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        try {
            if (ex.getRequestMethod().equals("GET")) {
                String file = data.optJSONObject("files") == null ? null : data.getJSONObject("files").optString(path, null);
                if (file == null) status = 404;
                out = file == null ? new byte[0] : Base64.getDecoder().decode(file);
            } else {
                Map<String, String> p = form(ex.getRequestBody());
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                if (cookie != null) p.put("Cookie", cookie);
                synchronized (this) {
                    requests.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
                }
                JSONObject answer = answer(path, p);
                if (answer == null) {
                    status = 404;
                    answer = refuse("no such address");
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        JSONObject refused = data.optJSONObject("refuse");
        if (refused != null && refused.has(path)) return refuse(refused.getString(path));
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "clientConfig":
                return ok(data.optJSONObject("clientConfig"));
            case "advert":
                return ok(data.opt("advert"));
            case "checkAuth":
            case "saveErrorLog":
            case "saveVisitStatistic":
            case "regPush":
            case "deleteUserCom":
            case "obtainIntegral":
                return new JSONObject().put("result", "1");
            case "searchArticle":
                return ok(new JSONObject().put("articles", match("articles", "title", p.get("keyword"))));
            case "queryAppsLike":
            case "queryAppsLikeAnony":
                return ok(match("apps", "name", p.get("name")));
            case "searchContact":
                return ok(match("contacts", "uname", p.get("keyword")));
            case "queryAppDetails":
                return find("id", p.get("id"));
            case "checkApp":
                return find("appId", p.get("appId"));
            default:
                return null;
        }
    }

    private JSONArray list(String key) {
        JSONArray a = data.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private JSONArray match(String key, String field, String word) throws JSONException {
        JSONArray all = list(key), found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(field).contains(String.valueOf(word))) found.put(all.get(i));
        }
        return found;
    }

    private JSONObject find(String field, String value) throws JSONException {
        JSONArray apps = list("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).optString(field).equals(value)) return ok(apps.get(i));
        }
        return refuse("app not found");
    }

    private static JSONObject ok(Object value) throws JSONException {
        return new JSONObject().put("result", "1").put("data", value);
    }

    private static JSONObject refuse(String reason) throws JSONException {
        return new JSONObject().put("result", "0").put("reason", reason);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
}
