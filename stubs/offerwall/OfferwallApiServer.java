/*
 * Stand-in for the offerwall API server (a backend we can't have): serves the endpoints the SDK
 * calls, keeps its state in memory, reads its apps and offers from offerwall-data.json beside it,
 * and prints one line per request. Run: OfferwallApiServer <port> [data file].
 */
package offerwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallApiServer {
    public static final String DATA_FILE = "stubs/offerwall/offerwall-data.json";

    private final HttpServer server;
    private final Map<String, JSONObject> apps = new HashMap<>();
    private final Map<String, JSONObject> offers = new HashMap<>();
    private final Map<String, String> tokensByExternalId = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Click> clicks = new HashMap<>();
    private final Map<String, Deque<JSONObject>> rewards = new HashMap<>();
    private final Map<String, Long> usage = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private static class Click {
        final String token;
        final JSONObject offer;
        boolean installed;
        boolean playtimeCredited;

        Click(String token, JSONObject offer) {
            this.token = token;
            this.offer = offer;
        }
    }

    public OfferwallApiServer(int port, String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray appList = data.getJSONArray("apps");
        for (int i = 0; i < appList.length(); i++) {
            apps.put(appList.getJSONObject(i).getString("app_id"), appList.getJSONObject(i));
        }
        JSONArray offerList = data.getJSONArray("offers");
        for (int i = 0; i < offerList.length(); i++) {
            offers.put(offerList.getJSONObject(i).getString("offer_id"), offerList.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        OfferwallApiServer server = new OfferwallApiServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA_FILE);
        server.start();
        System.out.println("Offerwall API stand-in on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The lines printed so far, one per request. */
    public List<String> log() {
        return log;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            synchronized (this) {
                route(exchange, exchange.getRequestURI().getPath().substring(1).split("/"), body, line);
            }
        } catch (Exception e) {
            respond(exchange, 400, "Bad request: " + e.getMessage(), "bad request");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String[] path, String body, String line) throws IOException, JSONException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.length == 2 && path[0].equals("track")) {
            Click click = clicks.get(path[1]);
            if (click == null) {
                respond(exchange, 404, notFound("click"), line);
                return;
            }
            exchange.getResponseHeaders().set("Location", click.offer.getString("store_url").replace("{base}", base));
            respond(exchange, 302, null, line);
            return;
        }
        if (path.length == 2 && path[0].equals("store")) {
            respond(exchange, 200, "<html><body>Store page of " + path[1] + "</body></html>", line);
            return;
        }
        if (path.length == 1 && path[0].equals("events")) {
            String token = token(exchange);
            JSONObject event = new JSONObject(body);
            if (token != null && event.optString("event_type").equals("APP_INSTALLED")) {
                JSONObject details = event.getJSONObject("event_details");
                for (Click click : clicks.values()) {
                    if (click.token.equals(token) && !click.installed
                            && click.offer.getString("offer_id").equals(details.optString("campaign_id"))
                            && click.offer.getString("package_name").equals(details.optString("package_name"))) {
                        click.installed = true;
                        credit(token, click.offer);
                    }
                }
            }
            respond(exchange, 200, new JSONObject().put("status", true), line + " " + event.optString("event_type"));
            return;
        }
        JSONObject app = apps.get(path[0]);
        if (app == null) {
            respond(exchange, 200, new JSONObject().put("status", false).put("msg", "Unknown app"), line);
            return;
        }
        if (path.length == 1) {
            init(exchange, app, line);
            return;
        }
        String token = token(exchange);
        if (token == null) {
            respond(exchange, 401, new JSONObject().put("status", false).put("msg", "Unknown token"), line);
            return;
        }
        if (path.length == 2 && path[1].equals("pending-rewards")) {
            Deque<JSONObject> pending = rewards.getOrDefault(token, new ArrayDeque<>());
            JSONObject reward = pending.poll();
            respond(exchange, 200, reward != null ? reward : new JSONObject().put("status", false).put("msg", "No pending reward"), line);
        } else if (path.length == 4 && path[1].equals("offers") && path[3].equals("generate-link")) {
            JSONObject offer = offers.get(path[2]);
            if (offer == null) {
                respond(exchange, 404, notFound("offer"), line);
                return;
            }
            String clickId = UUID.randomUUID().toString();
            clicks.put(clickId, new Click(token, offer));
            respond(exchange, 200, new JSONObject().put("status", true).put("trackingUrl", base + "track/" + clickId), line);
        } else if (path.length == 2 && path[1].equals("pending-installs")) {
            JSONArray pending = new JSONArray();
            for (Click click : clicks.values()) {
                if (click.token.equals(token) && !click.installed) {
                    pending.put(new JSONObject().put("offer_id", click.offer.getString("offer_id"))
                            .put("package_name", click.offer.getString("package_name")));
                }
            }
            respond(exchange, 200, new JSONObject().put("status", true).put("offers", pending), line);
        } else if (path.length == 2 && path[1].equals("playtime-usage")) {
            JSONArray reported = new JSONObject(body).getJSONArray("usage");
            for (int i = 0; i < reported.length(); i++) {
                JSONObject entry = reported.getJSONObject(i);
                usage.merge(token + " " + entry.getString("package_name"), entry.getLong("foreground_ms"), Long::sum);
            }
            for (Click click : clicks.values()) {
                long minutes = click.offer.optLong("minutes", 0);
                String key = token + " " + click.offer.getString("package_name");
                if (click.token.equals(token) && minutes > 0 && !click.playtimeCredited
                        && usage.getOrDefault(key, 0L) >= minutes * 60_000) {
                    click.playtimeCredited = true;
                    credit(token, click.offer);
                }
            }
            respond(exchange, 200, new JSONObject().put("status", true), line);
        } else {
            respond(exchange, 404, notFound("path"), line);
        }
    }

    private void init(HttpExchange exchange, JSONObject app, String line) throws IOException, JSONException {
        String secret = exchange.getRequestHeaders().getFirst("X-Secret-Key");
        String externalId = exchange.getRequestHeaders().getFirst("X-External-Id");
        if (!app.getString("secret_key").equals(secret)) {
            respond(exchange, 200, new JSONObject().put("status", false).put("msg", "Wrong secret key"), line);
            return;
        }
        String token = tokensByExternalId.computeIfAbsent(app.getString("app_id") + " " + externalId,
                key -> UUID.randomUUID().toString());
        tokens.add(token);
        JSONObject result = new JSONObject()
                .put("status", true)
                .put("msg", "Initialized")
                .put("playtime_tracking_time", app.getInt("playtime_tracking_time"))
                .put("webview_link", app.getString("webview_link"))
                .put("token", token)
                .put("policy_link", app.getString("policy_link"))
                .put("terms_link", app.getString("terms_link"))
                .put("data", new JSONObject().put("status", 1).put("title", app.getString("title"))
                        .put("primary_color", app.getString("primary_color")))
                .put("OfferwallCurrency", app.getJSONObject("currency"));
        respond(exchange, 200, result, line);
    }

    private void credit(String token, JSONObject offer) throws JSONException {
        rewards.computeIfAbsent(token, key -> new ArrayDeque<>()).add(new JSONObject()
                .put("status", true).put("usd", offer.getString("usd")).put("reward", offer.getString("reward")));
    }

    private String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        return tokens.contains(token) ? token : null;
    }

    private static JSONObject notFound(String what) throws JSONException {
        return new JSONObject().put("status", false).put("msg", "Unknown " + what);
    }

    private void respond(HttpExchange exchange, int code, Object body, String line) throws IOException {
        String text = body == null ? "" : body.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json" : "text/html");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        String printed = line + " -> " + code;
        log.add(printed);
        System.out.println(printed);
    }
}
