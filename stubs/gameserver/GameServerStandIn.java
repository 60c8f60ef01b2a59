// Stand-in for the game server the app logs in to (LoginSessionHandler) and whose pages the WebView
// shows: a com.sun.net.httpserver.HttpServer on 127.0.0.1 (ephemeral port), started by a test or a
// local run, which points the "local" boot mode at it. It answers the authorize API with a request
// token, the session API with a session cookie (an LCD access token it knows, or a request token it
// issued), refuses an unknown token ({"success":false,"reason":"invalid_token"}) and a player from a
// denied country ({"success":false,"reason":"country_denied"}), and serves the start page. Routes
// are a path -> handler map: route() adds more; transactionRoutes() adds the purchase API
// (create and close a transaction of the session's player).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServerStandIn {

    public static final String SESSION_COOKIE = "http_session_sid";

    private final HttpServer server;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
    /** LCD access token -> {user id, country}, as the LCD service would confirm them. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final Set<String> requestTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> deniedCountries = ConcurrentHashMap.newKeySet();
    /** Session id -> user id of the sessions handed out. */
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Transaction id -> {user id, item data, request method, "open" or "closed"} of the transactions made. */
    public final Map<String, String[]> transactions = new ConcurrentHashMap<String, String[]>();

    /** Paths as the app's resources name them (without the leading "/"). */
    public GameServerStandIn(String authorizePath, String sessionPath, String startPagePath) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                HttpHandler handler = routes.get(exchange.getRequestURI().getPath());
                if (handler == null) {
                    reply(exchange, 404, "text/plain", "not found", null);
                } else {
                    handler.handle(exchange);
                }
            }
        });
        route("/" + authorizePath, exchange -> {
            String token = UUID.randomUUID().toString();
            requestTokens.add(token);
            reply(exchange, 200, "application/json", "{\"success\":true,\"token\":\"" + token + "\"}", null);
        });
        route("/" + sessionPath, exchange -> {
            Map<String, String> form = form(exchange);
            String[] account = accounts.get(String.valueOf(form.get("accessToken")));
            String userId;
            if (account != null && account[0].equals(form.get("userId"))) {
                if (deniedCountries.contains(account[1])) {
                    reply(exchange, 403, "application/json", "{\"success\":false,\"reason\":\"country_denied\"}", null);
                    return;
                }
                userId = account[0];
            } else if (form.get("token") != null && requestTokens.remove(form.get("token"))) {
                userId = "guest";
            } else {
                reply(exchange, 401, "application/json", "{\"success\":false,\"reason\":\"invalid_token\"}", null);
                return;
            }
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, userId);
            reply(exchange, 200, "application/json", "{\"success\":true}", SESSION_COOKIE + "=" + sid + "; Path=/");
        });
        route("/" + startPagePath, exchange ->
                reply(exchange, 200, "text/html", "<html><body>start</body></html>", null));
    }

    /**
     * The purchase API at these paths (as the page names them): create opens a transaction for the
     * session's player and the item data; close closes an open transaction of the same player.
     */
    public void transactionRoutes(String createPath, String closePath) {
        route("/" + createPath, exchange -> {
            String userId = sessionUser(exchange);
            String item = form(exchange).get("itemData");
            if (userId == null || item == null) {
                reply(exchange, 200, "application/json", "{\"success\":false,\"reason\":\"no_session\"}", null);
                return;
            }
            String id = UUID.randomUUID().toString();
            transactions.put(id, new String[] {userId, item, exchange.getRequestMethod(), "open"});
            reply(exchange, 200, "application/json", "{\"success\":true,\"transactionId\":\"" + id + "\"}", null);
        });
        route("/" + closePath, exchange -> {
            String id = String.valueOf(form(exchange).get("transactionId"));
            String[] t = transactions.get(id);
            if (t == null || !t[0].equals(sessionUser(exchange)) || !t[3].equals("open")) {
                reply(exchange, 200, "application/json", "{\"success\":false,\"reason\":\"invalid_transaction\"}", null);
                return;
            }
            t[3] = "closed";
            reply(exchange, 200, "application/json", "{\"success\":true,\"transactionId\":\"" + id + "\"}", null);
        });
    }

    public GameServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "127.0.0.1:PORT", the form of a boot mode's server. */
    public String hostAndPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    /** The player with this LCD access token and user id, from this country. */
    public void addAccount(String accessToken, String userId, String country) {
        accounts.put(accessToken, new String[] {userId, country});
    }

    public void denyCountry(String country) {
        deniedCountries.add(country);
    }

    /** The user id of the request's session cookie, or null. */
    public String sessionUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    /** The url-encoded form body (or query) of the request. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isEmpty() && exchange.getRequestURI().getRawQuery() != null) {
            body = exchange.getRequestURI().getRawQuery();
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    public static void reply(HttpExchange exchange, int status, String type, String body, String setCookie)
            throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
