/*
 * Stand-in for the SysaTra app's own backend server ("api" base URL ending in /v1/), which cannot be
 * reached here. It answers only the routes the app calls (core/network SysaTraApi and the clients
 * with their own base URLs: BlobUploadClient, ModelPackDownloader, WidgetReactionDirectClient,
 * SocialCaptionClient, StylePersonaRemoteAPI, ArticleDraftClient, PlaceRecognitionClient), with the
 * JSON shapes of the app's DTOs. State lives in memory; nothing is sent anywhere else. SMS codes
 * are printed to this server's log. Billing answers unpaid: no purchase ever succeeds. The AI
 * services answer with text built from what the request carries.
 *
 * Every client uses http://127.0.0.1:PORT/v1/ as its base URL. Start: StubServer.start(port) in
 * tests, or `java -jar stubs-server-1.0.jar [port]` (default 8787, or -Dsysatra.stub.port).
 */
package com.sysatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    static final String PREFIX = "/v1/";

    final Store db = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    private StubServer() {
        new AuthRoutes(this).register();
        new FamilyRoutes(this).register();
        new AlbumRoutes(this).register();
        new MediaRoutes(this).register();
        new PeopleRoutes(this).register();
        new PlaceRoutes(this).register();
        new SocialRoutes(this).register();
        new AccountRoutes(this).register();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL every client takes, e.g. "http://127.0.0.1:8787/v1/". */
    public String baseUrl() {
        return origin() + PREFIX;
    }

    String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to [phone], as printed to the log; null when none was sent. */
    public String lastSmsCode(String phone) {
        synchronized (db) {
            Map<String, Object> c = db.get("sms", phone);
            return c == null ? null : (String) c.get("code");
        }
    }

    /** The request of the last caption job created, as the server keeps it; null when none was. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> lastCaptionJobRequest() {
        synchronized (db) {
            List<Map<String, Object>> jobs = db.where("social_jobs", j -> "caption".equals(j.get("_type")));
            return jobs.isEmpty() ? null : new LinkedHashMap<>((Map<String, Object>) jobs.get(jobs.size() - 1).get("_request"));
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sysatra.stub.port", 8787);
        StubServer s = start(port);
        System.out.println("SysaTra stand-in backend listening on " + s.baseUrl());
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- routing ----

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, String[] parts, boolean auth, Handler handler, int literals) {}

    void on(String method, String pattern, boolean auth, Handler h) {
        String[] parts = pattern.split("/");
        int literals = 0;
        for (String p : parts) if (!p.startsWith("{")) literals++;
        routes.add(new Route(method, parts, auth, h, literals));
    }

    private Route match(String method, String[] segs, Map<String, String> params) {
        Route best = null;
        Map<String, String> bestParams = null;
        for (Route r : routes) {
            if (!r.method.equals(method) || r.parts.length != segs.length) continue;
            Map<String, String> p = new LinkedHashMap<>();
            boolean ok = true;
            for (int k = 0; k < segs.length && ok; k++) {
                String part = r.parts[k];
                if (part.startsWith("{")) p.put(part.substring(1, part.length() - 1), segs[k]);
                else ok = part.equals(segs[k]);
            }
            if (ok && (best == null || r.literals > best.literals)) {
                best = r;
                bestParams = p;
            }
        }
        if (bestParams != null) params.putAll(bestParams);
        return best;
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Resp resp;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            resp = dispatch(ex, method, rawPath, query, body);
        } catch (ApiError e) {
            resp = Resp.json(e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            resp = Resp.json(500, Routes.obj("error", "internal error", "message", String.valueOf(e)));
        }
        log(method + " " + rawPath + (query == null ? "" : "?" + query) + " -> " + resp.status);
        byte[] out = resp.bytes != null ? resp.bytes : Json.write(resp.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = resp.status == 204 || method.equals("HEAD");
        ex.sendResponseHeaders(resp.status, noBody ? -1 : out.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Resp dispatch(HttpExchange ex, String method, String rawPath, String query, byte[] body) throws Exception {
        if (!rawPath.startsWith(PREFIX)) throw new ApiError(404, "not found");
        String path = rawPath.substring(PREFIX.length());
        String[] raw = path.split("/", -1);
        String[] segs = new String[raw.length];
        for (int k = 0; k < raw.length; k++) segs[k] = URLDecoder.decode(raw[k], StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        Route route = match(method, segs, params);
        if (route == null) throw new ApiError(404, "not found");
        Req r = new Req(method, path, params, parseQuery(query), ex, body);
        synchronized (db) {
            if (route.auth) r.user = authenticate(r.header("authorization"));
            Object result = route.handler.handle(r);
            if (result instanceof Resp) return (Resp) result;
            return Resp.json(200, result == null ? new LinkedHashMap<>() : result);
        }
    }

    private Map<String, Object> authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7) || header.substring(7).isBlank()) {
            throw new ApiError(401, "Not logged in");
        }
        Map<String, Object> session = db.get("access_tokens", header.substring(7).trim());
        if (session == null) throw new ApiError(401, "invalid token");
        Map<String, Object> user = db.get("users", (String) session.get("user_id"));
        if (user == null) throw new ApiError(401, "invalid token");
        return user;
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    // ---- request / response ----

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> params;
        final Map<String, String> query;
        final byte[] bytes;
        private final HttpExchange ex;
        private Object parsed;
        private boolean isParsed;
        Map<String, Object> user;

        Req(String method, String path, Map<String, String> params, Map<String, String> query, HttpExchange ex, byte[] bytes) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.query = query;
            this.ex = ex;
            this.bytes = bytes;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String p(String name) {
            return params.get(name);
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        int qi(String name, int def) {
            String v = q(name);
            try {
                return v == null ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Double qd(String name) {
            String v = q(name);
            try {
                return v == null ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        String uid() {
            return (String) user.get("id");
        }

        /** The JSON body with keys in snake_case; an empty map when there is none. */
        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            if (!isParsed) {
                isParsed = true;
                try {
                    parsed = Json.parse(new String(bytes, StandardCharsets.UTF_8), true);
                } catch (RuntimeException e) {
                    throw new ApiError(400, "invalid json");
                }
            }
            return parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        }

        String s(String key) {
            Object v = json().get(key);
            return v == null ? null : String.valueOf(v);
        }

        String s(String key, String def) {
            String v = s(key);
            return v == null ? def : v;
        }

        String need(String key) {
            String v = s(key);
            if (v == null || v.isBlank()) throw new ApiError(400, key + " is required");
            return v;
        }

        Long l(String key) {
            Object v = json().get(key);
            return v instanceof Number ? ((Number) v).longValue() : null;
        }

        Double d(String key) {
            Object v = json().get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : null;
        }

        Boolean b(String key) {
            Object v = json().get(key);
            return v instanceof Boolean ? (Boolean) v : null;
        }

        List<Object> list(String key) {
            return Routes.list(json().get(key));
        }

        List<String> strings(String key) {
            return Routes.strings(json().get(key));
        }

        Map<String, Object> m(String key) {
            return Routes.map(json().get(key));
        }
    }

    static final class Resp {
        final int status;
        final Object body;
        final byte[] bytes;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Resp(int status, Object body, byte[] bytes, String contentType) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        static Resp json(int status, Object body) {
            return new Resp(status, body, null, "application/json; charset=utf-8");
        }

        static Resp bytes(int status, byte[] bytes, String contentType) {
            return new Resp(status, null, bytes, contentType);
        }

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    /** An error answered in the shape ApiErrorPayload / mapApiErrorBody read: {"error", "message"}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        ApiError(int status, String error) {
            this(status, Routes.obj("error", error, "message", error));
        }

        ApiError(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("error")));
            this.status = status;
            this.body = body;
        }
    }
}
