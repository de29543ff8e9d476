/*
 * Stand-in for the remote services the program calls and that cannot be reached here: Google's
 * OAuth 2.0 endpoints (authorization and token), the vendor's licence activation server and the
 * update server. It also routes to the Gmail API v1 stand-in (GmailStandIn) and the GData contacts
 * and groups feeds stand-in (ContactsStandIn). One loopback HTTP server, state kept in memory.
 * The program reaches it through the system property services.url (for example
 * http://127.0.0.1:8765), which replaces scheme, host and port of every fixed service address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Started by {@link #main(String[])} with <code>[port] [latestVersion]</code>, or in-process by
 * {@link #start(int, String)}; the returned object gives tests the state of the stand-ins.
 */
public final class StandInServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Logger log = Logger.getLogger(StandInServer.class);
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String latestVersion;
    private volatile String account = System.getProperty("standin.account", "john.doe@example.com");
    private final GmailStandIn gmail = new GmailStandIn(this);
    private final ContactsStandIn contacts = new ContactsStandIn(this);
    /** Authorization codes, refresh tokens and access tokens mapped to the account signed in. */
    private final Map<String, String> grants = new ConcurrentHashMap<String, String>();

    private StandInServer(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String version = args.length > 1 ? args[1] : "1.0";
        StandInServer s = start(port, version);
        System.out.println("Stand-in services listening on " + s.getBaseUrl() + ", latest version " + version);
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port, String latestVersion) throws IOException {
        return new StandInServer(port, latestVersion);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the services.url system property, e.g. http://127.0.0.1:8765 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public GmailStandIn gmail() {
        return gmail;
    }

    public ContactsStandIn contacts() {
        return contacts;
    }

    /** The account reported to sign-ins that do not name one (login_hint). */
    public String getAccount() {
        return account;
    }

    /** The account behind the bearer token of a request. */
    String accountOf(Req req) {
        String token = req.bearer();
        String a = token == null ? null : grants.get("access:" + token);
        return a != null ? a : account;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = Req.from(exchange);
            resp = route(req);
            log.debug(req.method + " " + exchange.getRequestURI() + " -> " + resp.code);
        } catch (Exception e) {
            log.warn("Stand-in failed on " + exchange.getRequestURI(), e);
            resp = Resp.text(500, "Internal error: " + e);
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        if (resp.contentType != null) exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        boolean noBody = resp.body.length == 0 || resp.code == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(resp.code, noBody ? -1 : resp.body.length);
        OutputStream out = exchange.getResponseBody();
        if (!noBody) out.write(resp.body);
        out.close();
    }

    Resp route(Req req) throws Exception {
        String p = req.path;
        if (p.equals("/o/oauth2/auth") && req.method.equals("GET")) return authorize(req);
        if ((p.equals("/token") || p.equals("/o/oauth2/token")) && req.method.equals("POST")) return token(req);
        if (p.startsWith("/activation/") && req.method.equals("GET")) {
            // The activation server refuses every key: the first line is the refusal code.
            return Resp.text(200, "BAD\n");
        }
        if (p.equals("/update/latest") && req.method.equals("GET")) return Resp.text(200, latestVersion + "\n");
        boolean gmailPath = p.startsWith("/gmail/v1/") || p.startsWith("/upload/gmail/v1/") || p.equals("/batch/gmail/v1");
        if (gmailPath || p.startsWith("/m8/feeds/")) {
            // A batch is authorized part by part: each part carries its own Authorization header.
            if (req.bearer() == null && !p.equals("/batch/gmail/v1")) {
                if (gmailPath) {
                    Resp r = GmailStandIn.error(401, "Login Required", "required");
                    r.headers.put("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
                    return r;
                }
                return Resp.text(401, "Authorization required");
            }
            return gmailPath ? gmail.handle(req) : contacts.handle(req);
        }
        return Resp.text(404, "Not Found");
    }

    /** Sign-in page stand-in: grants at once and sends the browser back to the redirect URI. */
    private Resp authorize(Req req) throws UnsupportedEncodingException {
        String redirect = req.param("redirect_uri");
        // response_type and whether redirect_uri is registered for the client are not checked,
        // unlike Google's authorization endpoint.
        if (redirect == null || req.param("client_id") == null) return Resp.text(400, "Error: invalid_request");
        String code = "4/" + randomHex(16);
        String hint = req.param("login_hint");
        grants.put("code:" + code, hint != null && hint.indexOf('@') > 0 ? hint : account);
        String location = redirect + (redirect.indexOf('?') < 0 ? "?" : "&") + "code=" + URLEncoder.encode(code, "UTF-8");
        if (req.param("state") != null) location += "&state=" + URLEncoder.encode(req.param("state"), "UTF-8");
        Resp r = Resp.text(302, "");
        r.headers.put("Location", location);
        return r;
    }

    /** Token endpoint stand-in: exchanges any code or refresh token for a bearer token. */
    private Resp token(Req req) {
        // client_id and client_secret in the form are ignored, whereas Google refuses a token
        // request without valid client credentials with invalid_client.
        Map<String, List<String>> form = parseQuery(new String(req.body, UTF8));
        String grant = first(form, "grant_type");
        String refresh;
        String who;
        if ("authorization_code".equals(grant) && first(form, "code") != null) {
            // A code that is unknown or already used still gives a token, for the default account,
            // where RFC 6749 requires the error invalid_grant.
            who = grants.remove("code:" + first(form, "code"));
            refresh = "1/" + randomHex(20);
        } else if ("refresh_token".equals(grant) && first(form, "refresh_token") != null) {
            who = grants.get("refresh:" + first(form, "refresh_token"));
            refresh = null;
        } else {
            String error = grant == null || grant.equals("authorization_code") || grant.equals("refresh_token")
                    ? "invalid_request" : "unsupported_grant_type";
            return Resp.json(400, "{\"error\":\"" + error + "\"}");
        }
        if (who == null) who = account;
        // The token never expires here, although expires_in promises 3600 seconds; Google refuses
        // an access token after its lifetime.
        String access = "ya29." + randomHex(24);
        grants.put("access:" + access, who);
        if (refresh != null) grants.put("refresh:" + refresh, who);
        return Resp.json(200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":3600"
                + (refresh != null ? ",\"refresh_token\":\"" + refresh + "\"" : "") + "}");
    }

    static Map<String, List<String>> parseQuery(String q) {
        Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
        if (q == null || q.length() == 0) return m;
        for (String pair : q.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!m.containsKey(k)) m.put(k, new ArrayList<String>());
                m.get(k).add(v);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                // a malformed escape: the pair is left out
            }
        }
        return m;
    }

    static String first(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** One HTTP request, from the wire or from a part of a batch. */
    static final class Req {
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, List<String>> query;
        /** Header names in lower case. */
        final Map<String, String> headers;
        final byte[] body;
        /** Scheme, host and port the request reached, e.g. http://127.0.0.1:8765 */
        final String base;

        Req(String method, String path, String rawQuery, Map<String, String> headers, byte[] body, String base) throws IOException {
            String override = headers.get("x-http-method-override");
            this.method = override != null && method.equals("POST") ? override.toUpperCase(Locale.ROOT) : method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.query = parseQuery(rawQuery);
            this.headers = headers;
            this.body = "gzip".equalsIgnoreCase(headers.get("content-encoding")) && body.length > 0
                    ? readAll(new GZIPInputStream(new ByteArrayInputStream(body))) : body;
            this.base = base;
        }

        static Req from(HttpExchange ex) throws IOException {
            Map<String, String> h = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) h.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
            String host = h.containsKey("host") ? h.get("host") : "127.0.0.1:" + ex.getLocalAddress().getPort();
            return new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    h, readAll(ex.getRequestBody()), "http://" + host);
        }

        String param(String name) {
            return first(query, name);
        }

        List<String> params(String name) {
            List<String> v = query.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String bearer() {
            String a = header("Authorization");
            if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7) || a.substring(7).trim().length() == 0) return null;
            return a.substring(7).trim();
        }

        /** The request URL as the client sent it. */
        String url() {
            return base + path + (rawQuery != null ? "?" + rawQuery : "");
        }
    }

    /** One HTTP response. */
    static final class Resp {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Resp(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp text(int code, String text) {
            return new Resp(code, "text/plain; charset=UTF-8", text.getBytes(UTF8));
        }

        static Resp json(int code, String json) {
            return new Resp(code, "application/json; charset=UTF-8", json.getBytes(UTF8));
        }

        static String reason(int code) {
            switch (code) {
                case 200: return "OK";
                case 201: return "Created";
                case 204: return "No Content";
                case 304: return "Not Modified";
                case 308: return "Resume Incomplete";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                case 409: return "Conflict";
                case 412: return "Precondition Failed";
                default: return code < 400 ? "OK" : "Error";
            }
        }
    }
}
