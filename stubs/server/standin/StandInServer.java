// Stands in for the app's cloud server: the HTTP API "POST /server.ashx?action=..." and the socket.io relay, data kept in memory.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Action {
        JsonObject run(Req r) throws Exception;
    }

    /** A logged-in device: its keycode names the company and the worker. */
    static final class Session {
        String keycode, email;
        Company c;
        long workerId;
    }

    /** One request: its action, its text parts (the last of a repeated name wins), file parts and session. */
    static final class Req {
        String action;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Session s;
        Company c;

        String get(String k) {
            return p.getOrDefault(k, "");
        }

        long num(String k, long def) {
            try {
                return (long) Double.parseDouble(get(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** Actions by name, and the lists DOWNLOAD / RES_DOWNLOAD give by their part "key". */
    final Map<String, Action> actions = new HashMap<>();
    final Map<String, Action> lists = new HashMap<>();
    /** Actions sent without a keycode. */
    final Set<String> open = new HashSet<>();
    final List<Company> companies = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** Files served by GET at their path, e.g. "/files/QRCODE/1/QRCOM1.png". */
    final Map<String, byte[]> files = new HashMap<>();

    private final int port;
    private HttpServer http;
    private ExecutorService pool;
    private SocketIOServer io;
    int socketPort;

    public StandInServer(int port) {
        this.port = port;
        Core.register(this);
        Menus.register(this);
        Stores.register(this);
        Orders.register(this);
        Wallets.register(this);
        Settings.register(this);
        Customers.register(this);
        Reports.register(this);
    }

    public StandInServer start() throws IOException {
        // Both the HTTP API and, below, the socket.io relay listen only on the loopback address,
        // so unlike a cloud server they can be reached only from the same machine.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool = Executors.newCachedThreadPool());
        http.start();
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            socketPort = ss.getLocalPort();
        }
        Configuration cf = new Configuration();
        cf.setHostname("127.0.0.1");
        cf.setPort(socketPort);
        cf.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(cf);
        relay();
        io.start();
        return this;
    }

    public void stop() {
        if (io != null) io.stop();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** What the app's MyLogin.server1 must be set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println(s.baseUrl());
    }

    // ---- replies (compact JSON, "status" first) ----

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        return o;
    }

    static JsonObject fail(String mess) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("mess", mess);
        return o;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        try {
            byte[] f;
            synchronized (this) {
                f = files.get(ex.getRequestURI().getPath());
            }
            if (f != null && ex.getRequestMethod().equals("GET")) {
                ex.sendResponseHeaders(200, f.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(f);
                }
                return;
            }
            if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/server.ashx")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            Req r = new Req();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            r.action = q.getOrDefault("action", "");
            multipart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"), r);
            JsonObject reply;
            synchronized (this) {
                reply = dispatch(r, q.get("keycode"));
            }
            out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            out = GSON.toJson(fail("server error: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    JsonObject dispatch(Req r, String keycode) throws Exception {
        Action a = actions.get(r.action);
        if (a == null) return fail("unknown action");
        if (!open.contains(r.action)) {
            r.s = keycode == null ? null : sessions.get(keycode);
            if (r.s == null) {
                JsonObject o = new JsonObject();
                o.addProperty("status", -100);
                return o;
            }
            r.c = r.s.c;
        }
        return a.run(r);
    }

    /** For tests and runs: an action done for the company of this e-mail (or none), without a new session. */
    public synchronized String call(String email, String action, Map<String, String> parts) throws Exception {
        Req r = new Req();
        r.action = action;
        r.p.putAll(parts);
        if (email != null) {
            Object[] w = Core.workers(this, email).get(0);
            r.s = new Session();
            r.s.c = r.c = (Company) w[0];
            r.s.email = email;
            r.s.workerId = ((JsonObject) w[1]).get("workerid").getAsLong();
        }
        Action a = actions.get(action);
        return GSON.toJson(a == null ? fail("unknown action") : a.run(r));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** Splits a multipart/form-data body into text parts (UTF-8) and file parts. */
    static void multipart(byte[] body, String type, Req r) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String seg : s.split(Pattern.quote("--" + boundary))) {
            int h = seg.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = seg.substring(0, h), val = seg.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            Matcher m = NAME.matcher(head);
            if (!m.find()) continue;
            byte[] v = val.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) r.files.put(m.group(1), v);
            else r.p.put(m.group(1), new String(v, StandardCharsets.UTF_8));
        }
    }

    // ---- sessions ----

    /** A new keycode for the worker; the same e-mail's older keycodes stop working. */
    Session login(Company c, JsonObject worker) {
        Session s = new Session();
        s.c = c;
        s.email = worker.get("email").getAsString();
        s.workerId = worker.get("workerid").getAsLong();
        s.keycode = UUID.randomUUID().toString().replace("-", "");
        sessions.values().removeIf(o -> o.email.equalsIgnoreCase(s.email));
        sessions.put(s.keycode, s);
        return s;
    }

    Company company(int id) {
        for (Company c : companies) if (c.id == id) return c;
        return null;
    }

    // ---- socket.io: one room per company ----

    private void relay() {
        io.addEventListener("login", String.class, (client, data, ack) -> {
            String[] f = data.split("\\|", -1);
            Session s;
            synchronized (this) {
                s = f.length > 2 ? sessions.get(f[2]) : null;
            }
            if (s == null || !f[0].equals(String.valueOf(s.c.id))) return;
            client.set("room", "c" + s.c.id);
            client.set("who", s.email + "|" + s.keycode);
            client.joinRoom("c" + s.c.id);
            client.sendEvent("logon", "ok");
            io.getRoomOperations("c" + s.c.id).sendEvent("joinroom", client, s.email + "|" + s.keycode);
        });
        for (String ev : new String[]{"command", "post", "get", "return"}) {
            io.addEventListener(ev, String.class, (client, data, ack) -> {
                String room = client.get("room");
                if (room == null) return;
                if (ev.equals("post")) {
                    String[] f = data.split("\\|", -1);
                    if (f.length > 1 && f[1].startsWith("/")) room = "c" + f[1].substring(1);
                }
                if (ev.equals("command")) io.getRoomOperations(room).sendEvent(ev, data);
                else io.getRoomOperations(room).sendEvent(ev, client, data);
            });
        }
        io.addDisconnectListener(client -> {
            String room = client.get("room");
            if (room != null) io.getRoomOperations(room).sendEvent("leaveroom", client, (String) client.get("who"));
        });
    }

    /** A message from the server itself to every device of the company. */
    void emit(Company c, String event, String data) {
        if (io != null) io.getRoomOperations("c" + c.id).sendEvent(event, data);
    }
}
