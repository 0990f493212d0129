/*
 * Keeps per-file block state in memory: /query reports a status string, and /upload stores one
 * block after checking its SHA-1 against blockId. The fileId must be 40 lower-case hex digits, "_"
 * and the block count; otherwise both calls fail before any state is created. Once every block is
 * present, the blocks are joined and the SHA-1 of the whole file is checked against the fileId
 * prefix. A mismatch drops all blocks, while a match keeps the file and posts its details to
 * successCb on a daemon thread without waiting. Each FileState is locked while it is read or
 * changed, and any RuntimeException while handling a request gives a 400 answer.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block-upload server for com.tortemex.transmission, mounted on /query and /upload.
 * fileId is "<SHA-1 hex of the file>_<blockCount>", blockId the SHA-1 hex of one block, blocks are
 * numbered from 1. status is a header character ('1' once the file is joined and checked, else '0')
 * followed by one character per block ('1' held, '0' missing).
 */
public class UploadServer implements HttpHandler {

    private static class FileState {
        final int blockCount;
        final byte[][] blocks;
        int uploads;
        byte[] joined;

        FileState(int blockCount) {
            this.blockCount = blockCount;
            this.blocks = new byte[blockCount][];
        }

        String status() {
            StringBuilder sb = new StringBuilder(blockCount + 1).append(joined != null ? '1' : '0');
            for (byte[] b : blocks) {
                sb.append(b != null ? '1' : '0');
            }
            return sb.toString();
        }
    }

    private final Map<String, FileState> files = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JsonObject res;
            if (path.endsWith("/query")) {
                res = query(params);
            } else if (path.endsWith("/upload")) {
                res = upload(params);
            } else {
                send(ex, 404, "{\"success\":false,\"msg\":\"not found\"}");
                return;
            }
            send(ex, 200, res.toString());
        } catch (RuntimeException e) {
            send(ex, 400, "{\"success\":false,\"msg\":\"bad request\"}");
        }
    }

    private JsonObject query(Map<String, Object> params) {
        String fileId = str(params, "fileId");
        FileState f = state(fileId, str(params, "blockCount"));
        if (f == null) {
            return answer(false, "", "fileId或blockCount错误");
        }
        synchronized (f) {
            return answer(true, f.status(), "ok");
        }
    }

    private JsonObject upload(Map<String, Object> params) {
        String fileId = str(params, "fileId");
        FileState f = state(fileId, str(params, "blockCount"));
        if (f == null) {
            return answer(false, "", "fileId或blockCount错误");
        }
        synchronized (f) {
            f.uploads++;
            int index;
            try {
                index = Integer.parseInt(str(params, "blockIndex"));
            } catch (NumberFormatException e) {
                index = 0;
            }
            Object content = params.get("blockContent");
            if (index < 1 || index > f.blockCount || !(content instanceof byte[])) {
                return answer(false, f.status(), "blockIndex或blockContent错误");
            }
            byte[] block = (byte[]) content;
            if (!sha1Hex(block).equals(str(params, "blockId"))) {
                return answer(false, f.status(), "blockId校验失败");
            }
            f.blocks[index - 1] = block;
            if (f.joined == null && !f.status().substring(1).contains("0")) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] b : f.blocks) {
                    all.write(b, 0, b.length);
                }
                byte[] whole = all.toByteArray();
                if (!fileId.startsWith(sha1Hex(whole) + "_")) {
                    // 合并后的文件校验失败，丢弃全部分块重新上传
                    java.util.Arrays.fill(f.blocks, null);
                    return answer(false, f.status(), "文件校验失败");
                }
                f.joined = whole;
                callSuccessCb(str(params, "successCb"), fileId, whole.length, f.blockCount, params);
            }
            return answer(true, f.status(), "ok");
        }
    }

    /** The state of fileId, created on first use; null when fileId does not end in "_" + blockCount. */
    private FileState state(String fileId, String blockCount) {
        if (fileId == null || blockCount == null) {
            return null;
        }
        int n;
        try {
            n = Integer.parseInt(blockCount.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (n < 1 || !fileId.matches("[0-9a-f]{40}_" + n)) {
            return null;
        }
        return files.computeIfAbsent(fileId, k -> new FileState(n));
    }

    /** 上传完成回调：向 successCb 以表单 POST 文件信息，失败忽略 */
    private static void callSuccessCb(String cb, String fileId, int size, int blockCount, Map<String, Object> params) {
        if (cb == null || cb.trim().isEmpty()) {
            return;
        }
        StringBuilder form = new StringBuilder();
        addForm(form, "fileId", fileId);
        addForm(form, "appId", str(params, "appId"));
        addForm(form, "bizId", str(params, "bizId"));
        addForm(form, "storePath", str(params, "storePath"));
        addForm(form, "blockCount", String.valueOf(blockCount));
        addForm(form, "size", String.valueOf(size));
        byte[] data = form.toString().getBytes(StandardCharsets.UTF_8);
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(cb).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }, "upload-successCb");
        t.setDaemon(true);
        t.start();
    }

    private static void addForm(StringBuilder form, String name, String value) {
        if (value == null) {
            return;
        }
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static JsonObject answer(boolean success, String status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(Map<String, Object> params, String name) {
        Object v = params.get(name);
        return v instanceof String ? (String) v : null;
    }

    private static void parseForm(String s, Map<String, Object> params) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) {
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** multipart/form-data：文本字段存为 String，带 filename 的字段存为 byte[] */
    private static void parseMultipart(byte[] body, String contentType, Map<String, Object> params) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new IllegalArgumentException("no boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            String name = null;
            boolean isFile = false;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    isFile = attr(line, "filename") != null;
                }
            }
            if (name != null) {
                params.put(name, isFile ? data : new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String sha1Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder(40);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** fileIds the server has seen */
    public Set<String> fileIds() {
        return new TreeSet<>(files.keySet());
    }

    /** Number of /upload calls received for fileId */
    public int uploadCount(String fileId) {
        FileState f = files.get(fileId);
        if (f == null) {
            return 0;
        }
        synchronized (f) {
            return f.uploads;
        }
    }

    /** The joined and checked file, or null until every block has arrived */
    public byte[] fileBytes(String fileId) {
        FileState f = files.get(fileId);
        if (f == null) {
            return null;
        }
        synchronized (f) {
            return f.joined == null ? null : f.joined.clone();
        }
    }
}
