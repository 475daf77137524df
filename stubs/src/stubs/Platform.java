// Stands in for the IM platform: its token API (/app/token), its gateway (PlatformGateway, TCP 9090),
// its file service (/file/upload, /file/get) and a user simulator (/sim/send, /sim/inbox) with which
// anyone can play an end user. Apps and accounts come from stubs/data/platform.json, the gateway's
// RSA private key from stubs/data/gw-rsa-private.key.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valtaren.wchat.protocol.WChatMessage.ExtContent;
import com.valtaren.wchat.protocol.WChatMessage.Meta;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class Platform {

    private static final Logger log = Logger.getLogger(Platform.class);
    private static final Map<Integer, String> TYPES = Map.of(1, "text", 4, "image", 17, "mixed");

    private record StoredFile(String name, byte[] data) {
    }

    private static final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private static final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private static JSONObject data;

    public static void start() throws Exception {
        data = JSON.parseObject(Files.readString(StandIns.data("platform.json")));
        byte[] key = Base64.getDecoder().decode(Files.readString(StandIns.data("gw-rsa-private.key")).trim());
        PlatformGateway.start(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        route(server, "/app/token", Platform::token);
        route(server, "/file/upload", Platform::upload);
        route(server, "/file/get", Platform::file);
        route(server, "/sim/send", Platform::simSend);
        route(server, "/sim/inbox", Platform::simInbox);
        server.start();
        log.info("platform stand-in: HTTP 127.0.0.1:8090, gateway 127.0.0.1:9090");
    }

    /** The uid that an access token was issued for, or null. */
    static Integer tokenUid(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Bad requests (a RuntimeException from the handler) are answered 400 {"error"}. */
    private static void route(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                log.warn(path + ": " + e);
                StandIns.reply(ex, 400, error(String.valueOf(e.getMessage())));
            }
        });
    }

    private static String error(String message) {
        JSONObject o = new JSONObject();
        o.put("error", message);
        return o.toJSONString();
    }

    /** Query and form parameters together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = StandIns.query(ex);
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return v;
    }

    /** The udid grant: a known app (client_id, client_secret) and a known account (udid). */
    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String secret = data.getJSONObject("apps").getString(p.getOrDefault("client_id", ""));
        Integer uid = data.getJSONObject("accounts").getInteger(p.getOrDefault("udid", ""));
        JSONObject answer = new JSONObject();
        answer.put("apistatus", 0);
        if (!"udid".equals(p.get("grant_type")) || secret == null || !secret.equals(p.get("client_secret"))) {
            answer.put("error", "invalid_client");
        } else if (uid == null) {
            answer.put("error", "unknown udid");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, uid);
            JSONObject result = new JSONObject();
            result.put("access_token", token);
            result.put("refresh_token", UUID.randomUUID().toString());
            result.put("uid", uid);
            answer.put("apistatus", 1);
            answer.put("result", result);
        }
        StandIns.reply(ex, 200, answer.toJSONString());
    }

    private static void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIns.query(ex);
        String fid = need(q, "fid");
        byte[] bytes = ex.getRequestBody().readAllBytes();
        files.put(fid, new StoredFile(q.getOrDefault("name", fid), bytes));
        JSONObject answer = new JSONObject();
        answer.put("fid", fid);
        answer.put("filesize", bytes.length);
        StandIns.reply(ex, 200, answer.toJSONString());
    }

    private static void file(HttpExchange ex) throws IOException {
        StoredFile f = files.get(StandIns.query(ex).getOrDefault("id", ""));
        if (f == null) {
            StandIns.reply(ex, 404, error("no such file"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.data().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(f.data());
        }
    }

    /**
     * A message from user `from` to account `to`: type text (content = plain text), mixed (content =
     * the message JSON) or image (content = an uploaded fid); ext = the sender's profile JSON or none.
     */
    private static void simSend(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String from = need(p, "from");
        String to = need(p, "to");
        String content = need(p, "content");
        ExtContent.Builder ext = ExtContent.newBuilder().setContent(ByteString.copyFromUtf8(p.getOrDefault("ext", "")));
        int type;
        switch (p.getOrDefault("type", "text")) {
            case "text" -> {
                type = 1;
                JSONObject text = new JSONObject(true);
                text.put("type", "text");
                text.put("content", content);
                content = text.toJSONString();
            }
            case "mixed" -> type = 17;
            case "image" -> {
                type = 4;
                StoredFile f = files.get(content);
                if (f == null) {
                    throw new IllegalArgumentException("no uploaded file " + content);
                }
                ext.setThumbnail(thumbnail(f.data())).setName(f.name()).setLength(f.data().length);
            }
            default -> throw new IllegalArgumentException("type is text, mixed or image");
        }
        Meta meta = Meta.newBuilder().setFrom(from).setTo(to).setId("sim-" + UUID.randomUUID())
                .setType(ByteString.copyFrom(new byte[] {(byte) type})).setContent(ByteString.copyFromUtf8(content))
                .setContentExt(ext.build().toByteString()).setTime(System.currentTimeMillis() / 1000).build();
        JSONObject answer = new JSONObject(true);
        answer.put("id", meta.getId());
        answer.put("folder", PlatformGateway.store(meta));
        StandIns.reply(ex, 200, answer.toJSONString());
    }

    /** The image scaled to fit 200x200, as JPEG. */
    private static ByteString thumbnail(byte[] image) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
        if (src == null) {
            throw new IllegalArgumentException("the file is no image");
        }
        double scale = Math.min(1, 200.0 / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * scale));
        int h = Math.max(1, (int) (src.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return ByteString.copyFrom(out.toByteArray());
    }

    /** What the accounts sent user `uid`, oldest first. */
    private static void simInbox(HttpExchange ex) throws IOException {
        JSONArray list = new JSONArray();
        for (Meta m : PlatformGateway.inbox(need(StandIns.query(ex), "uid"))) {
            int type = m.getType().isEmpty() ? 0 : m.getType().byteAt(0);
            JSONObject o = new JSONObject(true);
            o.put("from", m.getFrom());
            o.put("type", TYPES.getOrDefault(type, String.valueOf(type)));
            o.put("content", json(m.getContent().toStringUtf8()));
            ExtContent ext = ExtContent.parseFrom(m.getContentExt());
            o.put("ext", json(ext.getContent().toStringUtf8().replace("\0", "")));
            if (!ext.getThumbnail().isEmpty()) {
                o.put("thumbnail", Base64.getEncoder().encodeToString(ext.getThumbnail().toByteArray()));
            }
            o.put("time", m.getTime());
            list.add(o);
        }
        StandIns.reply(ex, 200, list.toJSONString());
    }

    /** JSON object text as an object (so it reads plainly), anything else as it is. */
    private static Object json(String text) {
        return JSON.isValidObject(text) ? JSON.parseObject(text, Feature.OrderedField) : text;
    }
}
