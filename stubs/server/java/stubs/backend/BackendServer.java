/*
 * Stands in for the app's backend at https://api.idphoto.example (client info, SMS codes, phone and fast login,
 * photo specs, photo making, orders and their payment state, the user and addresses, feedback, the update
 * download) and for WeChat's web API at https://api.weixin.qq.com (/sns/oauth2/access_token, /sns/userinfo).
 * A loopback HTTP server started by the tests and the start command; the app's HttpClient sends every request
 * here when the system property idphoto.backend holds baseUrl(). State is in memory; the fixed data (specs,
 * background colours, products, express options, the current release) is data.json beside this class.
 */
package stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every request runs route inside synchronized (this) in handle, and every test hook is a
 * synchronized method, so the plain HashMaps and the counter below are only touched by one thread
 * at a time.
 */
public final class BackendServer {
    /**
     * Sent as appid in the WeChat pay request that payReply builds.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID"; // the app's WeChat app id (WeChatLoginManager)
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonObject data;
    /**
     * Bytes of release.apk, offered by clientInfo under a path named by their MD5.
     */
    private final byte[] apk;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, String[]> clients = new HashMap<>();  // client id -> secret, phone id
    private final Map<String, String> smsCodes = new HashMap<>();    // tel -> last code
    /**
     * tel -> epoch millis of the last code sent; sendSms refuses another code within 60 seconds of
     * it.
     */
    private final Map<String, Long> smsSentAt = new HashMap<>();
    /**
     * Keys carry a kind prefix ("tel:", "device:", "wx:" or "qq:"), so the same digits under two
     * kinds give two separate users.
     */
    private final Map<String, User> users = new HashMap<>();         // login key -> user
    /**
     * Nothing removes entries, so a token stays valid after the same user logs in again and gets
     * another.
     */
    private final Map<String, User> tokens = new HashMap<>();        // access token -> user
    private final Map<String, Pic> pics = new HashMap<>();
    /**
     * Insertion order is kept so that listOrders can reverse it into newest first.
     */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();       // served path -> bytes
    private final Map<String, String> wxOpenIds = new HashMap<>();   // WeChat nickname -> openid
    private final Map<String, String> wxNames = new HashMap<>();     // openid -> nickname
    private final Map<String, String> wxCodes = new HashMap<>();     // auth code -> openid
    private final Map<String, String> wxTokens = new HashMap<>();    // WeChat access token -> openid
    private final List<String> feedback = new ArrayList<>();
    /**
     * Starts as the release block of data.json; publishRelease replaces it and clientInfo reads it
     * anew on every call.
     */
    private JsonObject release;
    /**
     * One counter serves client ids, user ids, order id suffixes, saved ids and address ids, so
     * every kind starts at 1001 and no two issued numbers are equal.
     */
    private int nextId = 1000;
    private String lastOrderId;
    private Pic lastPic;

    /**
     * username starts as "用户" plus the id; phoneLogin overwrites it with the phone number.
     */
    private static final class User {
        final int id;
        String username, nickname = "", avatarUrl = "";
        final List<JsonObject> addresses = new ArrayList<>();

        User(int id) {
            this.id = id;
            this.username = "用户" + id;
        }
    }

    /**
     * previews holds one watermarked preview URL per background colour, in colour order, and
     * createOrder checks the chosen index against its size.
     */
    private static final class Pic {
        User owner;
        JsonObject spec;
        BufferedImage source;
        final List<String> previews = new ArrayList<>();
    }

    /**
     * photoUrl stays null and savedId 0 until orderPhoto first makes the clean picture for a paid
     * order.
     */
    private static final class Order {
        User owner;
        Pic pic;
        int index, savedId;
        String payType, photoUrl, savedStatus;
        JsonObject info; // the reply shape (OrderInfo)
    }

    /**
     * An empty body makes handle send length -1, which tells HttpExchange there is no response
     * body.
     */
    private record Reply(int code, byte[] body, String type) {
    }

