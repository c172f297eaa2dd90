// Stands in for the app's API server (for tests and the start command), on 127.0.0.1.
// Users, mailed codes, tokens, profile, schedule versions and courses, sync records, a release
// with a real file and its MD5, the activity reports and the count; all state lives in memory.
package com.lantatec.yzune.xingcheng.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStandIn {
    private static ApiStandIn shared;
    /** Integral JSON numbers are read as Long, so stored courses go back out as written. */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final java.lang.reflect.Type ITEMS = new TypeToken<List<Map<String, Object>>>() {}.getType();

    private static final class User {
        int id; String email, password, username, realName, avatar = "", createdAt;
        int version;
        List<Map<String, Object>> courses = new ArrayList<>();
        final List<Map<String, Object>> logs = new ArrayList<>();
    }
    private static final class Reply {
        final int status; final byte[] body; final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();          // token -> email
    private final Map<String, String[]> pending = new HashMap<>();       // email -> {code, password, username}
    private final Map<String, String> resetCodes = new HashMap<>();      // email -> code
    private final List<String[]> mails = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();       // path -> HTTP status
    private int nextId = 1, count, nextLogId = 1;
    private Map<String, Object> release;
    private byte[] releaseBytes;

    private ApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ApiStandIn start(int port) {
        try {
            ApiStandIn s = new ApiStandIn(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public static synchronized ApiStandIn shared() {
        if (shared == null) {
            shared = start(0);
            System.setProperty("xingcheng.api.url", shared.baseUrl());
        }
        return shared;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }
    public void stop() { server.stop(0); executor.shutdownNow(); }

    // ---- test-facing state ----
    public synchronized void addUser(String email, String password, String username, String realName) {
        User u = new User();
        u.id = nextId++; u.email = email; u.password = password; u.username = username;
        u.realName = realName; u.createdAt = now();
        users.put(email, u);
    }
    public synchronized String issueToken(String email) {
        if (!users.containsKey(email)) throw new IllegalArgumentException("no user " + email);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return token;
    }
    public synchronized void revokeAll() { tokens.clear(); }
    public synchronized List<String[]> mailbox() { return new ArrayList<>(mails); }
    public synchronized String lastCode(String email) {
        for (int i = mails.size() - 1; i >= 0; i--) if (mails.get(i)[0].equals(email)) return mails.get(i)[1];
        return null;
    }
    public synchronized List<Map<String, Object>> courses(String email) { return new ArrayList<>(user(email).courses); }
    public synchronized void setCourses(String email, List<Map<String, Object>> items, int version) {
        User u = user(email);
        u.courses = GSON.fromJson(GSON.toJson(items), ITEMS);
        u.version = version;
    }
    public synchronized int version(String email) { return user(email).version; }
    public synchronized List<String> reports() { return new ArrayList<>(reports); }
    public synchronized int count() { return count; }
    public synchronized void failNext(String path, int httpStatus) { failures.put(norm(path), httpStatus); }

    public synchronized void setRelease(int versionCode, String versionName, String title, String content,
                                        boolean force, int minSupportVersion, byte[] apkBytes) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("versionCode", versionCode); r.put("versionName", versionName); r.put("title", title);
        r.put("content", content); r.put("force", force); r.put("minSupportVersion", minSupportVersion);
        r.put("file", "release-" + versionCode + ".apk"); r.put("publishTime", now());
        r.put("md5", md5(apkBytes));
        release = r;
        releaseBytes = apkBytes.clone();
    }

    private User user(String email) {
        User u = users.get(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        return u;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders().getFirst("Authorization"), body);
        } catch (RuntimeException e) {
            reply = json(500, err(500, "服务器错误: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    private synchronized Reply route(String method, String rawPath, Map<String, String> q, String auth, String body) {
        String path = norm(rawPath);
        Integer fail = failures.remove(path);
        if (fail != null) return json(fail, err(500, "服务器错误"));
        if (rawPath.startsWith("/files/") && method.equals("GET")) {
            if (release == null || !rawPath.equals("/files/" + release.get("file"))) return json(404, err(404, "文件不存在"));
            return new Reply(200, releaseBytes, "application/vnd.android.package-archive");
        }
        if (!rawPath.startsWith("/api/")) return json(404, err(404, "接口不存在"));
        JsonObject in = parse(body);
        String key = method + " " + path;
        switch (key) {
            case "POST fluentos/users/login": return login(in);
            case "POST fluentos/users/register-send-code": return registerSendCode(in);
            case "POST fluentos/users/register-verify": return registerVerify(in);
            case "POST v1/auth/send-reset-code": return sendResetCode(in);
            case "POST v1/auth/reset-password": return resetPassword(in);
            case "POST v1/auth/logout": {
                tokens.remove(str(in, "token"));
                String t = bearer(auth);
                if (t != null) tokens.remove(t);
                return ok(null);
            }
            case "GET app/update/check": return updateCheck(q);
            case "POST v1/activity/report": reports.add(body); return ok(null);
            case "GET count": count++; return ok(map("count", count));
            default: break;
        }
        User u;
        switch (key) {
            case "GET v1/user/profile": case "GET v1/schedule/version": case "POST v1/schedule/upload":
            case "GET v1/schedule/pull": case "GET v1/sync/log/my":
                String token = bearer(auth);
                String email = token == null ? null : tokens.get(token);
                if (email == null || (u = users.get(email)) == null) return json(401, err(401, "未登录或登录已过期"));
                break;
            default: return json(404, err(404, "接口不存在: " + method + " " + rawPath));
        }
        switch (key) {
            case "GET v1/user/profile":
                return ok(map("id", u.id, "username", u.username, "realName", u.realName, "email", u.email,
                        "avatar", u.avatar, "createdAt", u.createdAt));
            case "GET v1/schedule/version": return ok(map("version", u.version));
            case "POST v1/schedule/upload": {
                if (in == null) return json(200, err(400, "请求格式错误"));
                JsonElement c = in.get("courses");
                List<Map<String, Object>> items = c == null || c.isJsonNull() ? new ArrayList<>() : GSON.fromJson(c, ITEMS);
                int before = u.version;
                u.courses = items;
                u.version = before + 1;
                log(u, "upload", before, u.version);
                return ok(map("version", u.version));
            }
            case "GET v1/schedule/pull":
                log(u, "download", u.version, u.version);
                return ok(map("version", u.version, "courses", u.courses));
            default: { // GET v1/sync/log/my
                int page = Math.max(1, num(q.get("page"), 1)), size = Math.max(1, num(q.get("pageSize"), 20));
                List<Map<String, Object>> newest = new ArrayList<>(u.logs);
                Collections.reverse(newest);
                int from = Math.min(newest.size(), (page - 1) * size), to = Math.min(newest.size(), from + size);
                return ok(map("list", newest.subList(from, to), "total", newest.size(), "page", page, "pageSize", size));
            }
        }
    }

    private Reply login(JsonObject in) {
        User u = users.get(str(in, "email"));
        if (u == null || !u.password.equals(str(in, "password"))) return json(200, err(1001, "邮箱或密码错误"));
        return ok(session(u));
    }

    private Reply registerSendCode(JsonObject in) {
        String email = str(in, "email"), password = str(in, "password"), username = str(in, "username");
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            return json(200, err(1002, "邮箱和密码不能为空"));
        if (users.containsKey(email)) return json(200, err(1003, "该邮箱已注册"));
        String code = mail(email);
        pending.put(email, new String[] {code, password, username == null || username.isEmpty() ? email.split("@")[0] : username});
        return ok(map("message", "验证码已发送至 " + email));
    }

    private Reply registerVerify(JsonObject in) {
        String email = str(in, "email");
        String[] p = email == null ? null : pending.get(email);
        if (p == null) return json(200, err(1004, "请先获取验证码"));
        if (!p[0].equals(str(in, "code"))) return json(200, err(1005, "验证码错误"));
        if (users.containsKey(email)) return json(200, err(1003, "该邮箱已注册"));
        pending.remove(email);
        addUser(email, p[1], p[2], p[2]);
        return ok(session(users.get(email)));
    }

    private Reply sendResetCode(JsonObject in) {
        String email = str(in, "email");
        if (email == null || !users.containsKey(email)) return json(200, err(1006, "该邮箱未注册"));
        resetCodes.put(email, mail(email));
        return ok(map("message", "验证码已发送至 " + email));
    }

    private Reply resetPassword(JsonObject in) {
        String email = str(in, "email"), code = str(in, "code"), pw = str(in, "newPassword");
        String want = email == null ? null : resetCodes.get(email);
        if (want == null || !want.equals(code)) return json(200, err(1005, "验证码错误"));
        if (pw == null || pw.isEmpty()) return json(200, err(1002, "新密码不能为空"));
        resetCodes.remove(email);
        users.get(email).password = pw;
        return ok(null);
    }

    private Reply updateCheck(Map<String, String> q) {
        int current = num(q.get("version_code"), 0);
        Map<String, Object> r = release;
        if (r == null || (Integer) r.get("versionCode") <= current) return ok(map("hasUpdate", false));
        return ok(map("hasUpdate", true, "forceUpdate", r.get("force"), "strategyType", "full", "isSilent", false,
                "grayScale", false, "latestVersionCode", r.get("versionCode"), "latestVersionName", r.get("versionName"),
                "downloadUrl", "http://127.0.0.1:" + port() + "/files/" + r.get("file"),
                "fileSize", releaseBytes.length, "md5", r.get("md5"), "minSupportVersion", r.get("minSupportVersion"),
                "releaseNotes", map("title", r.get("title"), "content", r.get("content")),
                "publishTime", r.get("publishTime")));
    }

    // ---- helpers ----
    private Map<String, Object> session(User u) {
        return map("accessToken", issueToken(u.email), "username", u.username, "realName", u.realName,
                "email", u.email, "avatar", u.avatar);
    }

    private void log(User u, String type, int before, int after) {
        u.logs.add(map("id", nextLogId++, "syncType", type, "versionBefore", before, "versionAfter", after,
                "status", "success", "syncTime", now()));
    }

    private String mail(String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        mails.add(new String[] {to, code});
        System.out.println("[mail] to " + to + ": code " + code);
        return code;
    }

    private static String norm(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return p.startsWith("api/") ? p.substring(4) : p;
    }

    private static String bearer(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String t = auth.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int num(String s, int fallback) {
        try { return s == null ? fallback : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> err(int code, String message) { return map("code", code, "message", message); }
    private static Reply ok(Object data) {
        Map<String, Object> m = map("code", 0, "message", "ok");
        if (data != null) m.put("data", data);
        return json(200, m);
    }
    private static Reply json(int status, Object body) {
        return new Reply(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
