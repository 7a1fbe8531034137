/**
 * Stand-in for the outside servers (not reachable here): the YouTube Data API v3 subset, the video
 * site pages the extraction stand-in reads, the maker's info/search/APK server, and the thumbnail
 * and media hosts. The app reaches it as its JVM HTTP proxy, so it answers by host and path, from
 * data.json (a copy that tests may change at run time).
 */
package com.renlario.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final JSONObject data;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on a free loopback port with -Dstandin.data or stubs/server/data.json. */
    public static StandInServer start() {
        try {
            String path = System.getProperty("standin.data", "stubs/server/data.json");
            return new StandInServer(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM proxy (HttpURLConnection, OkHttp, FileDownloader) at this server. */
    public void useAsProxy() {
        for (String s : new String[]{"http", "https"}) {
            System.setProperty(s + ".proxyHost", "127.0.0.1");
            System.setProperty(s + ".proxyPort", String.valueOf(port()));
        }
        System.clearProperty("http.nonProxyHosts");
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data; changes apply from the next request. */
    public JSONObject data() {
        return data;
    }

    /** Sets a value by dotted path, e.g. set("keys.KEYgood1", "quota") or set("info.latestVersion", 2). */
    public void set(String path, Object value) {
        String[] p = path.split("\\.");
        JSONObject o = data;
        for (int i = 0; i < p.length - 1; i++) {
            o = o.optJSONObject(p[i]);
        }
        try {
            o.put(p[p.length - 1], value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Requests so far: "METHOD absolute-url[ Range: r][ body]". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            String host = u.getHost() != null ? u.getHost() : x.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String path = u.getRawPath();
            String raw = u.getRawQuery();
            String body = new BufferedReader(new InputStreamReader(x.getRequestBody(), "UTF-8")).lines().collect(Collectors.joining("\n"));
            String range = x.getRequestHeaders().getFirst("Range");
            requests.add(x.getRequestMethod() + " http://" + host + path + (raw != null ? "?" + raw : "")
                    + (range != null ? " Range: " + range : "") + (body.isEmpty() ? "" : " " + body));
            Map<String, String> q = form(raw);
            String hp = host + path;
            if (hp.startsWith("www.googleapis.com/youtube/v3/")) {
                api(x, path.substring(12), q);
            } else if (host.endsWith("youtube.com")) {
                site(x, host, path, raw, q);
            } else if (hp.equals("media.googlevideo.com/videoplayback")) {
                String itag = q.get("itag");
                // Itag 140 is served as audio/mp4 and itag 18 as video/mp4, as on the real host.
                // Itag 251, which is WebM audio there, gets application/octet-stream and patterned
                // bytes here.
                media(x, find(q.get("id")), "140".equals(itag) ? "audio/mp4" : "18".equals(itag) ? "video/mp4" : "application/octet-stream");
            } else if (host.equals("i.ytimg.com") && path.startsWith("/vi/") && find(path.split("/")[2]) != null) {
                // The URL ends in hqdefault.jpg, which the real host serves as a 480x360 JPEG;
                // here any id found in data.json gets a 120x90 PNG.
                thumb(x, path.split("/")[2]);
            } else if (hp.equals("api.example.com/info")) {
                info(x, form(body));
            } else if (hp.equals("api.example.com/search.json")) {
                json(x, 200, new JSONObject().put("results", data.optJSONArray("fake")));
            } else if (hp.matches("api\\.example\\.com/song/[^/]+\\.mp3")) {
                media(x, find(path.substring(6, path.length() - 4)), "audio/mpeg");
            } else if (hp.equals("api.example.com/app.apk")) {
                bytes(x, pattern(30000, 7), "application/vnd.android.package-archive", "apk");
            } else {
                send(x, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    /** Data API search, videos (popular chart) and playlistItems; pageToken "p<start index>". */
    private void api(HttpExchange x, String what, Map<String, String> q) throws Exception {
        // Any key not listed as ok or quota in data.json's keys, including a missing key, gets
        // 400, and quota gets 403. Parameters such as part, type, chart and maxResults are neither
        // checked nor used.
        String status = data.optJSONObject("keys").optString(String.valueOf(q.get("key")), "");
        int code = status.equals("ok") ? 200 : status.equals("quota") ? 403 : 400;
        // Search matches the query as a case-insensitive substring of title or channel. Videos
        // returns every song instead of a chart, whereas the real API ranks results and honours
        // chart and region.
        List<JSONObject> list = what.equals("search") ? filter(q.get("q")) : what.equals("videos") ? filter("")
                : what.equals("playlistItems") ? songs(data.optJSONObject("playlists").optJSONArray(String.valueOf(q.get("playlistId")))) : null;
        code = code == 200 && list == null ? 404 : code;
        if (code != 200) {
            // The error here carries only a code and a message, with quotaExceeded as the message
            // text. The real API puts that word in errors[].reason and uses readable text for
            // message.
            json(x, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", code == 403 ? "quotaExceeded" : "bad request")));
            return;
        }
        int size = data.optInt("pageSize", 5);
        String token = q.get("pageToken");
        // Page tokens are "p" plus the next start index, e.g. p5 and then p10 with the default
        // pageSize of 5; real page tokens are opaque strings.
        int start = token != null ? Integer.parseInt(token.substring(1)) : 0;
        JSONArray items = new JSONArray();
        for (int i = start; i < Math.min(start + size, list.size()); i++) {
            String id = list.get(i).optString("id");
            JSONObject snippet = new JSONObject().put("title", list.get(i).optString("title")).put("channelTitle", list.get(i).optString("channel"))
                    .put("thumbnails", new JSONObject().put("high", new JSONObject().put("url", thumbUrl(id))));
            JSONObject video = new JSONObject().put("kind", "youtube#video").put("videoId", id);
            if (what.equals("playlistItems")) {
                snippet.put("resourceId", video);
            }
            items.put(new JSONObject().put("snippet", snippet).put("id", what.equals("search") ? video : what.equals("videos") ? id : "PLI" + i));
        }
        JSONObject r = new JSONObject().put("kind", "youtube#" + what + "ListResponse").put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", list.size()).put("resultsPerPage", size));
        if (start + size < list.size()) {
            r.put("nextPageToken", "p" + (start + size));
        }
        json(x, 200, r);
    }

    /** Extraction pages: results, playlist, channel/user (page=n from 1, "next" URL) and watch streams. */
    private void site(HttpExchange x, String host, String path, String raw, Map<String, String> q) throws Exception {
        JSONObject s = find(q.get("v"));
        if (path.equals("/watch") && s != null) {
            String m = "http://media.googlevideo.com/videoplayback?id=" + s.optString("id") + "&itag=";
            // The real watch page is HTML. This answer is the JSON that org.b.a.a.g.c.a.f.b()
            // reads, listing itag 140 and 251 audio and itag 18 video.
            json(x, 200, new JSONObject()
                    .put("audio", new JSONArray().put(new JSONObject().put("url", m + 140).put("bitrate", 128).put("format", "m4a"))
                            .put(new JSONObject().put("url", m + 251).put("bitrate", 160).put("format", "webm")))
                    .put("video", new JSONArray().put(new JSONObject().put("url", m + 18).put("resolution", "360p").put("format", "mp4"))));
            return;
        }
        List<JSONObject> list = path.equals("/results") ? filter(q.get("search_query"))
                : path.equals("/playlist") ? songs(data.optJSONObject("playlists").optJSONArray(String.valueOf(q.get("list"))))
                : path.matches("/(channel|user)/.+") ? songs(data.optJSONObject("channels").optJSONArray(path.substring(path.indexOf('/', 1) + 1))) : null;
        if (list == null) {
            send(x, 404, "text/plain", new byte[0]);
            return;
        }
        int size = data.optInt("pageSize", 5);
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, list.size()); i++) {
            s = list.get(i);
            items.put(new JSONObject().put("url", "http://www.youtube.com/watch?v=" + s.optString("id")).put("name", s.optString("title"))
                    .put("thumbnail", thumbUrl(s.optString("id"))).put("uploader", s.optString("channel")).put("duration", s.optInt("duration")));
        }
        String rest = raw == null ? "" : raw.replaceAll("(^|&)page=[^&]*", "").replaceFirst("^&", "");
        Object next = page * size < list.size() ? "http://" + host + path + "?" + (rest.isEmpty() ? "" : rest + "&") + "page=" + (page + 1) : JSONObject.NULL;
        json(x, 200, new JSONObject().put("items", items).put("next", next));
    }

    /** Info POST: the config without latestVersion/package/forced/nulls, plus f, and p if latestVersion > v. */
    private void info(HttpExchange x, Map<String, String> form) throws Exception {
        JSONObject c = data.optJSONObject("info");
        JSONObject r = new JSONObject().put("f", c.optBoolean("forced"));
        for (Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.matches("latestVersion|package|forced") && !JSONObject.NULL.equals(c.opt(k))) {
                r.put(k, c.opt(k));
            }
        }
        String v = form.get("v");
        if (c.optInt("latestVersion") > (v != null && v.matches("\\d+") ? Integer.parseInt(v) : 0)) {
            r.put("p", c.optString("package"));
        }
        json(x, 200, r);
    }

    /** Bytes of a song or fake result: 404 unknown, 500 if "broken", 500 bytes if "short"; "delay" ms spreads the body. */
    private void media(HttpExchange x, JSONObject s, String type) throws Exception {
        if (s == null || s.optBoolean("broken")) {
            send(x, s == null ? 404 : 500, "text/plain", new byte[0]);
            return;
        }
        String id = s.optString("id");
        int n = s.optBoolean("short") ? 500 : s.optInt("size", 20000);
        byte[] b = n == 500 ? pattern(n, 0) : type.equals("audio/mpeg") ? mp3() : type.equals("audio/mp4") ? m4a(n, s.optInt("duration")) : pattern(n, id.hashCode());
        bytes(x, b, type, Integer.toHexString((id + type + n).hashCode()), s.optInt("delay"));
    }

    /** Sends bytes; "Range: bytes=a-" or "bytes=a-b" gets 206 with Content-Range. */
    private void bytes(HttpExchange x, byte[] b, String type, String etag) throws IOException {
        bytes(x, b, type, etag, 0);
    }

    /** The same, the body written in ten parts over delay ms. */
    private void bytes(HttpExchange x, byte[] b, String type, String etag, int delay) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        if (range == null) {
            send(x, 200, type, b, delay);
            return;
        }
        // Only "bytes=a-" and "bytes=a-b" are read. A suffix range such as "bytes=-500", which
        // real media hosts answer with 206, fails to parse here and ends as a 500 from handle.
        String[] p = range.substring(6).split("-", -1);
        int a = Integer.parseInt(p[0]);
        int e = p[1].isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(p[1]));
        x.getResponseHeaders().set("Content-Range", a > e ? "bytes */" + b.length : "bytes " + a + "-" + e + "/" + b.length);
        send(x, a > e ? 416 : 206, type, a > e ? new byte[0] : java.util.Arrays.copyOfRange(b, a, e + 1), a < e ? delay : 0);
    }

    private void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, "application/json", o.toString().getBytes("UTF-8"));
    }

    private void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        send(x, code, type, body, 0);
    }

    private void send(HttpExchange x, int code, String type, byte[] body, int delay) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        if (head) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        for (int i = 0, n = head ? 0 : body.length; i < 10; i++) {
            try {
                Thread.sleep(delay / 10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            x.getResponseBody().write(body, i * n / 10, (i + 1) * n / 10 - i * n / 10);
            x.getResponseBody().flush();
        }
        x.close();
    }

    /** A solid-colour 120x90 PNG, colour from the id's hash. */
    private void thumb(HttpExchange x, String id) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 120 * 90; i++) {
            img.setRGB(i % 120, i / 120, id.hashCode());
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        x.getResponseHeaders().set("Cache-Control", "max-age=3600");
        send(x, 200, "image/png", o.toByteArray());
    }

    private static String thumbUrl(String id) {
        return "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }

    /** A song, else a fake result, by id; or null. */
    private JSONObject find(String id) {
        for (String list : new String[]{"songs", "fake"}) {
            for (int i = 0; i < data.optJSONArray(list).length(); i++) {
                if (data.optJSONArray(list).optJSONObject(i).optString("id").equals(id)) {
                    return data.optJSONArray(list).optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Songs whose title or channel contains the query, ignoring case; null or empty matches all. */
    private List<JSONObject> filter(String query) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < data.optJSONArray("songs").length(); i++) {
            JSONObject s = data.optJSONArray("songs").optJSONObject(i);
            if ((s.optString("title") + "\n" + s.optString("channel")).toLowerCase().contains(query == null ? "" : query.toLowerCase())) {
                r.add(s);
            }
        }
        return r;
    }

    private List<JSONObject> songs(JSONArray ids) {
        List<JSONObject> r = ids == null ? null : new ArrayList<JSONObject>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            r.add(find(ids.optString(i)));
        }
        return r;
    }

    private static byte[] pattern(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    /** 48 silent MPEG1 Layer III frames (128 kbps, 44.1 kHz, 417 bytes each): 20016 bytes. */
    private static byte[] mp3() {
        ByteBuffer b = ByteBuffer.allocate(48 * 417);
        for (int i = 0; i < 48; i++) {
            b.putInt(i * 417, 0xFFFB9064);
        }
        return b.array();
    }

    /** A minimal M4A of n bytes: ftyp, moov with one AAC mp4a track of one sample, mdat of zeros. */
    private static byte[] m4a(int n, int seconds) {
        int dur = seconds * 44100;
        byte[] matrix = ByteBuffer.allocate(36).putInt(0, 0x10000).putInt(16, 0x10000).putInt(32, 0x40000000).array();
        byte[] ftyp = box("ftyp", "M4A ", 0, "M4A mp42isom");
        byte[] esds = box("esds", 0, new byte[]{3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 1, (byte) 0xf4, 0, 0, 1, (byte) 0xf4, 0, 5, 2, 0x12, 0x10, 6, 1, 2});
        byte[] stsd = box("stsd", 0, 1, box("mp4a", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 2, 0, 16, 0, 0, 0, 0}, 44100 << 16, esds));
        byte[] moov = null;
        int off = 0;
        for (int pass = 0; pass < 2; pass++) {
            byte[] stbl = box("stbl", stsd, box("stts", 0, 1, 1, dur), box("stsc", 0, 1, 1, 1, 1), box("stsz", 0, n - off, 1), box("stco", 0, 1, off));
            byte[] minf = box("minf", box("smhd", 0, 0), box("dinf", box("dref", 0, 1, box("url ", 1))), stbl);
            byte[] mdia = box("mdia", box("mdhd", 0, 0, 0, 44100, dur, new byte[]{0x55, (byte) 0xc4, 0, 0}), box("hdlr", 0, 0, "soun", new byte[13]), minf);
            byte[] trak = box("trak", box("tkhd", 7, 0, 0, 1, 0, dur, new byte[8], new byte[]{0, 0, 0, 0, 1, 0, 0, 0}, matrix, 0, 0), mdia);
            moov = box("moov", box("mvhd", 0, 0, 0, 44100, dur, 0x10000, new byte[]{1, 0}, new byte[10], matrix, new byte[24], 2), trak);
            off = ftyp.length + moov.length + 8;
        }
        return ByteBuffer.allocate(n).put(ftyp).put(moov).putInt(n - off + 8).put("mdat".getBytes()).array();
    }

    /** An MP4 box of Integer (4 bytes), String (ASCII) and byte[] parts. */
    private static byte[] box(String type, Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) p).array() : p instanceof String ? ((String) p).getBytes() : (byte[]) p;
            o.write(b, 0, b.length);
        }
        return ByteBuffer.allocate(8 + o.size()).putInt(8 + o.size()).put(type.getBytes()).put(o.toByteArray()).array();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], "UTF-8"), p.length < 2 ? "" : URLDecoder.decode(p[1], "UTF-8"));
        }
        return m;
    }

    /** Starts the server and prints its port, for trying by hand with curl -x. */
    public static void main(String[] args) {
        System.out.println(start().port());
    }
}