    private BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json");
             InputStream apkIn = BackendServer.class.getResourceAsStream("release.apk")) {
            data = new JsonParser().parse(new InputStreamReader(in, UTF_8)).getAsJsonObject();
            apk = apkIn.readAllBytes();
        }
        release = data.getAsJsonObject("release");
        // Port 0 lets the system pick a free port; baseUrl reads the chosen one back from the
        // bound address.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            // Daemon threads do not keep the JVM alive once the tests or main stop.
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // A single context at "/" sends every path to handle, so route does all the dispatch, 404s
        // included.
        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and serves until stop(). */
    public static BackendServer start() {
        // An IOException from reading the resources or binding the port becomes unchecked, so
        // callers need no throws clause.
        try {
            BackendServer server = new BackendServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in alone and prints its base URL (the value for -Didphoto.backend). */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().baseUrl());
        // Joining the current thread never returns; without it main would end and the daemon
        // server threads would not keep the process running.
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        // stop(0) waits for no exchange to finish, and shutdownNow then interrupts the worker
        // threads.
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- test hooks: the parts that a phone, WeChat, a payment provider or the app's maker play ----

    /** The last SMS code sent to this phone number, as the phone receives it; null if none. */
    public synchronized String lastSmsCode(String tel) {
        return smsCodes.get(tel);
    }

    /** An auth code that WeChat's app hands to the app (SendAuth.Resp.code) after this WeChat user agrees. */
    public synchronized String wxAuthCode(String nickname) {
        // The same nickname always maps to the same openid, so repeated logins reach the same wx:
        // user, and the avatar served for headimgurl is drawn from that openid's hash.
        String openId = wxOpenIds.computeIfAbsent(nickname, n -> "o" + hex(14));
        wxNames.put(openId, nickname);
        files.put("/files/avatar/" + openId + ".png", PhotoMaker.encode(PhotoMaker.avatar(openId.hashCode()), "png"));
        // A fresh code on every call; wxAccessToken removes it on first use, so each code works
        // once.
        String code = hex(16);
        wxCodes.put(code, openId);
        return code;
    }

    /** The order most recently created by POST /api/order (the one a payment provider is asked to collect). */
    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** Width and height of the picture last sent to POST /api/photo, as the app scaled it; null if none. */
    public synchronized int[] lastPicSize() {
        return lastPic == null ? null : new int[]{lastPic.source.getWidth(), lastPic.source.getHeight()};
    }

    /** Records a payment of an unpaid order, as the payment provider's notice would. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        // Only an order still in wait_pay can be paid; a closed or already paid one throws.
        if (order == null || !"wait_pay".equals(status(order))) {
            throw new IllegalStateException("no unpaid order " + orderId);
        }
        boolean post = order.info.get("is_post").getAsInt() == 1;
        // Posted orders go to wait_handle, the rest to success; orderPhoto hands out the picture
        // in either state.
        setStatus(order, post ? "wait_handle" : "success", post ? "已支付，待发货" : "已支付");
    }

    /** saved_status of the last POST /api/photo/saved for this order, or null. */
    public synchronized String savedStatus(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? null : order.savedStatus;
    }

    /** The feedback texts received, oldest first. */
    public synchronized List<String> feedback() {
        // A copy, so feedback arriving later does not change a list the caller already holds.
        return new ArrayList<>(feedback);
    }

    /** Publishes a new release: /api/phone then offers it to app versions below versionCode (quiet 1 = forced). */
    public synchronized void publishRelease(int versionCode, String updateInfo, int quiet) {
        // The APK bytes served stay the same; only the offer in POST /api/phone changes, from the
        // next call on.
        release = obj("version_code", versionCode, "update_info", updateInfo, "quiet", quiet);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // split with limit 2 keeps any further = inside the value, a pair with no = maps
                // to "", and a repeated key keeps its last value.
                query.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A blank body counts as an empty object; malformed JSON throws a RuntimeException,
            // which becomes the 400 below.
            JsonElement body = text.isBlank() ? new JsonObject() : new JsonParser().parse(text);
            synchronized (this) {
                // A JSON array or primitive body is passed on as an empty object, so every handler
                // reads absent fields instead.
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query,
                        body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing or a handler, such as a missing field in the
            // stored data, ends as a 400 carrying the exception text.
            reply = json(400, obj("message", "Bad request: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String method, String path, Map<String, String> q, JsonObject b, String authorization) {
        // Stored files are served to any GET without a token; the type comes from the extension,
        // and anything not .png or .apk is sent as JPEG.
        if ("GET".equals(method) && files.containsKey(path)) {
            return new Reply(200, files.get(path), path.endsWith(".png") ? "image/png"
                    : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg");
        }
        String call = method + " " + path;
        // These calls need no Authorization header.
        switch (call) {
            case "POST /api/phone": return clientInfo(b);
            case "POST /api/send/sms": return sendSms(b);
            case "POST /oauth/token": return phoneLogin(b);
            case "POST /api/fastLogin": return fastLogin(b);
            case "GET /api/photo/spec": return json(200, specs());
            case "POST /api/feedback": return addFeedback(b);
            case "GET /sns/oauth2/access_token": return wxAccessToken(q);
            case "GET /sns/userinfo": return wxUserInfo(q);
            default:
        }
        // Calls outside this list get 404 before any token is checked, so an unknown path never
        // answers 401.
        if (!call.matches("(GET|POST) /api/photo|POST /api/photo/saved|(GET|POST) /api/order|POST /api/order/close"
                + "|GET /api/order/pay|GET /api/user|POST /api/user/address|(PUT|DELETE) /api/user/address/\\d+")) {
            return message(404, "Not Found");
        }
        // The header must be exactly two whitespace-separated words, "Bearer" in any case followed
        // by a token issued by token(); anything else leaves user null.
        String[] auth = authorization == null ? new String[0] : authorization.trim().split("\\s+");
        User user = auth.length == 2 && "Bearer".equalsIgnoreCase(auth[0]) ? tokens.get(auth[1]) : null;
        if (user == null) return message(401, "Unauthenticated.");
        switch (call) {
            case "POST /api/photo": return makePhoto(user, b);
            case "GET /api/photo": return orderPhoto(user, q);
            case "POST /api/photo/saved": return photoSaved(user, b);
            case "GET /api/order": return listOrders(user, q);
            case "POST /api/order": return createOrder(user, b);
            case "POST /api/order/close": return closeOrder(user, b);
            case "GET /api/order/pay": return payOrder(user, q);
            case "GET /api/user": return userInfo(user);
            case "POST /api/user/address": return saveAddress(user, null, b);
            default:
        }
        // Only PUT or DELETE on /api/user/address/{digits} reaches here; the id is looked up among
        // this user's addresses alone, so another user's address id gives 404.
        JsonObject address = null;
        for (JsonObject a : user.addresses) {
            if (path.equals("/api/user/address/" + a.get("id").getAsString())) address = a;
        }
        if (address == null) return message(404, "地址不存在");
        if ("PUT".equals(method)) return saveAddress(user, address, b);
        // Reaching here means DELETE, since the regex only lets PUT and DELETE through for this
        // path.
        user.addresses.remove(address);
        return message(200, "删除成功");
    }

    // ---- client info and login ----

    private Reply clientInfo(JsonObject b) {
        // An empty phone_id gets a random one, and every call registers a new client id and
        // secret, even for a phone id seen before.
        String phoneId = str(b, "phone_id").isEmpty() ? hex(16) : str(b, "phone_id"), secret = hex(20);
        int clientId = ++nextId;
        clients.put(clientId, new String[]{secret, phoneId});
        JsonObject r = obj("phone_id", phoneId, "client_id", clientId, "client_secret", secret,
                "products", data.get("products").deepCopy(), "express", data.get("express").deepCopy());
        // num gives -1 for a missing or non-numeric i_version, so such a client is offered the
        // update whenever version_code is 0 or more.
        if (num(b, "i_version") < release.get("version_code").getAsInt()) {
            // app_md5 is the MD5 of exactly the bytes served at app_url.
            String md5 = md5(apk), path = "/files/app/" + md5 + ".apk";
            files.put(path, apk);
            r.addProperty("update_info", release.get("update_info").getAsString());
            r.addProperty("quiet", release.get("quiet").getAsInt());
            r.addProperty("app_url", baseUrl() + path);
            r.addProperty("app_md5", md5);
        }
        return json(200, r);
    }

    private Reply sendSms(JsonObject b) {
        String tel = str(b, "tel");
        // Eleven digits starting with 1.
        if (!tel.matches("1\\d{10}")) return fieldError("tel", "手机号格式不正确");
        // Instant, not System.currentTimeMillis: Robolectric swaps the latter for the phone's paused clock.
        long now = Instant.now().toEpochMilli(), sentAt = smsSentAt.getOrDefault(tel, now - 60_000);
        if (now - sentAt < 60_000) {
            // Example: a code sent 15500 ms ago gives 60 - 15500 / 1000 = 60 - 15 = 45 seconds to
            // wait.
            return fieldError("tel", "发送太频繁，请" + (60 - (now - sentAt) / 1000) + "秒后再试");
        }
        // Six digits with leading zeros, so 42 becomes "000042"; a new code replaces the old one,
        // so only the latest works.
        smsCodes.put(tel, String.format("%06d", random.nextInt(1_000_000)));
        smsSentAt.put(tel, now);
        return json(200, obj("message", "验证码已发送", "wait", 60));
    }

    /**
     * A shared constant, so its body bytes are built once and sent to every failing client.
     */
    private static final Reply INVALID_CLIENT =
            json(401, obj("error", "invalid_client", "message", "Client authentication failed"));

    private boolean clientValid(JsonObject b) {
        // A missing client_id reads as -1, which no client has, since client ids start at 1001.
        String[] client = clients.get(num(b, "client_id"));
        return client != null && client[0].equals(str(b, "client_secret"));
    }

    private Reply phoneLogin(JsonObject b) {
        // The OAuth password grant carries the phone number as username and the SMS code as
        // password.
        if (!"password".equals(str(b, "grant_type"))) {
            return json(400, obj("error", "unsupported_grant_type", "message", "The grant type is not supported."));
        }
        if (!clientValid(b)) return INVALID_CLIENT;
        String tel = str(b, "username"), code = smsCodes.get(tel);
        if (code == null || !code.equals(str(b, "password"))) {
            return json(400, obj("error", "invalid_grant", "message", "The user credentials were incorrect."));
        }
        // Only a successful login removes the code, so a wrong guess leaves it usable.
        smsCodes.remove(tel);
        // The same phone number always reaches the same user.
        User user = users.computeIfAbsent("tel:" + tel, k -> new User(++nextId));
        user.username = tel;
        return json(200, token(user));
    }

    /** Logs in the device's own account (type phone) or a WeChat / QQ account (type wx / qq, by openid). */
    private Reply fastLogin(JsonObject b) {
        if (!clientValid(b)) return INVALID_CLIENT;
        String type = str(b, "type"), key;
        if ("phone".equals(type)) {
            String phoneId = str(b, "phone_id");
            // An empty phone_id falls back to the phone id stored when the client registered;
            // clientValid has already shown that client exists, so the lookup is not null.
            key = "device:" + (phoneId.isEmpty() ? clients.get(num(b, "client_id"))[1] : phoneId);
        } else if ("wx".equals(type) || "qq".equals(type)) {
            if (str(b, "openid").isEmpty()) return fieldError("openid", "openid不能为空");
            key = type + ":" + str(b, "openid");
        } else {
            return fieldError("type", "登录类型无效");
        }
        User user = users.computeIfAbsent(key, k -> new User(++nextId));
        // Empty nickname or avatar_url leave the stored values as they were.
        if (!str(b, "nickname").isEmpty()) user.nickname = str(b, "nickname");
        if (!str(b, "avatar_url").isEmpty()) user.avatarUrl = str(b, "avatar_url");
        JsonObject r = token(user);
        r.addProperty("id", user.id);
        r.addProperty("username", user.username);
        r.addProperty("nickname", user.nickname);
        r.addProperty("avatar_url", user.avatarUrl);
        return json(200, r);
    }

    private JsonObject token(User user) {
        String accessToken = hex(32);
        tokens.put(accessToken, user);
        // expires_in is one year in seconds, 365 × 86400 = 31536000.
        return obj("token_type", "Bearer", "expires_in", 31536000, "access_token", accessToken,
                "refresh_token", hex(32));
    }

    private Reply wxAccessToken(Map<String, String> q) {
        // String.valueOf turns a missing code into "null", which matches no hex code; the code is
        // removed before grant_type is checked, so a request with a wrong grant_type still uses it
        // up.
        String openId = wxCodes.remove(String.valueOf(q.get("code")));
        if (openId == null || !"authorization_code".equals(q.get("grant_type"))) {
            // Errors come back with HTTP 200 and an errcode in the body, in WeChat's own error
            // shape.
            return json(200, obj("errcode", 40029, "errmsg", "invalid code"));
        }
        String accessToken = hex(32);
        wxTokens.put(accessToken, openId);
        return json(200, obj("access_token", accessToken, "expires_in", 7200, "refresh_token", hex(32),
                "openid", openId, "scope", "snsapi_userinfo", "unionid", "u" + openId));
    }

    private Reply wxUserInfo(Map<String, String> q) {
        String openId = wxTokens.get(String.valueOf(q.get("access_token")));
        // The access token must exist and belong to the openid given in the query.
        if (openId == null || !openId.equals(q.get("openid"))) {
            return json(200, obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid"));
        }
        return json(200, obj("openid", openId, "nickname", wxNames.get(openId), "sex", 0, "language", "zh_CN",
                "province", "", "city", "", "country", "CN", "privilege", new JsonArray(), "unionid", "u" + openId,
                "headimgurl", baseUrl() + "/files/avatar/" + openId + ".png"));
    }

    // ---- specs and photos ----

    private JsonArray specs() {
        JsonArray specs = data.getAsJsonArray("specs").deepCopy();
        // "print" is removed from the copy only; makePhoto and createOrder still read it from the
        // stored specs.
        specs.forEach(spec -> spec.getAsJsonObject().remove("print"));
        return specs;
    }

    /** Makes one photo per background colour: a watermarked preview, and a watermarked print sheet if printable. */
    private Reply makePhoto(User user, JsonObject b) {
        JsonObject spec = find(data.getAsJsonArray("specs"), "id", str(b, "spec_id"));
        if (spec == null) return message(422, "未找到该尺寸");
        // A picture that cannot be decoded gives null and so a 422.
        BufferedImage source = PhotoMaker.decode(str(b, "pic"));
        if (source == null) return message(422, "图片无法识别");
        Pic pic = new Pic();
        pic.owner = user;
        pic.spec = spec;
        pic.source = source;
        String picId = hex(8);
        pics.put(picId, pic);
        lastPic = pic;
        boolean print = spec.get("print").getAsBoolean();
        JsonArray colors = data.getAsJsonArray("colors"), made = new JsonArray();
        // Colour index i names both the file paths and the index field, which createOrder, make
        // and orderPhoto later use to rebuild the same colour.
        for (int i = 0; i < colors.size(); i++) {
            JsonObject color = colors.get(i).getAsJsonObject();
            BufferedImage photo = make(pic, i);
            String url = put("/files/" + picId + "/" + i + ".jpg", PhotoMaker.watermark(photo));
            String printPath = "/files/" + picId + "/" + i + "_print.jpg";
            // A spec that cannot print gets "" for url_print and no sheet is stored.
            String printUrl = print ? put(printPath, PhotoMaker.watermark(PhotoMaker.sheet(photo))) : "";
            pic.previews.add(url);
            made.add(obj("title", color.get("title").getAsString(), "color", color.get("color").getAsString(),
                    "index", i, "url", url, "url_print", printUrl));
        }
        return json(200, obj("message", "制作成功", "pic_id", picId, "is_print", print ? 1 : 0, "wm", made));
    }

    private BufferedImage make(Pic pic, int colorIndex) {
        int[] px = PhotoMaker.pixels(pic.spec.get("size").getAsString());
        // Color.decode reads the stored string as a decimal, hex (0x or #) or octal integer.
        String color = data.getAsJsonArray("colors").get(colorIndex).getAsJsonObject().get("color").getAsString();
        return PhotoMaker.make(pic.source, px[0], px[1], Color.decode(color));
    }

    private String put(String path, BufferedImage image) {
        files.put(path, PhotoMaker.encode(image, "jpg"));
        // The returned URL is absolute, built from this server's base URL.
        return baseUrl() + path;
    }

    /** The paid picture of an order: the clean photo (download) or the clean print sheet (print). */
    private Reply orderPhoto(User user, Map<String, String> q) {
        Order order = ownOrder(user, q.get("order_id"));
        if (order == null) return message(404, "订单不存在");
        String status = status(order);
        // An unpaid or closed order is still a 200, with its status, saved_id 0 and an empty
        // photo_url.
        if (!"success".equals(status) && !"wait_handle".equals(status)) {
            return json(200, obj("status", status, "message", "订单未支付", "saved_id", 0, "photo_url", ""));
        }
        // The clean picture is made once; later calls return the same URL and saved id.
        if (order.photoUrl == null) {
            BufferedImage photo = make(order.pic, order.index);
            String path = "/files/order/" + order.info.get("order_id").getAsString() + "/" + hex(8) + ".jpg";
            // Print orders get the print sheet, the others the single photo, and neither carries
            // the watermark the previews have.
            order.photoUrl = put(path, order.info.get("is_print").getAsInt() == 1 ? PhotoMaker.sheet(photo) : photo);
            order.savedId = ++nextId;
        }
        return json(200, obj("status", status, "message", "", "saved_id", order.savedId, "photo_url", order.photoUrl));
    }

    private Reply photoSaved(User user, JsonObject b) {
        for (Order order : orders.values()) {
            // savedId 0 marks an order whose picture was never made, so a saved_id of 0, or a
            // missing one (-1), matches nothing.
            if (order.owner == user && order.savedId != 0 && order.savedId == num(b, "saved_id")) {
                order.savedStatus = str(b, "saved_status");
                return message(200, "已记录");
            }
        }
        return message(404, "记录不存在");
    }

    // ---- orders ----

    private Order ownOrder(User user, String orderId) {
        Order order = orders.get(orderId);
        // Another user's order is treated as not existing.
        return order != null && order.owner == user ? order : null;
    }

    private static String status(Order order) {
        return order.info.get("status").getAsString();
    }

    /** The user's orders, newest first; with order_id, a list of just that order. */
    private Reply listOrders(User user, Map<String, String> q) {
        List<Order> mine = new ArrayList<>();
        for (Order order : orders.values()) {
            // With order_id, only the order stored under that id can match, so an unknown id
            // yields an empty list rather than an error.
            if (order.owner == user && (!q.containsKey("order_id") || order == orders.get(q.get("order_id")))) {
                // Inserting at the front reverses the map's creation order, giving newest first.
                mine.add(0, order);
            }
        }
        JsonArray list = new JsonArray();
        mine.forEach(order -> list.add(order.info.deepCopy()));
        return json(200, list);
    }

    private Reply createOrder(User user, JsonObject b) {
        JsonObject product = find(data.getAsJsonArray("products"), "id", str(b, "product_id"));
        if (product == null) return message(422, "商品不存在");
        Pic pic = pics.get(str(b, "pic_id"));
        // Missing fields read as -1, which fails the index and quantity checks below.
        int index = num(b, "index"), quantity = num(b, "quantity");
        if (pic == null || pic.owner != user || index < 0 || index >= pic.previews.size()) {
            return message(422, "照片不存在");
        }
        if (quantity < 1) return message(422, "数量无效");
        // Only products of type "2" are posted: they need a printable spec, one of the user's
        // addresses and an express option.
        boolean post = "2".equals(product.get("type").getAsString());
        JsonObject address = null, express = null;
        if (post) {
            if (!pic.spec.get("print").getAsBoolean()) return message(422, "该尺寸不支持冲印");
            for (JsonObject a : user.addresses) {
                if (a.get("id").getAsInt() == num(b, "address_id")) address = a;
            }
            if (address == null) return message(422, "请选择收货地址");
            express = find(data.getAsJsonArray("express"), "id", str(b, "express_id"));
            if (express == null) return message(422, "请选择快递");
        }
        BigDecimal expressPrice = express == null ? BigDecimal.ZERO : express.get("price").getAsBigDecimal();
        // Example: price 10, express 8, append_price 5 and quantity 3 give 10 + 8 + 5 × (3 - 1) =
        // 28.
        BigDecimal total = product.get("price").getAsBigDecimal().add(expressPrice)
                .add(product.get("append_price").getAsBigDecimal().multiply(BigDecimal.valueOf(quantity - 1)));
        // Fourteen digits of local time to the second plus the shared counter, so two orders in
        // the same second still get different ids.
        String now = now(), orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++nextId);
        Order order = new Order();
        order.owner = user;
        order.pic = pic;
        order.index = index;
        // Any pay_type other than "alipay" is treated as WeChat.
        order.payType = "alipay".equals(str(b, "pay_type")) ? "alipay" : "wx";
        order.info = obj("preview", pic.previews.get(index), "order_id", orderId, "created_at", now,
                "status", "wait_pay", "status_msg", "待支付", "updated_at", now,
                "product_id", product.get("id").getAsString(), "product_type", product.get("type").getAsInt(),
                "is_print", post ? 1 : 0, "is_post", post ? 1 : 0,
                "spec_id", pic.spec.get("id").getAsString(), "spec_name", pic.spec.get("title").getAsString(),
                "express_name", express == null ? "" : express.get("title").getAsString(), "express_code", "",
                "quantity", quantity, "pay_price", total.doubleValue(), "express_price", expressPrice.doubleValue());
        if (address != null) {
            JsonObject copy = address.deepCopy();
            // In the order's copy the id moves to addressId; the stored address keeps its id.
            copy.add("addressId", new JsonPrimitive(copy.remove("id").getAsString()));
            order.info.add("address", copy);
        }
        orders.put(orderId, order);
        lastOrderId = orderId;
        return json(200, payReply(order));
    }

    /** What the app hands to the payment SDK: WeChat's PayReq fields as JSON, or Alipay's order string. */
    private JsonObject payReply(Order order) {
        String orderId = order.info.get("order_id").getAsString(), param;
        // Two decimals, so a pay_price of 28.0 becomes "28.00".
        String amount = String.format("%.2f", order.info.get("pay_price").getAsDouble());
        if ("wx".equals(order.payType)) {
            JsonObject req = obj("appid", WX_APP_ID, "partnerid", "1900000109", "prepayid", "wx" + orderId,
                    "package", "Sign=WXPay", "noncestr", hex(16), "timestamp", "" + Instant.now().getEpochSecond());
            // The sign is the upper-case MD5 of the request JSON, taken before sign is added,
            // followed by the amount.
            req.addProperty("sign", md5((req + amount).getBytes(UTF_8)).toUpperCase());
            param = GSON.toJson(req);
        } else {
            String content = GSON.toJson(obj("out_trade_no", orderId, "total_amount", amount,
                    "subject", order.info.get("spec_name").getAsString(), "product_code", "QUICK_MSECURITY_PAY"));
            param = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(content, UTF_8) + "&charset=utf-8"
                    + "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + URLEncoder.encode(now(), UTF_8)
                    + "&version=1.0";
            // The sign is an MD5 over the whole parameter string and is appended last, after every
            // other field.
            param += "&sign=" + md5(param.getBytes(UTF_8));
        }
        return obj("order_id", orderId, "pay_type", order.payType, "pay_param", param);
    }

    private Reply closeOrder(User user, JsonObject b) {
        Order order = ownOrder(user, str(b, "order_id"));
        if (order == null) return message(404, "订单不存在");
        // Only wait_pay orders close; once closed, payOrder and markPaid both refuse them.
        if (!"wait_pay".equals(status(order))) return message(422, "订单当前状态不能关闭");
        setStatus(order, "close", "已关闭");
        return json(200, obj("message", "订单已关闭", "order_id", order.info.get("order_id").getAsString()));
    }

    private Reply payOrder(User user, Map<String, String> q) {
        Order order = ownOrder(user, q.get("order_id"));
        if (order == null) return message(404, "订单不存在");
        if (!"wait_pay".equals(status(order))) return message(422, "订单已支付或已关闭");
        // Each call builds a new reply with a fresh nonce, timestamp and sign for the same order
        // id.
        return json(200, payReply(order));
    }

    private void setStatus(Order order, String status, String statusMsg) {
        order.info.addProperty("status", status);
        order.info.addProperty("status_msg", statusMsg);
        order.info.addProperty("updated_at", now());
    }

    // ---- user, addresses, feedback ----

    private Reply userInfo(User user) {
        JsonArray addresses = new JsonArray();
        user.addresses.forEach(a -> addresses.add(a.deepCopy()));
        return json(200, obj("id", user.id, "username", user.username, "nickname", user.nickname,
                "avatar_url", user.avatarUrl, "address", addresses));
    }

    /** Adds an address (address null) or overwrites one; tel, name, province and street are required. */
    private Reply saveAddress(User user, JsonObject address, JsonObject b) {
        String[][] required = {{"tel", "请填写手机号"}, {"name", "请填写收货人"}, {"province", "请选择所在地区"},
                {"street", "请填写详细地址"}};
        for (String[] field : required) {
            // isBlank makes a whitespace-only value count as missing; the first missing field in
            // the order tel, name, province, street is the one reported.
            if (str(b, field[0]).isBlank()) return fieldError(field[0], field[1]);
        }
        boolean add = address == null;
        if (add) {
            // The new id comes from the shared counter.
            address = obj("id", ++nextId);
            user.addresses.add(address);
        }
        for (String field : new String[]{"name", "tel", "province", "city", "area", "street"}) {
            // city and area are optional and written as "" when absent, so a PUT that leaves them
            // out clears them.
            address.addProperty(field, str(b, field));
        }
        return add ? json(200, obj("message", "添加成功", "address_id", address.get("id").getAsString()))
                : message(200, "修改成功");
    }

    private Reply addFeedback(JsonObject b) {
        if (str(b, "content").isBlank()) return fieldError("content", "反馈内容不能为空");
        feedback.add(str(b, "content"));
        return message(200, "感谢您的反馈，我们会尽快处理");
    }

    // ---- helpers ----

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            // JsonElements go in as they are and Numbers as numbers; anything else, Booleans and
            // null included, goes through String.valueOf, so null is stored as the string "null".
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            // The first match wins, and values are compared as strings, so a numeric id 3 in the
            // data matches the string "3".
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        // A missing or JSON-null field gives "", a primitive its string form (5 gives "5"), and an
        // object or array its JSON text.
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject b, String key) {
        try {
            // The value is parsed as a double and truncated, so "3.7" gives 3 and 1e10 saturates
            // to Integer.MAX_VALUE; "" or text throws and gives -1.
            return (int) Double.parseDouble(str(b, key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, GSON.toJson(body).getBytes(UTF_8), "application/json; charset=utf-8");
    }

    private static Reply message(int code, String message) {
        return json(code, obj("message", message));
    }

    /** 422 in the shape the app reads: message, and errors.{field}[0]. */
    private static Reply fieldError(String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        return json(422, obj("message", message, "errors", obj(field, messages)));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        // Two hex characters per byte, so hex(16) gives 32 characters.
        return HexFormat.of().formatHex(b);
    }

    private static String md5(byte[] bytes) {
        try {
            // Every Java platform is required to provide MD5, so this catch is not expected to
            // run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
