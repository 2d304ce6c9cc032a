// Stand-in for the app's web API (its real server is not here): the HTTP plumbing of ApiStub.
// Loopback only, in-memory. Parses query strings, form bodies and multipart uploads, and writes
// every answer as {"code", "msg", "data"}.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

abstract class HttpBase {
    static final int OK = 200, UNLOGIN = 401, REFUSED = 400, NOT_FOUND = 404;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private HttpServer server;
    private final AtomicInteger active = new AtomicInteger();
    /** While set, every request gets a 503 with no body, as from a server that is down. */
    public volatile boolean down;

    /** One request: its path, its parameters (query and form) and an uploaded file, if any. */
    static final class Req {
        final String path;
        final Map<String, String> params = new HashMap<>();
        final String token;
        byte[] file;
        String fileName;

        Req(String path, String token) {
            this.path = path;
            this.token = token;
        }

        String str(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(str(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** What a handler answers: code, msg and data. */
    static final class Res {
        final int code;
        final String msg;
        final Object data;

        Res(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    static Res ok(Object data) {
        return new Res(OK, "success", data);
    }

    static Res ok(String msg, Object data) {
        return new Res(OK, msg, data);
    }

    static Res fail(String msg) {
        return new Res(REFUSED, msg, null);
    }

    static Res unlogin() {
        return new Res(UNLOGIN, "请先登录", null);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Answers one request under /api/; null for a path that is not an endpoint. */
    abstract Res handle(Req req);

    /** Bytes served under /uploads/, or null. */
    abstract byte[] upload(String name);

    public synchronized String start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
    }

    /** True while a request is being answered. */
    public boolean busy() {
        return active.get() > 0;
    }

    private void serve(HttpExchange ex) throws IOException {
        active.incrementAndGet();
        try {
            if (down) {
                send(ex, 503, new byte[0], "text/plain");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                byte[] bytes = upload(path.substring("/uploads/".length()));
                send(ex, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes, "image/png");
                return;
            }
            Req req = new Req(path.startsWith("/api/") ? path.substring(5) : path,
                    ex.getRequestHeaders().getFirst("token"));
            parse(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), req);
            } else if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8), req.params);
            }
            Res res;
            synchronized (this) {
                res = handle(req);
            }
            if (res == null) {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            String json = GSON.toJson(map("code", res.code, "msg", res.msg, "data", res.data));
            send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            active.decrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Reads each part: a file part goes to req.file, a plain part to the parameters. */
    private static void multipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // past the boundary's CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // less the CRLF
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                req.file = content;
                req.fileName = fileName;
            } else if (name != null) {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) return null;
        int from = i + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
