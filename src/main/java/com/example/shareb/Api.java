/*
 * Wraps HTTP calls to the backend: get, postJson and postForm build a URL or body and hand it to
 * request, which runs on a cached thread pool, stores any Set-Cookie as the session, parses the
 * reply as JSON and posts the outcome to the main looper. image follows the same path for picture
 * bytes. The session cookie is static state shared by every call; init restores it from
 * SharedPreferences and clearSession removes it, so init should run before the first call for a
 * saved session to be sent. Every path is appended to baseUrl, so baseUrl ends with '/' and paths
 * start without one.
 */
package com.example.shareb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 与后端 PHP 接口通信：请求在后台线程执行，回调回到主线程；会话 Cookie 持久保存。
 */
public final class Api {

    /** 回调：成功得到数据，或失败得到一条可直接展示的提示。 */
    public interface Cb<T> {
        /**
         * Called on the main thread for every answer from request or image; only postForm's
         * file-read failure reaches fail directly on the caller's thread.
         */
        void ok(T data);
        void fail(String msg);
    }

    /** 服务器地址（设置项）；接口路径与付款码图片路径都相对于它。 */
    public static String baseUrl = "http://127.0.0.1:8080/";

    /**
     * Unbounded pool: each call gets a worker at once, so answers can arrive in any order, not in
     * the order the calls were made.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Null until init runs; while null, a new session is kept in memory only and not written to
     * disk.
     */
    private static SharedPreferences prefs;
    /**
     * Volatile because worker threads write it in saveCookie while callers read it when starting
     * the next request.
     */
    private static volatile String cookie;
    private static Runnable unauthListener;

    private Api() {}

    /**
     * Uses the application context so the static prefs field holds no Activity, and reads the
     * stored cookie so a restarted app keeps its session.
     */
    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("api", Context.MODE_PRIVATE);
        cookie = prefs.getString("cookie", null);
    }

    /** 服务器返回 401（会话失效）时在主线程运行。 */
    public static void setUnauthListener(@Nullable Runnable r) { unauthListener = r; }

    /**
     * Forgets the session in memory and on disk; requests already started keep the value they
     * captured.
     */
    public static void clearSession() {
        cookie = null;
        if (prefs != null) prefs.edit().remove("cookie").apply();
    }

    /**
     * Appends params in the map's iteration order, e.g. path "api/settle.php" with
     * {action=history} becomes "api/settle.php?action=history". An empty map leaves the path
     * unchanged, and since the first pair always starts with '?', the path itself must not already
     * hold a query.
     */
    public static void get(String path, Map<String, String> params, @Nullable Cb<JSONObject> cb) {
        StringBuilder url = new StringBuilder(path);
        char sep = '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            sep = '&';
        }
        request(url.toString(), null, null, cb);
    }

    /**
     * Sends the JSON text as a UTF-8 POST body; body must not be null.
     */
    public static void postJson(String path, JSONObject body, @Nullable Cb<JSONObject> cb) {
        request(path, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), cb);
    }

    /** multipart 表单；file 不为 null 时以 fileField 为字段名附上文件。 */
    public static void postForm(String path, Map<String, String> fields, @Nullable File file,
                                @Nullable String fileField, @Nullable Cb<JSONObject> cb) {
        // The boundary changes per call through nanoTime; each text field becomes one part, the
        // file one more part, and the closing boundary ends the body.
        String boundary = "----ShareB" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (file != null && fileField != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // The whole file is read into memory before anything is sent; a read error jumps
                // to the catch below.
                out.write(Files.readAllBytes(file.toPath()));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // No request has been queued yet, so this failure reaches cb on the caller's thread
            // rather than through the main looper.
            if (cb != null) cb.fail("读取图片失败");
            return;
        }
        request(path, "multipart/form-data; boundary=" + boundary, out.toByteArray(), cb);
    }

    /** 读取服务器上的图片（如付款码 uploads/7.png）。 */
    static void image(String path, Cb<Bitmap> cb) {
        // Captures the session now, like request, then loads on a worker; unlike request it
        // neither saves cookies nor runs the 401 listener.
        String session = cookie;
        IO.execute(() -> {
            Bitmap bmp = null;
            try {
                HttpURLConnection c = open(path, session);
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // decodeStream yields null for bytes it cannot decode, and that, like a
                    // non-200 status or any exception, ends in fail.
                    try (InputStream in = c.getInputStream()) { bmp = BitmapFactory.decodeStream(in); }
                }
            } catch (Exception ignored) { }
            Bitmap result = bmp;
            MAIN.post(() -> { if (result != null) cb.ok(result); else cb.fail("图片加载失败"); });
        });
    }

    private static HttpURLConnection open(String path, @Nullable String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Timeouts in milliseconds: 10 s to connect and 20 s for each wait on the response.
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        if (session != null) c.setRequestProperty("Cookie", session);
        return c;
    }

    private static void request(String path, @Nullable String type, @Nullable byte[] body,
                                @Nullable Cb<JSONObject> cb) {
        // The session is read here, on the caller's thread, so a call made just before
        // clearSession still carries it.
        String session = cookie;
        IO.execute(() -> {
            int code;
            JSONObject data;
            try {
                HttpURLConnection c = open(path, session);
                // A body turns the request into a POST with the given Content-Type; without one
                // the connection stays a GET.
                if (body != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", type);
                    try (OutputStream o = c.getOutputStream()) { o.write(body); }
                }
                code = c.getResponseCode();
                String set = c.getHeaderField("Set-Cookie");
                // Keeps only the name=value part, e.g. "sid=abc; path=/; HttpOnly" becomes
                // "sid=abc", which is exactly what open sends back in the Cookie header.
                if (set != null) saveCookie(set.split(";", 2)[0]);
                // Status 400 and above is read from the error stream so the server's JSON error
                // text is still available; a missing or non-JSON body throws and is reported as a
                // network failure.
                try (InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream()) {
                    data = new JSONObject(read(in));
                }
            } catch (Exception e) {
                MAIN.post(() -> { if (cb != null) cb.fail("网络连接失败，请稍后重试"); });
                return;
            }
            MAIN.post(() -> {
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // goes to fail.
                if (code == HttpURLConnection.HTTP_OK) {
                    if (cb != null) cb.ok(data);
                    return;
                }
                // On 401 the listener runs first, then cb still receives its failure message.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED && unauthListener != null) unauthListener.run();
                // Prefers the server's "error" field; otherwise the message names the status, e.g.
                // 500 with an empty object gives "请求失败（500）".
                if (cb != null) cb.fail(data.optString("error", "请求失败（" + code + "）"));
            });
        });
    }

    /**
     * Runs on a worker thread; apply writes the preference to disk asynchronously.
     */
    private static void saveCookie(String c) {
        cookie = c;
        if (prefs != null) prefs.edit().putString("cookie", c).apply();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns no more bytes, then decodes the whole buffer as
        // UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String enc(String s) {
        // Encodes for a form query, so a space becomes '+'; if encoding throws, the raw string is
        // used instead.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
