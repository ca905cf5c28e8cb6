/*
 * StubServer: a stand-in, for development and tests, for the two servers the app talks to, written
 * from the client's requests alone (comms/, comms/session/SessionComms, manager/activation/ActivationGateway,
 * manager/resources/ResourcesManager, manager/user/UserManagerImpl):
 *  - the portal server (pref server_url): /mobile/login and /mobile/new_password (POST, credentials in a form body), /mobile/session/{sid}/logout,
 *    and per scope session/{sid} | device/{regId} | enduser/{user}: comms/{appId}[/{id}] and
 *    attachment/{appId}/{attId}; plus the web-app pages, icon and help page under /www/.
 *    Users, passwords and workflow apps come from users.properties beside this file; sessions,
 *    changed passwords, messages and attachments live in memory.
 *  - the licence (activation) server (pref activation_url): /getActivationToken and
 *    /consumeActivationToken ALWAYS refuse (404, header as_reason: No_Match). No code path here
 *    produces an activation token or a consume success.
 * Plain JDK 17, no build step: java stubs/StubServer.java [port]   (default 8765, run from the project root)
 * In-process (tests): import stubs.StubServer; StubServer s = StubServer.start(0); ... s.stop();
 * Package "stubs" (compiled from source root stubs/): a class in the default package could not be used from the app's tests.
 * Written on raw sockets, not com.sun.net.httpserver: that one capitalises header names ("Mw_reason"),
 * and the JDK's HttpURLConnection (the client under Robolectric) looks up "mw_reason"/"as_reason" case-sensitively.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

public final class StubServer {
    private static boolean verbose;
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
    private final Path dir;
    private final Properties data = new Properties();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // session id -> user
    private final Map<String, String> latest = new ConcurrentHashMap<>();     // user -> newest live session id
    private final Map<String, Map<String, String>> store = new ConcurrentHashMap<>(); // "scopeKey appId" -> id -> JSON
    private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();        // "scopeKey appId attId" -> bytes
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Thread acceptor = new Thread(this::acceptLoop, "stub-server-accept");
    private final AtomicLong ids = new AtomicLong();
    private final byte[] icon;

    private StubServer(int port) throws IOException {
        dir = Files.isRegularFile(Path.of("stubs", "users.properties")) ? Path.of("stubs") : Path.of(".");
        try (Reader r = Files.newBufferedReader(dir.resolve("users.properties"), StandardCharsets.UTF_8)) { data.load(r); }
        for (String k : data.stringPropertyNames())
            if (k.startsWith("user.") && k.endsWith(".password")) passwords.put(k.substring(5, k.length() - 9), data.getProperty(k));
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x2E7D32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        icon = png.toByteArray();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on the loopback interface; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    public int port() { return server.getLocalPort(); }

    /** "http://localhost:&lt;port&gt;", the value for the prefs server_url and activation_url. */
    public String baseUrl() { return "http://localhost:" + port(); }

    /** Closes the port, then every connection still open; returns when no more requests are served. */
    public void stop() {
        try { server.close(); acceptor.join(); } catch (IOException | InterruptedException ignored) { }
        pool.shutdownNow();
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
    }

    /** Stored JSON bodies, oldest first. scope: "session/&lt;sid or user&gt;", "device/&lt;regId&gt;", "enduser/&lt;user&gt;". */
    public List<String> messages(String scope, String appId) {
        Map<String, String> m = store.get(scopeKey(scope) + " " + appId);
        if (m == null) return new ArrayList<>();
        synchronized (m) { return new ArrayList<>(m.values()); }
    }

    /** Uploaded attachment bytes, or null. */
    public byte[] attachment(String scope, String appId, String attId) { return attachments.get(scopeKey(scope) + " " + appId + " " + attId); }

    /** The user's current password (changed by /mobile/new_password), or null for an unknown user. */
    public String password(String user) { return passwords.get(user); }

    /** The user's newest live session id, or null when the user has none. */
    public String sessionId(String user) { return latest.get(user); }

    /** Every request received, as "METHOD target", oldest first. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StubServer listening on " + s.baseUrl() + " (data: " + s.dir.toAbsolutePath().normalize() + ")");
        new CountDownLatch(1).await();
    }

    // "session/<sid>" of a live session becomes "session/<user>": session-scope stores belong to the user
    private String scopeKey(String scope) {
        if (scope.startsWith("session/")) { String u = sessions.get(scope.substring(8)); if (u != null) return "session/" + u; }
        return scope;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                if (server.isClosed()) s.close(); else pool.execute(() -> serve(s));
            } catch (IOException e) { if (!server.isClosed()) e.printStackTrace(); }
        }
    }

    private record Response(int code, String type, byte[] body, String[] headers) { }

    private static Response resp(int code, String type, byte[] body, String... headers) { return new Response(code, type, body, headers); }
    private static Response json(int code, String json) { return resp(code, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8)); }
    private static Response status(int code, String... headers) { return resp(code, null, new byte[0], headers); }

    private void serve(Socket s) {
        try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            s.setSoTimeout(60000);
            String first = line(in);
            if (first == null || first.isEmpty()) return;
            String[] rl = first.split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }
            byte[] body;
            if (h.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
                for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) { } // trailers
                body = b.toByteArray();
            } else body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            requests.add(rl[0] + " " + rl[1]);
            Response r;
            try { r = handle(rl[0], rl[1], body); }
            catch (RuntimeException e) { e.printStackTrace(); r = status(500); }
            if (verbose) System.out.println(rl[0] + " " + rl[1] + " -> " + r.code);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.code).append(' ').append(reason(r.code)).append("\r\n");
            for (int i = 0; i + 1 < r.headers.length; i += 2) head.append(r.headers[i]).append(": ").append(r.headers[i + 1]).append("\r\n");
            if (r.type != null) head.append("Content-Type: ").append(r.type).append("\r\n");
            head.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            if (verbose) System.out.println("connection dropped: " + e);
        } finally {
            open.remove(s);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    private static String reason(int code) {
        return switch (code) {
            case 200 -> "OK"; case 400 -> "Bad Request"; case 401 -> "Unauthorized"; case 403 -> "Forbidden";
            case 404 -> "Not Found"; case 405 -> "Method Not Allowed"; default -> "Internal Server Error";
        };
    }

    private Response handle(String method, String target, byte[] body) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        String form = (q >= 0 ? target.substring(q + 1) : "");
        // login and password change take the credentials as a form-encoded POST body
        if (method.equals("POST") && (path.equals("/mobile/login") || path.equals("/mobile/new_password")))
            form += "&" + new String(body, StandardCharsets.UTF_8);
        for (String kv : form.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) query.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        String[] p = path.split("/", -1);  // p[0] is ""
        if (path.equals("/getActivationToken") || path.equals("/consumeActivationToken"))
            return status(404, "as_reason", "No_Match");  // the licence stand-in always refuses
        if (!method.equals("GET") && !(p.length > 1 && p[1].equals("mobile"))) return status(405);
        if (p.length > 2 && p[1].equals("www")) return staticFile(path.substring(5));
        if (p.length < 3 || !p[1].equals("mobile")) return status(404);
        if (p.length == 3 && p[2].equals("login") && method.equals("POST")) return login(query);
        if (p.length == 3 && p[2].equals("new_password") && method.equals("POST")) {
            String user = query.get("username");
            String cur = user == null ? null : passwords.get(user);
            if (cur == null || !cur.equals(query.get("current_password")) || query.get("new_password") == null) return status(500);
            passwords.put(user, query.get("new_password"));
            return status(200);
        }
        if (p.length < 4 || !List.of("session", "device", "enduser").contains(p[2])) return status(404);
        String scope = p[2] + "/" + p[3];
        if (p[2].equals("session")) {
            String user = sessions.get(p[3]);
            if (user == null) return status(403);
            if (p.length == 5 && p[4].equals("logout") && method.equals("GET")) {
                sessions.remove(p[3]);
                latest.remove(user, p[3]);
                return status(200);
            }
            scope = "session/" + user;
        }
        if (p.length == 7 && p[4].equals("attachment") && method.equals("POST")) {
            attachments.put(scope + " " + p[5] + " " + p[6], body);
            return status(200);
        }
        if (p.length < 6 || p.length > 7 || !p[4].equals("comms")) return status(404);
        Map<String, String> msgs = store.computeIfAbsent(scope + " " + p[5], k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        if (p.length == 6 && method.equals("POST")) {
            Object o;
            try { o = new Json(new String(body, StandardCharsets.UTF_8)).parse(); } catch (RuntimeException e) { return status(400); }
            if (!(o instanceof Map) || !(((Map<?, ?>) o).get("@type") instanceof String)) return status(400);
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            String id = String.valueOf(ids.incrementAndGet());
            m.put("id", id);
            String stored = Json.write(m);
            msgs.put(id, stored);
            return json(200, stored);
        }
        if (p.length == 6 && method.equals("GET")) {
            synchronized (msgs) { return json(200, "[" + String.join(",", msgs.values()) + "]"); }
        }
        if (p.length == 7 && method.equals("GET")) {
            String m = msgs.get(p[6]);
            return m == null ? status(404) : json(200, m);
        }
        if (p.length == 7 && method.equals("DELETE")) return msgs.remove(p[6]) == null ? status(404) : status(200);
        return status(405);
    }

    private Response login(Map<String, String> query) {
        String user = query.get("username");
        String pw = user == null ? null : passwords.get(user);
        if (pw == null || !pw.equals(query.get("password"))) return status(401, "mw_reason", "Bad_Login");
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user);
        latest.put(user, sid);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("workermanager.app._system.help_page_url", abs(data.getProperty("help_page_url")));
        List<Object> apps = new ArrayList<>();
        SortedSet<String> keys = new TreeSet<>(data.stringPropertyNames());
        String userCfg = "user." + user + ".config.";
        for (String k : keys) if (k.startsWith(userCfg)) config.put(k.substring(userCfg.length()), data.getProperty(k));
        for (String id : data.getProperty("user." + user + ".apps", "").split(",")) {
            id = id.trim();
            if (id.isEmpty()) continue;
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("id", id);
            app.put("name", data.getProperty("app." + id + ".name", id));
            app.put("description", data.getProperty("app." + id + ".description", ""));
            app.put("iconUrl", abs(data.getProperty("app." + id + ".iconUrl", "/www/icon.png")));
            app.put("url", abs(data.getProperty("app." + id + ".url", "/www/" + id + ".html")));
            apps.add(app);
            String appCfg = "app." + id + ".config.";
            for (String k : keys) if (k.startsWith(appCfg)) config.put("workermanager.app." + id + "." + k.substring(appCfg.length()), data.getProperty(k));
        }
        config.remove("max_queue_size");  // the client casts it to Integer, but JSON numbers arrive as Double
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("sessionId", sid);
        token.put("config", config);
        token.put("apps", apps);
        return json(200, Json.write(token));
    }

    private String abs(String url) { return url != null && url.startsWith("/") ? baseUrl() + url : url; }

    private Response staticFile(String rel) throws IOException {
        if (rel.equals("icon.png")) return resp(200, "image/png", icon);
        Path www = dir.resolve("www").toAbsolutePath().normalize();
        Path f = www.resolve(rel).normalize();
        if (!f.startsWith(www) || !Files.isRegularFile(f)) return status(404);
        String n = f.getFileName().toString();
        String type = n.endsWith(".html") ? "text/html;charset=UTF-8" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".js") ? "application/javascript" : n.endsWith(".css") ? "text/css" : "application/octet-stream";
        return resp(200, type, Files.readAllBytes(f));
    }

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal (exact), strings, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("trailing data at " + i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i); }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (Object lit : new Object[] {true, false, null})
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(st, i));
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("expected string at " + (i - 1));
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f'); case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r'); case 't' -> b.append('\t');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(c);
                }
            }
            return b.toString();
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); sep = ","; quote(b, (String) e.getKey()); b.append(':'); write(b, e.getValue()); }
                b.append('}');
            } else if (o instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
                b.append(']');
            } else if (o instanceof String str) quote(b, str);
            else b.append(o);
        }

        private static void quote(StringBuilder b, String str) {
            b.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
