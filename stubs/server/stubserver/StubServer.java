/*
 * Runs one in-process HTTP server per JVM for tests. start() builds the state from strings.xml and
 * data.json, binds a free port behind a port-80 front, and keeps the running HttpServer, push
 * server and front in the system properties, so a copy loaded by another class loader is stopped
 * rather than clashing. Each request first goes to a handler registered for its host name.
 * Otherwise it is parsed into a Req, logged, and answered by the Api under the data lock; when the
 * Api returns null, the answer comes from uploaded bytes or from media generated by file
 * extension. send() applies a single "bytes=" range to ranged bodies, giving 206 or 416, and
 * leaves out the body for HEAD.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the app's servers (content, accounts, passport, comments, publishing, statistics,
 * files) on 127.0.0.1:80; stubs/hosts points the app's host names here. The API paths are the
 * strings.xml values the app itself uses; content comes from stubs/server/data.json, and what users
 * change is kept in memory until stop().
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String RUNNING = "stubserver.http";
    private static StubServer current;

    final Map<String, String> strings;
    final Data data;
    final Api api;
    /** Files received (uploads), by host + path. */
    final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private HttpServer http;
    private PushServer push;
    private RawQueryFront front;
    private ExecutorService pool;

    private StubServer() throws Exception {
        Path root = root();
        strings = readStrings(root.resolve("src/main/res/values/strings.xml"));
        URI s = URI.create(strings.get("s_base_url"));
        data = new Data(root.resolve("stubs/server/data.json"), s.getScheme() + "://" + s.getHost(), strings.get("comment_url"));
        api = new Api(this);
    }

    /** Starts the server once (later calls return the running one); its state starts from data.json. */
    public static synchronized StubServer start() {
        // Each Robolectric sandbox loads this class anew; the running HttpServer (a JDK object) is
        // kept in the system properties so that a server of another class loader is replaced, not collided with.
        Object running = System.getProperties().get(RUNNING);
        if (current != null && running == current.http) return current;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        stopPush(System.getProperties().remove(RUNNING + ".push"));
        stopPush(System.getProperties().remove(RUNNING + ".front"));
        current = null;
        try {
            StubServer s = new StubServer();
            // the address stubs/hosts gives the app's hosts (127.0.0.1)
            java.net.InetAddress address = java.net.InetAddress.getByName("fm.example");
            s.http = HttpServer.create(new InetSocketAddress(address, 0), 64);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::dispatch);
            s.http.start();
            s.front = new RawQueryFront(address, 80, s.http.getAddress());
            UploadServer up = new UploadServer();
            s.addHost("transmission.portal.example", up);
            s.addHost("transmission.upload.example", up);
            s.push = PushServer.start();
            System.getProperties().put(RUNNING, s.http);
            System.getProperties().put(RUNNING + ".push", s.push);
            System.getProperties().put(RUNNING + ".front", s.front);
            current = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (current == null) return;
        current.front.close();
        System.getProperties().remove(RUNNING + ".front", current.front);
        current.http.stop(0);
        System.getProperties().remove(RUNNING, current.http);
        stopPush(System.getProperties().remove(RUNNING + ".push"));
        current.pool.shutdownNow();
        current = null;
    }

    /** The push server (stop) or port-80 front (close) of another class loader is ended through reflection. */
    private static void stopPush(Object push) {
        try {
            if (push != null) {
                java.lang.reflect.Method m = push.getClass().getDeclaredMethod(
                        push.getClass().getSimpleName().equals("PushServer") ? "stop" : "close");
                m.setAccessible(true);
                m.invoke(push);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** The push server for com.tortemex.ipush, started with this one. */
    public PushServer push() {
        return push;
    }

    /** The block-upload server for com.tortemex.transmission. */
    public UploadServer upload() {
        return (UploadServer) hosts.get("transmission.portal.example");
    }

    /** The running server, or null. */
    public static synchronized StubServer get() {
        return current;
    }

    /** Hands every request for this host name to h (e.g. the transmission hosts' upload handler). */
    public void addHost(String host, HttpHandler h) {
        hosts.put(host.toLowerCase(), h);
    }

    java.util.Collection<HttpHandler> hostHandlers() {
        return hosts.values();
    }

    // ---- what a test may read or do ----

    /** Every request as "METHOD host/path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The raw query strings of the statistics GETs, oldest first. */
    public List<String> statistics() {
        return api.copy(api.stats);
    }

    /** The statData and report (jd) values the app sent, oldest first. */
    public List<String> statData() {
        return api.copy(api.saveData);
    }

    public List<String> reports() {
        return api.copy(api.reports);
    }

    /** Audio ids the user has as favourites now. */
    public List<Integer> favorites(String userId) {
        return api.active(data.favorites, userId, 1);
    }

    /** Live station ids the user has as favourites now. */
    public List<Integer> liveFavorites(String userId) {
        return api.active(data.favorites, userId, 2);
    }

    /** Program ids the user (or "device:" + device name) subscribes to now. */
    public List<Integer> subscriptions(String userId) {
        return api.active(data.subscriptions, userId, 1);
    }

    /** Subscribes a device name to a program, as versions before accounts did (read back by getSubListByDevicename). */
    public void subscribeDevice(String deviceName, int programId) {
        synchronized (data) {
            Data.marks(data.subscriptions, "device:" + deviceName).put("1:" + programId, new Data.Mark(1, programId, 1, Api.now()));
        }
    }

    /** User ids this user follows. */
    public List<String> follows(String userId) {
        synchronized (data) {
            List<String> l = new ArrayList<>();
            data.follows.stream().filter(f -> f.startsWith(userId + ">")).forEach(f -> l.add(f.substring(f.indexOf('>') + 1)));
            return l;
        }
    }

    /** The comment texts on a document URL (e.g. comment_url of an audio), newest first. */
    public List<String> comments(String docUrl) {
        synchronized (data) {
            List<String> l = new ArrayList<>();
            for (int i = data.comments.size() - 1; i >= 0; i--)
                if (data.comments.get(i).docUrl.equals(docUrl)) l.add(data.comments.get(i).comment_contents);
            return l;
        }
    }

    /** The code shown in the last captcha image the passport sent. */
    public String captcha() {
        return api.lastCaptcha;
    }

    /** Push device tokens reported, by user id. */
    public Map<String, String> deviceTokens() {
        synchronized (data) {
            return new LinkedHashMap<>(api.deviceTokens);
        }
    }

    /** Lets every token issued so far expire, so the next signed call gets 1005. */
    public void expireTokens() {
        synchronized (data) {
            api.tokens.replaceAll((k, v) -> 0L);
        }
    }

    /** Adds an audio to a program now (a new episode for update checks); returns its id. */
    public int addAudio(int programId, String title, int seconds) {
        synchronized (data) {
            return api.newAudio(programId, title, seconds, null, null, 0).id;
        }
    }

    /** Called by the upload server when the file of a publishing request (rid from ugc_getid) is complete. */
    public void ugcUploaded(String rid, byte[] content) {
        synchronized (data) {
            api.ugcDone(rid, content);
        }
    }

    // ---- HTTP plumbing ----

    private void dispatch(HttpExchange ex) throws IOException {
        String host = hostOf(ex);
        HttpHandler h = hosts.get(host);
        if (h != null) {
            h.handle(ex);
            return;
        }
        Req r = null;
        try {
            r = new Req(ex, host);
            requests.add(r.method + " " + host + r.path + (r.query == null ? "" : "?" + r.query));
            Res res;
            synchronized (data) {
                res = api.handle(r);
            }
            send(ex, r, res != null ? res : files(r));
        } catch (IOException gone) {
            // the client hung up or the server is stopping
        } catch (RuntimeException t) {
            t.printStackTrace();
            Res e = Res.text("server error: " + t);
            e.status = 500;
            send(ex, r, e);
        } finally {
            ex.close();
        }
    }

    private static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static void send(HttpExchange ex, Req r, Res res) throws IOException {
        byte[] b = res.body;
        int status = res.status;
        Headers h = ex.getResponseHeaders();
        res.headers.forEach(h::add);
        h.set("Content-Type", res.type);
        String range = r == null ? null : ex.getRequestHeaders().getFirst("Range");
        if (res.ranged) {
            h.set("Accept-Ranges", "bytes");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && status == 200 && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                long len = b.length, from, to;
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, len - Long.parseLong(m.group(2)));
                    to = len - 1;
                } else {
                    from = Long.parseLong(m.group(1));
                    to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
                }
                if (from >= len || from > to) {
                    h.set("Content-Range", "bytes */" + len);
                    status = 416;
                    b = new byte[0];
                } else {
                    h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                    status = 206;
                    byte[] part = new byte[(int) (to - from + 1)];
                    System.arraycopy(b, (int) from, part, 0, part.length);
                    b = part;
                }
            }
        }
        if (r != null && "HEAD".equals(r.method)) {
            h.set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static final Pattern DIMS = Pattern.compile("_(\\d+)x(\\d+)\\.\\w+$");
    private static final Pattern AUDIO = Pattern.compile(".*/audio/(\\d+)(_high)?\\.mp3$");

    /** Files: what was uploaded, else small generated images, audio, pages and packages by extension. */
    private Res files(Req r) {
        String path = r.path.toLowerCase();
        byte[] up = stored.get(r.host + r.path);
        if (up != null)
            return Res.bytes(path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".png") ? "image/png" : "image/jpeg", up);
        int seed = (r.host + r.path).hashCode();
        if (path.matches(".*\\.(png|jpe?g|gif|webp|bmp)$")) {
            Matcher m = DIMS.matcher(path);
            int w = 256, h = 256;
            if (m.find()) {
                w = Integer.parseInt(m.group(1));
                h = Integer.parseInt(m.group(2));
            }
            return Res.bytes("image/png", Media.png(Math.max(8, Math.min(320, w / 4)), Math.max(8, Math.min(320, h / 4)), seed));
        }
        if (path.endsWith(".mp3")) {
            Matcher m = AUDIO.matcher(path);
            int seconds = 30;
            synchronized (data) {
                if (m.matches() && data.audios.containsKey(Integer.parseInt(m.group(1))))
                    seconds = data.audios.get(Integer.parseInt(m.group(1))).duration;
                else if (path.contains("/live/")) seconds = 120;
            }
            return Res.bytes("audio/mpeg", Media.mp3(seconds, m.matches() && m.group(2) != null));
        }
        if (path.endsWith(".wav")) return Res.bytes("audio/wav", Media.wav(5));
        if (path.endsWith(".apk") || path.endsWith(".zip")) return Res.bytes("application/vnd.android.package-archive", Media.zip());
        if (path.endsWith(".mp4")) return Res.bytes("video/mp4", Media.mp4());
        if (path.endsWith(".html") || path.endsWith(".php") || path.endsWith("/")) {
            Res p = Res.text("<html><head><meta charset=\"utf-8\"><title>" + r.host + "</title></head><body><h1>"
                    + r.host + r.path + "</h1><p>" + (r.query == null ? "" : r.query) + "</p></body></html>");
            p.type = "text/html;charset=UTF-8";
            return p;
        }
        Res nf = Res.text("not found: " + r.host + r.path);
        nf.status = 404;
        return nf;
    }

    // ---- setting ----

    private static Path root() {
        String r = System.getProperty("stubserver.root");
        Path p = Paths.get(r != null ? r : "").toAbsolutePath();
        for (Path q = p; q != null; q = q.getParent())
            if (Files.exists(q.resolve("stubs/server/data.json"))) return q;
        throw new IllegalStateException("stubs/server/data.json not found above " + p);
    }

    private static Map<String, String> readStrings(Path xml) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getElementsByTagName("string");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            m.put(e.getAttribute("name"), e.getTextContent().trim().replace("\\'", "'").replace("\\\"", "\""));
        }
        return m;
    }

    /** One request: its parameters from the query and a form or multipart body, in the order sent. */
    static final class Req {
        final String method, host, path, query;
        final List<String[]> pairs = new ArrayList<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        byte[] file;

        Req(HttpExchange ex, String host) throws IOException {
            method = ex.getRequestMethod();
            this.host = host;
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            form(query);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) multipart(body, ct.replaceFirst(".*boundary=", ""));
            else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8));
            String c = ex.getRequestHeaders().getFirst("Cookie");
            if (c != null)
                for (String kv : c.split(";\\s*"))
                    if (kv.contains("=")) cookies.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                // A pair without "=" is a null value, which the app's signature spells "null".
                pairs.add(new String[]{dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? null : dec(kv.substring(i + 1))});
            }
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private void multipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + boundary;
            int at = all.indexOf(sep);
            while (at >= 0) {
                int start = at + sep.length();
                int next = all.indexOf("\r\n" + sep, start);
                if (next < 0 || all.startsWith("--", start)) break;
                int head = all.indexOf("\r\n\r\n", start);
                String headers = all.substring(start, head);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                String name = n.find() ? n.group(1) : "";
                byte[] content = java.util.Arrays.copyOfRange(body, head + 4, next);
                if (headers.contains("filename=")) file = content;
                else pairs.add(new String[]{name, new String(content, StandardCharsets.UTF_8)});
                at = next + 2;
            }
        }

        /** The parameter's last value, "" when absent. */
        String p(String name) {
            String v = null;
            for (String[] kv : pairs) if (kv[0].equals(name)) v = kv[1];
            return v == null ? "" : v;
        }

        int num(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static final class Res {
        int status = 200;
        String type;
        byte[] body;
        boolean ranged;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Res json(JsonElement e) {
            Res r = text(GSON.toJson(e));
            r.type = "application/json;charset=UTF-8";
            return r;
        }

        static Res text(String s) {
            Res r = new Res();
            r.type = "text/plain;charset=UTF-8";
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res bytes(String type, byte[] b) {
            Res r = new Res();
            r.type = type;
            r.body = b;
            r.ranged = true;
            return r;
        }
    }
}
