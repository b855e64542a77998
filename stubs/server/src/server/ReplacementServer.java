// Stand-in for the app's server: a small in-memory HTTP server (JDK com.sun.net.httpserver + Jackson)
// that the app reaches as an HTTP proxy. It routes api.example / api.service.example /
// chat.server.example requests by path, cdn.example / files.example / upload.cdn.example / app.example
// by host, and answers with the app's envelope {"status":1,...} or {"status":0,"error_code":N,"error":".."}.
package server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.PushAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    /** A handler answers with the payload keys of a success envelope, or throws ApiError. */
    interface Route {
        Map<String, Object> handle(Req r);
    }

    /** An app-level error: answered with HTTP 200 and {"status":0,"error_code":code,"error":text}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code) {
            this(code, ERRORS.getOrDefault(code, "发生了未知错误"));
        }

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** Error texts of the app (user/api/ErrorMessages.java). */
    static final Map<Integer, String> ERRORS = new HashMap<>();

    static {
        Object[] t = {10000, "缺少参数:APPKEY", 10001, "没有操作权限", 10100, "手机号码已注册", 10101, "用户不存在",
                10102, "验证码错误", 10103, "用户未完成注册", 10104, "密码错误", 10105, "登陆校验失败", 10106, "登陆已过期",
                10107, "微信号已注册", 10108, "未绑定手机", 10109, "未绑定微信", 10201, "圈子名重复", 10202, "圈子不存在",
                10203, "已经是圈子成员", 10204, "不是圈子成员", 10301, "帖子不存在", 10302, "帖子不能自己点赞",
                10303, "你已经点过赞", 10304, "评论不存在", 10401, "资讯不存在", 10402, "回复不能自己点赞", 10403, "你已经点过赞",
                10404, "评论不存在", 10601, "超出今天打招呼人数限制", 10602, "今天已经打过招呼了", 10603, "对方已经屏蔽你的消息",
                10604, "你已拉黑对方", 10605, "对话不存在", 10606, "消息不存在", 10607, "你们不是好友", 10701, "你已加入项目",
                10702, "项目不存在", 10703, "项目已结项", 10801, "已有人提供解决方案, 不能删除", 10802, "解决方案不存在",
                10803, "需求不存在"};
        for (int i = 0; i < t.length; i += 2) {
            ERRORS.put((Integer) t[i], (String) t[i + 1]);
        }
    }

    /** One request: its parameters (query, url-encoded or multipart text parts) and file parts. */
    static final class Req {
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Model.Upload> files = new LinkedHashMap<>();
        long uid; // set by the token check of routes that need it

        Req(String path) {
            this.path = path;
        }

        void add(String name, String value) {
            // "addimg[]", "addimg[0]" and "addimg" are the same list; stray blanks are dropped.
            name = name.trim().replaceAll("\\[\\d*\\]$", "");
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        String str(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String str(String name, String def) {
            String v = str(name);
            return v == null ? def : v;
        }

        boolean has(String name) {
            return str(name) != null;
        }

        long lng(String name, long def) {
            String v = str(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(9999, "参数错误:" + name);
            }
        }

        /** A required text parameter. */
        String need(String name) {
            String v = str(name);
            if (v == null || v.trim().isEmpty()) {
                throw new ApiError(9999, "缺少参数:" + name);
            }
            return v;
        }

        long needLong(String name) {
            need(name);
            return lng(name, 0);
        }

        List<String> list(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.emptyList() : v;
        }

        int count() {
            long c = lng("count", 20);
            return (int) Math.max(1, Math.min(c, 200));
        }

        int page() {
            return (int) Math.max(1, lng("page", 1));
        }
    }

    final Model m = new Model();
    final ObjectMapper json = new ObjectMapper();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Boolean> routeNeedsToken = new HashMap<>();
    private final List<Map<String, Object>> pushes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);

    private ReplacementServer(int port) throws IOException {
        loadData();
        new UserRoutes(this);
        new QuestionRoutes(this);
        new CommunityRoutes(this);
        new ChatRoutes(this);
        route("/cdn/qiniu/up", false, r -> {
            String token = "up-" + UUID.randomUUID().toString().replace("-", "");
            m.upTokens.put(token, Model.now() + 3600);
            return Model.obj("token", token);
        });
        route("/cdn/qiniu/down", false, r -> Model.obj("url", "http://cdn.example/" + r.need("key")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server on 127.0.0.1 at the given port (0 = a free port). */
    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the replacement server: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code issued for this phone (null if none). */
    public String smsCode(String phone) {
        synchronized (m) {
            return m.smsLog.get(phone);
        }
    }

    /** Makes this JVM's HTTP clients reach every host through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.clearProperty("http.nonProxyHosts");
    }

    /** The pushes sent to this user: to_uid, push_type, id, sender_uid, title, text. */
    public List<Map<String, Object>> pushesFor(long uid) {
        synchronized (m) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : pushes) {
                if (((Long) p.get("to_uid")) == uid) {
                    out.add(new LinkedHashMap<>(p));
                }
            }
            return out;
        }
    }

    /** The reports received (/service/report): uid, report_type, report_id, reason_type, reason, t. */
    public List<Map<String, Object>> reports() {
        synchronized (m) {
            return new ArrayList<>(m.reports);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        ReplacementServer s = start(port);
        System.out.println("replacement server listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routes, pushes

    void route(String path, boolean needsToken, Route r) {
        routes.put(path, r);
        routeNeedsToken.put(path, needsToken);
    }

    void push(long toUid, String type, long id, long senderUid, String title, String text) {
        Map<String, Object> p = Model.obj("to_uid", toUid, "push_type", type, "id", id, "sender_uid", senderUid,
                "title", title, "text", text);
        pushes.add(p);
        System.out.println("[server] push " + p);
        // the push host hands it to the app in this process when the user's alias (of the app's type) is held here
        try {
            String custom = json.writeValueAsString(Model.obj("push_type", type, "id", id, "sender_uid", senderUid));
            Map<String, Object> body = Model.obj("title", title, "text", text, "custom", custom);
            PushAgent.deliver(String.valueOf(toUid), "cyd_android", json.writeValueAsString(
                    Model.obj("msg_id", "m" + pushes.size(), "display_type", "notification", "body", body)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds topics by name (created on the fly) and tells their followers. */
    void addTopics(List<String> target, List<String> names, long author, String pushType, long itemId, String text) {
        for (String name : names) {
            name = name.trim();
            if (name.isEmpty() || target.contains(name)) {
                continue;
            }
            target.add(name);
            Model.Topic t = m.topicNamed(name);
            for (long follower : t.followers.keySet()) {
                if (follower != author) {
                    push(follower, pushType, itemId, author, "话题 " + t.name, text);
                }
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            if (host.equals("cdn.example") || host.equals("files.example")) {
                serveFile(ex, URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8));
            } else if (host.equals("upload.cdn.example")) {
                serveUpload(ex, path, uri.getRawQuery(), body);
            } else if (host.equals("app.example")) {
                serveLevelPage(ex, path);
            } else {
                serveApi(ex, path, uri.getRawQuery(), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, String path, String query, byte[] body) throws IOException {
        Route route = routes.get(path);
        if (route == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Req r = parse(path, ex.getRequestHeaders().getFirst("Content-Type"), query, body);
        Map<String, Object> out;
        synchronized (m) {
            try {
                if (routeNeedsToken.get(path)) {
                    checkToken(r);
                }
                long level = m.level(r.uid);
                Map<String, Object> payload = route.handle(r);
                if (m.level(r.uid) > level) {
                    push(r.uid, "user_level_up", m.level(r.uid), 0, "等级提升", "你升到了LV" + m.level(r.uid));
                }
                out = new LinkedHashMap<>();
                out.put("status", 1);
                if (payload != null) {
                    out.putAll(payload);
                }
            } catch (ApiError e) {
                out = Model.obj("status", 0, "error_code", e.code, "error", e.getMessage());
            }
        }
        System.out.println("[server] " + ex.getRequestMethod() + " " + path + " " + r.params.keySet() + " -> "
                + ("status " + out.get("status")) + (out.containsKey("error_code") ? " " + out.get("error_code") : ""));
        send(ex, 200, "application/json; charset=utf-8", json.writeValueAsBytes(out));
    }

    /** access_token must belong to uid (10105) and be unexpired (10106); appkey must be sent (10000). */
    private void checkToken(Req r) {
        if (!r.has("appkey")) {
            throw new ApiError(10000);
        }
        long uid = r.lng("uid", 0);
        Model.Token t = m.tokens.get(r.str("access_token", ""));
        if (uid == 0 || t == null || t.uid != uid || !m.users.containsKey(uid)) {
            throw new ApiError(10105);
        }
        if (t.tExpire <= Model.now()) {
            throw new ApiError(10106);
        }
        r.uid = uid;
    }

    /** Qiniu-style form upload: fields token, key, file; answers {"hash","key"} without an envelope. */
    private void serveUpload(HttpExchange ex, String path, String query, byte[] body) throws IOException {
        Req r = parse(path, ex.getRequestHeaders().getFirst("Content-Type"), query, body);
        String token = r.str("token");
        String key = r.str("key");
        Model.Upload file = r.files.get("file");
        synchronized (m) {
            // Any token this process handed out at /cdn/qiniu/up that is under an hour old is
            // accepted here. Real Qiniu upload tokens are signed upload policies that the service
            // verifies. This stub checks no signature, scope or policy.
            Long expire = token == null ? null : m.upTokens.get(token);
            if (expire == null || expire <= Model.now()) {
                send(ex, 401, "application/json; charset=utf-8",
                        json.writeValueAsBytes(Model.obj("error", "unauthorized: bad or expired token")));
                return;
            }
            if (key == null || key.isEmpty() || file == null) {
                send(ex, 400, "application/json; charset=utf-8",
                        json.writeValueAsBytes(Model.obj("error", "missing key or file")));
                return;
            }
            m.uploads.put(key, file);
        }
        System.out.println("[server] upload " + key + " (" + file.bytes.length + " bytes)");
        // The hash is the plain hex SHA-1 of the bytes. Qiniu's upload reply gives its own
        // etag-style hash instead: URL-safe Base64 built from SHA-1 digests. So the two values
        // differ for the same file.
        send(ex, 200, "application/json; charset=utf-8",
                json.writeValueAsBytes(Model.obj("hash", sha1Hex(file.bytes), "key", key)));
    }

    private void serveFile(HttpExchange ex, String key) throws IOException {
        Model.Upload f;
        synchronized (m) {
            f = m.uploads.get(key);
        }
        if (f == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("no such file: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = f.contentType;
        if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
            type = guessType(key);
        }
        send(ex, 200, type, f.bytes);
    }

    /** The user level page the app shows in a WebView (http://app.example/user/level/<uid>). */
    private void serveLevelPage(HttpExchange ex, String path) throws IOException {
        String html;
        synchronized (m) {
            Model.User u = null;
            if (path.startsWith("/user/level/")) {
                try {
                    u = m.users.get(Long.parseLong(path.substring("/user/level/".length())));
                } catch (NumberFormatException ignored) {
                    // falls through to 404
                }
            }
            if (u == null) {
                send(ex, 404, "text/plain; charset=utf-8", "no such page".getBytes(StandardCharsets.UTF_8));
                return;
            }
            html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>用户等级</title></head><body><h3>"
                    + esc(u.name) + "</h3><p>等级：LV" + m.level(u.uid) + "</p><p>积分：" + m.point(u.uid) + "</p></body></html>";
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    // ---------------------------------------------------------------- parameters

    private static Req parse(String path, String contentType, String query, byte[] body) {
        Req r = new Req(path);
        addUrlEncoded(r, query);
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.startsWith("multipart/form-data")) {
            parseMultipart(r, contentType, body);
        } else if (body.length > 0 && (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded"))) {
            addUrlEncoded(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void addUrlEncoded(Req r, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Req r, String contentType, byte[] body) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipCrlf(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                String type = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                if (name != null) {
                    boolean isFile = filename != null || (type != null && !type.toLowerCase().startsWith("text/"));
                    if (isFile) {
                        r.files.put(name.trim().replaceAll("\\[\\d*\\]$", ""), new Model.Upload(data, type, filename == null ? name : filename));
                    } else {
                        r.add(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String piece : line.substring(20).split(";")) {
                piece = piece.trim();
                if (piece.startsWith(param + "=")) {
                    String v = piece.substring(param.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v;
                }
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
            return i + 2;
        }
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers, data file

    static String sha1Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String guessType(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (k.endsWith(".png")) {
            return "image/png";
        } else if (k.endsWith(".gif")) {
            return "image/gif";
        } else if (k.endsWith(".webp")) {
            return "image/webp";
        } else if (k.endsWith(".mp4")) {
            return "video/mp4";
        } else if (k.endsWith(".amr")) {
            return "audio/amr";
        } else if (k.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (k.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (k.endsWith(".pdf")) {
            return "application/pdf";
        } else if (k.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads ads, ad articles, topics, the version on offer and the ad images from the one data file. */
    private void loadData() throws IOException {
        File f = new File(System.getProperty("server.data", "stubs/server/data.json"));
        if (!f.isFile()) {
            System.out.println("[server] no data file at " + f.getAbsolutePath() + ": no ads, no version on offer");
            return;
        }
        JsonNode root = json.readTree(f);
        TypeReference<LinkedHashMap<String, Object>> asMap = new TypeReference<LinkedHashMap<String, Object>>() { };
        for (JsonNode a : root.path("ads")) {
            m.ads.add(json.convertValue(a, asMap));
        }
        for (JsonNode a : root.path("ad_articles")) {
            Map<String, Object> article = json.convertValue(a, asMap);
            m.adArticles.put(((Number) article.get("id")).longValue(), article);
        }
        for (JsonNode t : root.path("topics")) {
            m.topicNamed(t.asText());
        }
        if (root.has("version")) {
            m.version = json.convertValue(root.get("version"), asMap);
        }
        root.path("files").fields().forEachRemaining(e -> m.uploads.put(e.getKey(),
                new Model.Upload(Base64.getDecoder().decode(e.getValue().asText()), null, e.getKey())));
    }
}
