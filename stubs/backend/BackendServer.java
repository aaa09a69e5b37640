// Stand-in for the app's backend (the real server can't be had here): a small HTTP server on 127.0.0.1
// that keeps its state in memory (Store) and serves the endpoints the app calls. This class holds the
// routing; each part's endpoints live in their own class, registered by one line in registerApis().
// Every link it returns points at its own address (url(...)).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    /** One part's endpoints. */
    public interface Api {
        void register(BackendServer server);
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    public static final String AUTH_HEADER = "Mountbit-Auth";

    public final Store store = new Store();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private java.util.concurrent.ExecutorService executor;
    private String baseUrl;
    private Subscriptions subscriptions;

    public BackendServer() {
        registerApis();
    }

    private void registerApis() {
        new AccountApi().register(this);
        new PhotosApi().register(this);
        new AlbumsApi().register(this);
        new ShareApi().register(this);
        new FilesApi().register(this);
        new ContactsApi().register(this);
        new ImportApi().register(this);
    }

    // ---- life cycle ----

    /** Starts on a free port. */
    public BackendServer start() throws IOException {
        return start(0);
    }

    public BackendServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The port is the websocket front's; it pipes plain HTTP to the HttpServer on a port of its own.
        java.net.ServerSocket front = new java.net.ServerSocket(port, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        subscriptions = new Subscriptions(store, front, http.getAddress().getPort(), executor);
        baseUrl = "http://" + loopback.getHostAddress() + ":" + front.getLocalPort();
        return this;
    }

    public void stop() {
        if (http != null) {
            try {
                subscriptions.close();
            } catch (IOException e) {
                // already closed
            }
            http.stop(0);
            http = null;
            executor.shutdownNow();
        }
    }

    /** Host root without a trailing slash, e.g. http://127.0.0.1:8080 */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Absolute link on this server for a path beginning with '/'. */
    public String url(String path) {
        return baseUrl + path;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = new BackendServer().start(port);
        System.out.println(server.getBaseUrl());
        Thread.currentThread().join();
    }

    /** Pushes an event of this group and type to the user's open websockets (Subscriptions). */
    public void publish(String userId, String group, String type, JsonObject fields) {
        if (subscriptions != null) subscriptions.publish(userId, group, type, fields);
    }

    /** How many websockets of this user have opened with its token. */
    public int subscriberCount(String userId) {
        return subscriptions == null ? 0 : subscriptions.count(userId);
    }

    // ---- routing ----

    /**
     * Adds a route. The pattern is a path with {name} segments ({name*} takes the rest of the path);
     * trailing slashes don't matter. Method "*" takes any method.
     */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(this, exchange);
            response = dispatch(request);
        } catch (HttpError e) {
            response = Response.error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, String.valueOf(e));
        }
        send(exchange, response);
    }

    private Response dispatch(Request request) throws Exception {
        String path = trimSlash(request.path);
        boolean pathFound = false;
        for (Route route : routes) {
            Matcher m = route.regex.matcher(path);
            if (!m.matches()) continue;
            pathFound = true;
            if (!route.method.equals("*") && !route.method.equalsIgnoreCase(request.method)
                    && !(request.method.equals("HEAD") && route.method.equals("GET"))) continue;
            for (int i = 0; i < route.names.size(); i++) {
                request.pathParams.put(route.names.get(i), decode(m.group(i + 1)));
            }
            return route.handler.handle(request);
        }
        return Response.error(pathFound ? 405 : 404, request.method + " " + request.path);
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        try (exchange) {
            // One request per connection: the websocket front decides on a connection's first request.
            exchange.getResponseHeaders().set("Connection", "close");
            response.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            if (response.contentType != null) exchange.getResponseHeaders().set("Content-Type", response.contentType);
            byte[] body = response.body == null ? new byte[0] : response.body;
            boolean noBody = exchange.getRequestMethod().equals("HEAD") || response.status == 204 || response.status == 304;
            if (noBody) {
                if (body.length > 0) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(response.status, -1);
            } else {
                exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body, 0, response.breakAfter > 0 ? Math.min(response.breakAfter, body.length) : body.length);
                    }
                }
            }
        }
    }

    private static String trimSlash(String path) {
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static final class Route {
        final String method;
        final Pattern regex;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.handler = handler;
            StringBuilder re = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)(\\*?)}").matcher(trimSlash(pattern));
            int last = 0;
            String p = trimSlash(pattern);
            while (m.find()) {
                re.append(Pattern.quote(p.substring(last, m.start())));
                names.add(m.group(1));
                re.append(m.group(2).isEmpty() ? "([^/]+)" : "(.*?)");
                last = m.end();
            }
            re.append(Pattern.quote(p.substring(last)));
            this.regex = Pattern.compile(re.toString());
        }
    }

    // ---- requests and responses ----

    /** An error answer with the given status, thrown from a handler. */
    public static final class HttpError extends RuntimeException {
        public final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final class Request {
        public final BackendServer server;
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> pathParams = new LinkedHashMap<>();
        public final Map<String, List<String>> query;
        public final byte[] body;
        private Map<String, List<String>> form;

        Request(BackendServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            // bodies reach the handlers as sent (ContactsApi unzips its gzip'd uploads itself)
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        public String param(String name) {
            return pathParams.get(name);
        }

        /** First value of a query parameter (also "name[]"), or null. */
        public String query(String name) {
            List<String> all = queryAll(name);
            return all.isEmpty() ? null : all.get(0);
        }

        public List<String> queryAll(String name) {
            List<String> out = new ArrayList<>(query.getOrDefault(name, List.of()));
            out.addAll(query.getOrDefault(name + "[]", List.of()));
            return out;
        }

        public int queryInt(String name, int fallback) {
            String v = query(name);
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON (an empty object when there is none). */
        public JsonObject json() {
            if (body.length == 0) return new JsonObject();
            JsonElement e = JsonParser.parseString(bodyText());
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** A form field (application/x-www-form-urlencoded body), or else the query parameter. */
        public String form(String name) {
            if (form == null) form = parseQuery(bodyText());
            List<String> v = form.get(name);
            return v != null && !v.isEmpty() ? v.get(0) : query(name);
        }

        /** One part of a multipart/form-data body. */
        public static final class Part {
            public final String name, filename, contentType;
            public final byte[] data;

            Part(String name, String filename, String contentType, byte[] data) {
                this.name = name;
                this.filename = filename;
                this.contentType = contentType;
                this.data = data;
            }
        }

        /** The parts of a multipart body (empty when the body is not multipart). */
        public List<Part> parts() {
            List<Part> out = new ArrayList<>();
            String type = header("Content-Type");
            Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (bm == null || !bm.find()) return out;
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the boundary
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headersEnd < 0 || next < 0) break;
                String head = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                out.add(new Part(headerParam(head, "name"), headerParam(head, "filename"),
                        headerLine(head, "Content-Type"), data));
                pos = next;
            }
            return out;
        }

        private static String headerParam(String head, String param) {
            Matcher m = Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static String headerLine(String head, String name) {
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = from; i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** The signed-in user's id from the auth header; 401 when it is missing or unknown. */
        public String userId() {
            String uid = server.store.userForToken(header(AUTH_HEADER));
            if (uid == null) throw new HttpError(401, "not authenticated");
            return uid;
        }

        /**
         * The user of a {userId} path: the signed-in user, or a user it may act for (its family's
         * shared user); another known user's id is refused.
         */
        public String pathUser(String paramName) {
            String uid = userId();
            String asked = param(paramName);
            if (asked == null || asked.equals(uid) || server.store.user(asked) == null) return uid;
            if (!server.store.mayActFor(uid, asked)) throw new HttpError(403, "forbidden");
            return asked;
        }

        /** This request's own URL with one query parameter set (next-page links). */
        public String urlWith(String name, String value) {
            Map<String, List<String>> q = new LinkedHashMap<>(query);
            q.put(name, List.of(value));
            StringBuilder sb = new StringBuilder(server.url(path));
            char sep = '?';
            for (Map.Entry<String, List<String>> e : q.entrySet()) {
                for (String v : e.getValue()) {
                    sb.append(sep).append(java.net.URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(java.net.URLEncoder.encode(v, StandardCharsets.UTF_8));
                    sep = '&';
                }
            }
            return sb.toString();
        }

        public String token() {
            return header(AUTH_HEADER);
        }

        static Map<String, List<String>> parseQuery(String raw) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return out;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            return out;
        }
    }

    public static final class Response {
        public int status;
        public String contentType;
        public byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** Above 0: the body breaks off after this many bytes and the connection drops. */
        public int breakAfter;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(Object value) {
            return json(200, value);
        }

        public static Response json(int status, Object value) {
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value)
                    : GSON.toJson(value == null ? JsonNull.INSTANCE : value);
            return new Response(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status) {
            return new Response(status, null, null);
        }

        public static Response error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("message", message);
            return json(status, o);
        }

        public static Response redirect(String location) {
            return status(302).header("Location", location);
        }

        /** Bytes, honouring a "Range: bytes=a-b" request header with a 206 partial answer. */
        public static Response bytes(Request request, byte[] data, String contentType) {
            String range = request.header("Range");
            Response r;
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                int len = data.length;
                int start, end;
                if (m.group(1).isEmpty()) { // suffix: last n bytes
                    start = Math.max(0, len - Integer.parseInt(m.group(2)));
                    end = len - 1;
                } else {
                    start = Integer.parseInt(m.group(1));
                    end = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(m.group(2)));
                }
                if (start >= len || start > end) {
                    r = status(416).header("Content-Range", "bytes */" + len);
                } else {
                    byte[] part = new byte[end - start + 1];
                    System.arraycopy(data, start, part, 0, part.length);
                    r = new Response(206, contentType, part).header("Content-Range", "bytes " + start + "-" + end + "/" + len);
                }
            } else {
                r = new Response(200, contentType, data);
            }
            return r.header("Accept-Ranges", "bytes");
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
