// Stand-in for the Twitter REST API and its OAuth 1.0a endpoints, served on 127.0.0.1 for twitter4j
// (pointed here through twitter4j's own twitter4j.* configuration properties): request token,
// authorize (approves at once, as a player would, by redirecting to the callback URL with a
// verifier), access token, account/verify_credentials, statuses/update and
// statuses/update_with_media (a multipart status and image). Every request's HMAC-SHA1 signature
// is checked against the consumer secret and the token secret it names.
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterApiStandIn {

    private final String consumerKey;
    private final String consumerSecret;
    private final String screenName;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // token -> secret, and for request tokens the callback and, once authorized, the verifier
    private final Map<String, String> requestSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final Map<String, String> accessSecrets = new ConcurrentHashMap<>();
    private final List<String> tweets = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    public TwitterApiStandIn(String consumerKey, String consumerSecret, String screenName) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.screenName = screenName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Where the API is served, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The statuses posted so far. */
    public List<String> tweets() {
        return Collections.unmodifiableList(tweets);
    }

    /** The image posted with this status, or null. */
    public byte[] media(String status) {
        return media.get(status);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new TreeMap<>(parseForm(ex.getRequestURI().getRawQuery()));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Map<String, String> parts = type != null && type.startsWith("multipart/form-data")
                    ? parseMultipart(type, ex.getRequestBody().readAllBytes()) : Collections.<String, String>emptyMap();
            if (path.equals("/oauth/authorize")) {
                String token = params.get("oauth_token");
                String callback = token == null ? null : callbacks.get(token);
                if (callback == null) {
                    reply(ex, 401, "unknown request token");
                    return;
                }
                String verifier = newToken();
                verifiers.put(token, verifier);
                ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + verifier);
                reply(ex, 302, "");
                return;
            }
            Map<String, String> oauth = parseOAuthHeader(ex.getRequestHeaders().getFirst("Authorization"));
            String token = oauth.get("oauth_token");
            Map<String, String> secrets = path.equals("/oauth/access_token") ? requestSecrets : accessSecrets;
            String tokenSecret = token == null ? "" : secrets.get(token);
            // Only the consumer key, the token and the HMAC-SHA1 signature are checked here;
            // oauth_timestamp and oauth_nonce are never examined, so a repeated nonce or an old
            // timestamp still passes, whereas Twitter refuses out-of-range timestamps.
            if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null
                    || (token == null) != path.equals("/oauth/request_token")
                    || !signature(ex, params, oauth, tokenSecret).equals(oauth.get("oauth_signature"))) {
                reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
                return;
            }
            // oauth_callback and oauth_verifier may come in the header or as request parameters.
            oauth.putAll(params);
            // A status with media comes as multipart parts, which the signature does not cover.
            if (parts.containsKey("status")) {
                params.put("status", new String(parts.get("status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            if (path.equals("/oauth/request_token")) {
                if (oauth.get("oauth_callback") == null) {
                    reply(ex, 401, "no callback URL");
                    return;
                }
                String requestToken = newToken();
                String secret = newToken();
                requestSecrets.put(requestToken, secret);
                callbacks.put(requestToken, oauth.get("oauth_callback"));
                reply(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
            } else if (path.equals("/oauth/access_token")) {
                String verifier = verifiers.get(token);
                if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                    reply(ex, 401, "verifier does not match");
                    return;
                }
                requestSecrets.remove(token);
                callbacks.remove(token);
                verifiers.remove(token);
                // Twitter's access tokens begin with the real user's numeric id, but here the
                // prefix is always "1-", and user_id is always 1 with the configured screen name.
                String accessToken = "1-" + newToken();
                String secret = newToken();
                accessSecrets.put(accessToken, secret);
                reply(ex, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret
                        + "&user_id=1&screen_name=" + screenName);
            } else if (path.equals("/1.1/account/verify_credentials.json")) {
                // Twitter answers verify_credentials with a full user object, but this stub
                // returns only id, id_str, screen_name and name.
                reply(ex, 200, user());
            } else if ((path.equals("/1.1/statuses/update.json")
                    || path.equals("/1.1/statuses/update_with_media.json") && parts.containsKey("media[]"))
                    && params.get("status") != null) {
                // No length limit is applied to the status text, unlike Twitter, which rejects
                // statuses over its character limit.
                String status = params.get("status");
                // The status is checked only against the last one posted, so an older repeat, as
                // in A then B then A, is accepted here, while Twitter refuses a status that
                // duplicates any recent one with code 187.
                if (!tweets.isEmpty() && tweets.get(tweets.size() - 1).equals(status)) {
                    reply(ex, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
                    return;
                }
                tweets.add(status);
                if (parts.containsKey("media[]")) {
                    media.put(status, parts.get("media[]").getBytes(StandardCharsets.ISO_8859_1));
                }
                // The returned id is the status's 1-based position in the posted list (1, 2, 3 and
                // so on), not a large Twitter-style id, and the user object is the same reduced
                // one that verify_credentials returns.
                reply(ex, 200, "{\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size() + "\",\"text\":"
                        + quote(status) + ",\"user\":" + user() + "}");
            } else {
                reply(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private String user() {
        return "{\"id\":1,\"id_str\":\"1\",\"screen_name\":" + quote(screenName) + ",\"name\":" + quote(screenName) + "}";
    }

    private String signature(HttpExchange ex, Map<String, String> params, Map<String, String> oauth,
                             String tokenSecret) throws Exception {
        TreeMap<String, String> all = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            all.put(encode(e.getKey()), encode(e.getValue()));
        }
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                all.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            pairs.add(e.getKey() + "=" + e.getValue());
        }
        String url = baseUrl() + ex.getRequestURI().getPath().substring(1);
        String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8),
                "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parseOAuthHeader(String header) {
        Map<String, String> map = new TreeMap<>();
        if (header == null || !header.startsWith("OAuth ")) {
            return map;
        }
        for (String part : header.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                map.put(kv[0], decode(kv[1].replace("\"", "")));
            }
        }
        return map;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new TreeMap<>();
        if (form != null && !form.isEmpty()) {
            for (String part : form.split("&")) {
                String[] kv = part.split("=", 2);
                map.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
            }
        }
        return map;
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body by name, as ISO-8859-1 text (one char per byte). */
    private static Map<String, String> parseMultipart(String type, byte[] body) {
        Map<String, String> parts = new TreeMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int content = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (content >= 0 && name.find() && name.start() < content) {
                parts.put(name.group(1), part.substring(content + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
