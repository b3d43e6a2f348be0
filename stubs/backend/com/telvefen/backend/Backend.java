/*
 * Stand-in for the merchant back end at Api.api, which can't be had here: a small HTTP server on
 * 127.0.0.1 that the app reaches through the JVM's proxy settings (so every request arrives with an
 * absolute URI and is routed by its path). Its one port is the proxy: an https:// request comes as a
 * CONNECT and is tunnelled to a TLS server with a certificate for Api.api's host, made at the first start
 * with the JDK's keytool (useAsProxy() points a client at it and trusts it); a plain http:// request goes to the plain one.
 * It keeps the business, members, times cards, orders and
 * records in memory, loaded fresh from stubs/backend/seed.json (or -Dbackend.seed=...) at every start,
 * and answers each endpoint the app calls from that state: payments lower the balance, a validated
 * order can't be validated again, reports and lists are summed from the records. It also serves the
 * seed's pictures (each a generated 48-pixel square of its own colour) and the pictures uploaded
 * through uploadMberLogoForBiz.ashx.
 */
package com.telvefen.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telvefen.manager.config.Api;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    private static final String PIC_HOST = "http://www.shop-images.example/";
    private static final String CARD = "会员卡", CASH = "现金", TIMES = "计次卡";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static SSLContext tls;

    private final JsonObject biz;
    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** recharges, consumes, validations, added, scores — each record has mDate and mTime. */
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final Map<String, Picture> pictures = new HashMap<>();
    private int uploads, nextConId = 1;
    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket front;
    private final ExecutorService pool;

    private record Picture(String type, byte[] bytes) {}
    private record Upload(String fileName, String type, byte[] bytes) {}

    /** Makes the server answer with this HTTP status and {"Desc": message}. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String desc) { super(desc); this.status = status; }
    }

    /** Request parameters; missing ones read as "". */
    @SuppressWarnings("serial")
    private static final class P extends HashMap<String, String> {
        String s(String k) { String v = get(k); return v == null ? "" : v.trim(); }
    }

    // ---------------------------------------------------------------- life cycle

    public static Backend start(int port) throws IOException {
        Path seed = Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        return new Backend(JsonParser.parseString(Files.readString(seed, UTF_8)).getAsJsonObject(), port);
    }

    private Backend(JsonObject seed, int port) throws IOException {
        biz = seed.getAsJsonObject("business");
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            members.put(s(m, "Phone"), m);
            for (JsonElement c : m.getAsJsonArray("cards")) nextConId = Math.max(nextConId, i(c.getAsJsonObject(), "ConID") + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) orders.put(s(e.getAsJsonObject(), "orderID"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("records").entrySet()) {
            List<JsonObject> l = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(r -> l.add(r.getAsJsonObject()));
            records.put(e.getKey(), l);
        }
        collectPictures(seed);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        secure = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        for (HttpServer s : List.of(server, secure)) {
            s.setExecutor(pool);
            s.createContext("/", this::serve);
            s.start();
        }
        front = new ServerSocket(port, 50, loopback);
        pool.execute(this::accept);
    }

    public int port() { return front.getLocalPort(); }

    public void stop() {
        try { front.close(); } catch (IOException ignored) { }
        server.stop(0);
        secure.stop(0);
        pool.shutdownNow();
    }

    /** Points this JVM's HTTP and HTTPS proxy settings at the stand-in and trusts its certificate (a test's or a start's client side). */
    public void useAsProxy() throws IOException {
        for (String scheme : List.of("http", "https")) {
            System.setProperty(scheme + ".proxyHost", front.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            String host = URI.create(Api.api).getHost();
            char[] pass = "backend".toCharArray();
            Path store = Files.createTempDirectory("backend").resolve("tls.p12");
            try {
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                        "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-storetype", "PKCS12",
                        "-keystore", store.toString(), "-storepass", new String(pass))
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) { keys.load(in, pass); }
                KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                km.init(keys, pass);
                TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                tm.init(keys);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                try { pool.execute(() -> relay(client)); } catch (RejectedExecutionException stopped) { client.close(); }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A CONNECT is answered and tunnelled to the TLS server; any other request goes to the plain server as it came. */
    private void relay(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, n = 0; n < 4 && (b = in.read()) >= 0; n = b == '\r' || b == '\n' ? n + 1 : 0) head.write(b);
            boolean connect = head.toString(ISO_8859_1).startsWith("CONNECT ");
            try (Socket inner = new Socket(front.getInetAddress(), (connect ? secure : server).getAddress().getPort())) {
                if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                else inner.getOutputStream().write(head.toByteArray());
                pool.execute(() -> copy(inner, client));
                copy(client, inner);
            }
        } catch (IOException | RejectedExecutionException ignored) {
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) { }
        try { from.close(); to.close(); } catch (IOException ignored) { }
    }

    /** A copy of the stored member with that phone, or null. */
    public synchronized JsonObject member(String phone) {
        JsonObject m = members.get(phone);
        return m == null ? null : m.deepCopy();
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend listening on 127.0.0.1:" + b.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!name.toLowerCase(Locale.ROOT).endsWith(".ashx")) { picture(ex, name); return; }
            int status = 200;
            JsonObject reply;
            try {
                P p = new P();
                form(ex.getRequestURI().getRawQuery(), p);
                byte[] body = ex.getRequestBody().readAllBytes();
                String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
                Upload up = null;
                if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) up = multipart(body, ct, p);
                else form(new String(body, UTF_8), p);
                reply = call(name.substring(0, name.length() - 5), p, up);
            } catch (Fail f) {
                status = f.status;
                reply = obj("Desc", f.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                reply = obj("Desc", "服务器错误: " + e);
            }
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized void picture(HttpExchange ex, String name) throws IOException {
        Picture pic = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()) ? pictures.get(name) : null;
        if (pic == null) send(ex, 404, "application/json; charset=utf-8", GSON.toJson(obj("Desc", "图片不存在")).getBytes(UTF_8));
        else send(ex, 200, pic.type(), pic.bytes());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private static void form(String s, P p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8);
            if (!k.isEmpty()) p.put(k.trim(), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
    }

    /** Fields go into p; the (last) file part is returned. Works on ISO-8859-1 text so bytes survive. */
    private static Upload multipart(byte[] body, String ct, P p) {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) throw new Fail(400, "multipart 缺少 boundary");
        Upload up = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
            String data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attr(head, "name"), file = attr(head, "filename");
            Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
            String type = tm.find() ? tm.group(1).trim() : "application/octet-stream";
            if (type.equalsIgnoreCase("application/octet-stream"))
                type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(Objects.toString(file, "")), "image/jpeg");
            if (file != null) up = new Upload(file, type, data.getBytes(ISO_8859_1));
            else if (name != null) p.put(name.trim(), new String(data.getBytes(ISO_8859_1), UTF_8));
        }
        return up;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized JsonObject call(String endpoint, P p, Upload up) {
        String ep = endpoint.toLowerCase(Locale.ROOT);
        boolean bizKnown = s(biz, "bid").equals(p.s("bid"));
        switch (ep) {
            case "getbizoperator": {
                JsonArray l = new JsonArray();
                if (bizKnown) for (JsonObject o : list(biz, "operators")) l.add(obj("Operator", s(o, "Operator"), "opLevel", i(o, "opLevel")));
                return obj("Operator", obj("Lists", l));
            }
            case "getopdepartment": {
                JsonObject o = bizKnown ? operator(p.s("op")) : null;
                JsonArray l = new JsonArray();
                if (o != null) for (JsonObject d : list(biz, "departments"))
                    if (o.getAsJsonArray("dpts").contains(d.get("ID"))) l.add(obj("ID", i(d, "ID"), "DPTName", s(d, "DPTName")));
                return obj("Dpt", l);
            }
            case "bizlogin": {
                JsonObject o = bizKnown ? operator(p.s("Operator")) : null;
                if (!bizKnown) return obj("ID", 1, "Desc", "商家不存在");
                if (o == null || !String.valueOf(i(o, "opLevel")).equals(p.s("opLevel"))) return obj("ID", 1, "Desc", "操作员不存在");
                if (!s(o, "password").equals(p.get("pwd"))) return obj("ID", 1, "Desc", "密码错误");
                return obj("ID", 0, "Desc", "登录成功");
            }
        }
        if (p.containsKey("bid") && !bizKnown) throw new Fail(404, "商家不存在");
        switch (ep) {
            case "editpwdforbiznew": {
                JsonObject o = operator(p.s("op"));
                if (o == null || !s(o, "password").equals(p.get("opwd")) || p.s("npwd").isEmpty()) return obj("result", "1");
                o.addProperty("password", p.get("npwd"));
                return obj("result", "0");
            }
            case "getbizloginedinfo": return loginedInfo(p);
            case "getmbernicknameforandroid":
            case "getmbernicknamefortcardforandroid": return cardInfo(p);
            case "activecard": {
                JsonObject m = find(p.s("phone"), true);
                if (m == null) return obj("Flag", 2, "Desc", "会员不存在");
                if (active(m)) return obj("Flag", 1, "Desc", "会员卡已激活");
                m.addProperty("active", true);
                return obj("Flag", 0, "Desc", "激活成功");
            }
            case "mberconsumesubmit": return consume(p);
            case "mberrechargesubmitforapp": return recharge(p);
            case "gettimescardremain": return timesCards(p);
            case "consumedfortimescard": return consumeTimes(p);
            case "rechargedfortimescard": return rechargeTimes(p);
            case "getbizlevelset": {
                JsonArray l = new JsonArray();
                for (JsonObject v : list(biz, "levels")) l.add(obj("ID", i(v, "ID"), "mLevel", i(v, "mLevel"), "LevelName", s(v, "LevelName")));
                return obj("MberLevelSet", obj("Count", l.size(), "Lists", l));
            }
            case "getmbernicknameforscore": {
                JsonObject m = find(p.s("phone"), "1".equals(p.s("isScaner")));
                if (m == null) return obj("Flag", 2, "Desc", "会员不存在");
                if (!active(m)) return obj("Flag", 1, "Desc", "会员卡未激活", "Phone", s(m, "Phone"));
                return obj("Flag", 0, "Desc", "", "mberNick", s(m, "mberNick"), "Score", i(m, "Score"), "Phone", s(m, "Phone"),
                        "memo", s(m, "memo"), "Sex", s(m, "Sex"), "Birthday", s(m, "Birthday"));
            }
            case "bpmberadded": return addMember(p);
            case "uploadmberlogoforbiz": {
                if (up == null || up.bytes().length == 0) throw new Fail(400, "没有上传图片");
                String fn = up.fileName(), ext = fn.lastIndexOf('.') > 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
                String pic = "m" + (++uploads) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
                pictures.put(pic, new Picture(up.type(), up.bytes()));
                return obj("Flag", 0, "Pic", pic);
            }
            case "exchangescore": {
                JsonObject m = find(p.s("phone"), false);
                if (m == null) return obj("Flag", 1, "Desc", "会员不存在");
                if (!active(m)) return obj("Flag", 1, "Desc", "会员卡未激活");
                int score = count(p.s("score"), 0);
                if (score <= 0) return obj("Flag", 1, "Desc", "兑换积分无效");
                if (i(m, "Score") < score) return obj("Flag", 1, "Desc", "积分不足");
                m.addProperty("Score", i(m, "Score") - score);
                record("scores", obj("mPhone", s(m, "Phone"), "Score", score, "memo", p.s("memo"), "op", opName(p)));
                return obj("Flag", 0, "Desc", "兑换成功");
            }
            case "getorderdetail": {
                JsonObject o = orders.get(p.s("id"));
                if (o == null) throw new Fail(404, "订单不存在");
                return obj("Desc", "", "comABB", s(biz, "comABB"), "BizID", s(biz, "bid"), "orderID", s(o, "orderID"),
                        "orderTime", s(o, "orderTime"), "conTime", s(o, "conTime"), "oTotal", d(o, "oTotal"), "Total", d(o, "Total"),
                        "verifyCode", s(o, "verifyCode"), "MSG", s(o, "MSG"), "tState", validated(o) ? "已验证" : "未验证",
                        "endTime", s(o, "endTime"), "SubNode", obj("Lists", o.getAsJsonArray("goods").deepCopy()));
            }
            case "bizodrvcok": {
                JsonObject o = orders.get(p.s("id"));
                if (o == null) return obj("Flag", "2", "Desc", "订单不存在");
                if (validated(o)) return obj("Flag", "1", "Desc", "订单已验证");
                if (!s(o, "endTime").isEmpty() && today().compareTo(s(o, "endTime")) > 0) return obj("Flag", "1", "Desc", "订单已过期");
                o.addProperty("validated", true);
                o.addProperty("conTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                record("validations", obj("OrderID", s(o, "orderID"), "paid", d(o, "oTotal"), "total", d(o, "Total"), "op", opName(p), "dpt", p.s("dpt")));
                return obj("Flag", "0", "Desc", "验证成功");
            }
            case "getmyreports": return reports(p);
            case "getrecforrecharge": {
                List<JsonObject> l = span(p, "recharges");
                double c1 = sum(l, "cashed", null), c2 = sum(l, "gived", null);
                return page(p, l, r -> obj("mPhone", s(r, "mPhone"), "C1", fmt(d(r, "cashed")), "C2", fmt(d(r, "gived")),
                        "C3", fmt(d(r, "cashed") + d(r, "gived")), "mDate", s(r, "mDate"), "mTime", s(r, "mTime")),
                        obj("T1", fmt(c1), "T2", fmt(c2), "T3", fmt(c1 + c2)));
            }
            case "getrecforconsume": {
                List<JsonObject> l = span(p, "consumes");
                return page(p, l, r -> obj("mPhone", s(r, "mPhone"), "C1", TIMES.equals(s(r, "kind")) ? i(r, "uses") + "次" : fmt(d(r, "amount")),
                        "C2", s(r, "kind"), "mDate", s(r, "mDate"), "mTime", s(r, "mTime")),
                        obj("T1", fmt(sum(l, "amount", CARD)), "T2", fmt(sum(l, "amount", CASH))));
            }
            case "getrecfororderv": {
                List<JsonObject> l = span(p, "validations");
                return page(p, l, r -> obj("OrderID", s(r, "OrderID"), "C1", fmt(d(r, "paid")), "C2", s(r, "op"), "mDate", s(r, "mDate"), "mTime", s(r, "mTime")),
                        obj("T1", String.valueOf(l.size()), "T2", fmt(sum(l, "paid", null))));
            }
            case "getrecformberadded": {
                List<JsonObject> l = span(p, "added");
                return page(p, l, r -> obj("mPhone", s(r, "mPhone"), "C1", s(r, "level"), "C2", fmt(d(r, "ac")), "mDate", s(r, "mDate"), "mTime", s(r, "mTime")),
                        obj("T1", String.valueOf(l.size()), "T2", fmt(sum(l, "ac", null))));
            }
            case "getscoredlists": {
                List<JsonObject> l = span(p, "scores");
                return page(p, l, r -> obj("mPhone", s(r, "mPhone"), "Score", String.valueOf(i(r, "Score")), "memo", s(r, "memo"), "mDate", s(r, "mDate"), "mTime", s(r, "mTime")),
                        obj("T1", fmt(sum(l, "Score", null))));
            }
            default: throw new Fail(404, "接口不存在: " + endpoint + ".ashx");
        }
    }

    private JsonObject loginedInfo(P p) {
        JsonObject o = operator(p.s("op"));
        if (o == null) throw new Fail(404, "操作员不存在");
        LocalDate t = LocalDate.now();
        List<JsonObject> re = span("recharges", t, t), co = span("consumes", t, t);
        JsonArray l = new JsonArray();
        l.add(obj("comABB", s(biz, "comABB"), "Logo", s(biz, "Logo"), "opLevel", s(o, "role")));
        return obj("Nodes", obj("Lists", l, "reCard", biz.get("reCard").getAsBoolean(), "tcCard", biz.get("tcCard").getAsBoolean(),
                "todayRe", fmt(sum(re, "cashed", null) + sum(re, "gived", null)), "todayCo", fmt(sum(co, "amount", CARD)),
                "todayOd", String.valueOf(span("validations", t, t).size()), "todayCa", fmt(sum(co, "amount", CASH))));
    }

    private JsonObject cardInfo(P p) {
        JsonObject m = find(p.s("phone"), "1".equals(p.s("isScaner")));
        if (m == null) return obj("Flag", 2, "Desc", "会员不存在");
        if (!active(m)) return obj("Flag", 1, "Desc", "会员卡未激活", "Phone", s(m, "Phone"));
        JsonObject lv = level(String.valueOf(i(m, "mLevel")));
        return obj("Flag", 0, "Desc", "", "mberNick", s(m, "mberNick"), "LevelName", lv == null ? "" : s(lv, "LevelName"),
                "acBalance", d(m, "acBalance"), "Discount", lv == null ? 10.0 : d(lv, "Discount"), "Phone", s(m, "Phone"));
    }

    private JsonObject consume(P p) {
        JsonObject m = find(p.s("phone"), false);
        if (m == null) return obj("Flag", "2", "Desc", "会员不存在");
        if (!active(m)) return obj("Flag", "1", "Desc", "会员卡未激活");
        double cm = money(p.s("cm"), 0);
        String kind = "2".equals(p.s("ct")) ? CARD : "1".equals(p.s("ct")) ? CASH : null;
        if (cm <= 0) return obj("Flag", "1", "Desc", "金额无效");
        if (kind == null) return obj("Flag", "1", "Desc", "支付方式无效");
        if (kind.equals(CARD)) {
            if (d(m, "acBalance") < cm) return obj("Flag", "1", "Desc", "余额不足");
            m.addProperty("acBalance", dec(d(m, "acBalance") - cm));
        }
        record("consumes", obj("mPhone", s(m, "Phone"), "kind", kind, "amount", cm, "wm", money(p.s("wm"), cm), "op", opName(p)));
        return obj("Flag", "0", "Desc", "支付成功");
    }

    private JsonObject recharge(P p) {
        JsonObject m = find(p.s("phone"), false);
        if (m == null) return obj("Flag", "2", "Desc", "会员不存在");
        if (!active(m)) return obj("Flag", "1", "Desc", "会员卡未激活");
        double cashed = money(p.s("cashed"), 0), gived = money(p.s("gived"), 0);
        if (cashed + gived <= 0) return obj("Flag", "1", "Desc", "金额无效");
        m.addProperty("acBalance", dec(d(m, "acBalance") + cashed + gived));
        record("recharges", obj("mPhone", s(m, "Phone"), "cashed", cashed, "gived", gived, "op", opName(p)));
        return obj("Flag", "0", "Desc", "充值成功");
    }

    private JsonObject timesCards(P p) {
        JsonArray l = new JsonArray();
        if ("1".equals(p.s("t"))) {
            for (JsonObject sv : list(biz, "services")) l.add(obj("ID", i(sv, "ID"), "cName", s(sv, "cName")));
        } else {
            JsonObject m = find(p.s("phone"), false);
            if (m == null) throw new Fail(404, "会员不存在");
            for (JsonObject sv : list(biz, "services")) {
                JsonArray cards = new JsonArray();
                for (JsonObject c : list(m, "cards"))
                    if (i(c, "ServiceID") == i(sv, "ID")) cards.add(obj("ConID", i(c, "ConID"), "CardType", i(c, "CardType"),
                            "remainT", String.valueOf(i(c, "remainT")), "EndedTime", s(c, "EndedTime"), "TotalTimes", i(c, "TotalTimes"), "cName", s(sv, "cName")));
                if (cards.size() > 0) l.add(obj("ID", i(sv, "ID"), "cName", s(sv, "cName"), "Lists", cards));
            }
        }
        return obj("Nodes", obj("List", l));
    }

    /** cm = "|ConID,count|ConID,count|": all or nothing. */
    private JsonObject consumeTimes(P p) {
        JsonObject m = find(p.s("phone"), false);
        if (m == null) return obj("Flag", "2", "Desc", "会员不存在");
        if (!active(m)) return obj("Flag", "1", "Desc", "会员卡未激活");
        Map<Integer, Integer> want = new LinkedHashMap<>();
        for (String item : p.s("cm").split("\\|")) {
            if (item.isBlank()) continue;
            String[] f = item.split(",");
            int id = f.length == 2 ? count(f[0], -1) : -1, n = f.length == 2 ? count(f[1], -1) : -1;
            if (id < 0 || n <= 0) return obj("Flag", "1", "Desc", "消费项目无效: " + item);
            want.merge(id, n, Integer::sum);
        }
        if (want.isEmpty()) return obj("Flag", "1", "Desc", "请先选择消费项目");
        for (Map.Entry<Integer, Integer> e : want.entrySet()) {
            JsonObject c = list(m, "cards").stream().filter(x -> i(x, "ConID") == e.getKey()).findFirst().orElse(null);
            if (c == null) return obj("Flag", "1", "Desc", "计次卡 " + e.getKey() + " 不属于该会员");
            int type = i(c, "CardType");
            if (type != 3 && today().compareTo(s(c, "EndedTime")) > 0) return obj("Flag", "1", "Desc", "计次卡 " + e.getKey() + " 已过期");
            if (type != 2 && e.getValue() > i(c, "remainT")) return obj("Flag", "1", "Desc", "计次卡 " + e.getKey() + " 剩余次数不足");
        }
        int uses = 0;
        StringBuilder memo = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : want.entrySet()) {
            JsonObject c = list(m, "cards").stream().filter(x -> i(x, "ConID") == e.getKey()).findFirst().orElseThrow();
            if (i(c, "CardType") != 2) c.addProperty("remainT", i(c, "remainT") - e.getValue());
            uses += e.getValue();
            memo.append(memo.length() > 0 ? "，" : "").append(serviceName(i(c, "ServiceID"))).append("×").append(e.getValue());
        }
        record("consumes", obj("mPhone", s(m, "Phone"), "kind", TIMES, "uses", uses, "memo", memo.toString(), "op", opName(p)));
        return obj("Flag", "0", "Desc", "消费成功");
    }

    /** re = "|cardType,serviceId,count,endDate|": one new card per item; am = money paid. */
    private JsonObject rechargeTimes(P p) {
        JsonObject m = find(p.s("phone"), false);
        if (m == null) return obj("Flag", "2", "Desc", "会员不存在");
        if (!active(m)) return obj("Flag", "1", "Desc", "会员卡未激活");
        double am = money(p.s("am"), 0);
        JsonArray add = new JsonArray();
        for (String item : p.s("re").split("\\|")) {
            if (item.isBlank()) continue;
            String[] f = item.split(",", -1);
            int type = f.length == 4 ? count(f[0], -1) : -1, sid = f.length == 4 ? count(f[1], -1) : -1, n = f.length == 4 ? count(f[2], -1) : -1;
            String end = f.length == 4 ? f[3].trim() : "";
            if (type < 1 || type > 3 || n < 0 || (type != 2 && n == 0)) return obj("Flag", "1", "Desc", "充值项目无效: " + item);
            if (serviceName(sid) == null) return obj("Flag", "1", "Desc", "服务项目不存在: " + sid);
            if (type != 3) {
                if (!end.matches("\\d{4}-\\d{2}-\\d{2}")) return obj("Flag", "1", "Desc", "有效期无效: " + end);
                if (today().compareTo(end) > 0) return obj("Flag", "1", "Desc", "有效期已过: " + end);
            }
            add.add(obj("ConID", nextConId + add.size(), "ServiceID", sid, "CardType", type, "remainT", n, "TotalTimes", n, "EndedTime", end));
        }
        if (add.size() == 0) return obj("Flag", "1", "Desc", "请先选择充值项目");
        nextConId += add.size();
        m.getAsJsonArray("cards").addAll(add);
        record("recharges", obj("mPhone", s(m, "Phone"), "cashed", am, "gived", 0.0, "kind", TIMES, "op", opName(p)));
        return obj("Flag", "0", "Desc", "充值成功");
    }

    private JsonObject addMember(P p) {
        String phone = p.s("phone");
        if (phone.isEmpty()) return obj("Flag", 1, "Desc", "请填写手机号码");
        if (members.containsKey(phone)) return obj("Flag", 1, "Desc", "会员已存在");
        JsonObject lv = level(p.s("level"));
        if (lv == null) return obj("Flag", 1, "Desc", "会员等级不存在");
        int score = count(p.s("score"), 0);
        double ac = money(p.s("ac"), 0);
        if (score < 0) return obj("Flag", 1, "Desc", "积分无效");
        String nick = p.s("nickname");
        members.put(phone, obj("Phone", phone, "Card", "", "mberNick", nick.isEmpty() ? phone : nick, "mLevel", i(lv, "mLevel"),
                "acBalance", ac, "Score", score, "Sex", p.s("sex"), "Birthday", p.s("birthday"), "memo", p.s("memo"),
                "active", true, "Logo", p.s("logo"), "cards", new JsonArray()));
        record("added", obj("mPhone", phone, "level", s(lv, "LevelName"), "ac", ac, "op", opName(p)));
        return obj("Flag", 0, "Desc", "添加成功");
    }

    private JsonObject reports(P p) {
        LocalDate st = date(p.s("st")), et = date(p.s("et"));
        List<JsonObject> re = span("recharges", st, et), co = span("consumes", st, et), va = span("validations", st, et),
                ad = span("added", st, et), sc = span("scores", st, et);
        double cashed = sum(re, "cashed", null), gived = sum(re, "gived", null), paid = sum(va, "paid", null), total = sum(va, "total", null);
        return obj("todayRe1", String.valueOf(re.size()), "todayRe2", fmt(cashed), "todayRe3", fmt(gived), "todayRe4", fmt(cashed + gived),
                "todayRe5", String.valueOf(co.size()), "todayRe6", fmt(sum(co, "amount", CARD)), "todayRe7", fmt(sum(co, "amount", CASH)),
                "todayRe8", String.valueOf(va.size()), "todayRe9", fmt(paid), "todayRe10", fmt(total), "todayRe11", fmt(total - paid),
                "todayRe12", String.valueOf(ad.size()), "todayRe13", fmt(sum(ad, "ac", null)), "todayRe14", fmt(sum(sc, "Score", null)));
    }

    // ---------------------------------------------------------------- state helpers

    /** The operator named op, or the owner when op is the business id. */
    private JsonObject operator(String op) {
        for (JsonObject o : list(biz, "operators"))
            if (s(o, "Operator").equals(op) || (i(o, "opLevel") == 1 && s(biz, "bid").equals(op))) return o;
        return null;
    }

    private String opName(P p) {
        JsonObject o = operator(p.s("op"));
        return o == null ? p.s("op") : s(o, "Operator");
    }

    /** By phone; a scanned code may also be the member's card code. */
    private JsonObject find(String key, boolean scanned) {
        JsonObject m = members.get(key);
        if (m == null && scanned && !key.isEmpty())
            for (JsonObject x : members.values()) if (key.equals(s(x, "Card"))) return x;
        return m;
    }

    private static boolean active(JsonObject m) { return m.get("active").getAsBoolean(); }

    private static boolean validated(JsonObject o) { return o.get("validated").getAsBoolean(); }

    private JsonObject level(String mLevel) {
        for (JsonObject v : list(biz, "levels")) if (String.valueOf(i(v, "mLevel")).equals(mLevel)) return v;
        return null;
    }

    private String serviceName(int id) {
        for (JsonObject sv : list(biz, "services")) if (i(sv, "ID") == id) return s(sv, "cName");
        return null;
    }

    private void record(String kind, JsonObject r) {
        LocalDateTime now = LocalDateTime.now();
        r.addProperty("mDate", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        r.addProperty("mTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
    }

    private List<JsonObject> span(P p, String kind) { return span(kind, date(p.s("st")), date(p.s("et"))); }

    /** Records of that kind dated st..et inclusive, newest first. */
    private List<JsonObject> span(String kind, LocalDate st, LocalDate et) {
        List<JsonObject> l = new ArrayList<>(records.getOrDefault(kind, List.of()));
        Collections.reverse(l);
        l.removeIf(r -> { LocalDate d = LocalDate.parse(s(r, "mDate")); return d.isBefore(st) || d.isAfter(et); });
        l.sort(Comparator.comparing((JsonObject r) -> s(r, "mDate") + " " + s(r, "mTime")).reversed());
        return l;
    }

    private static JsonObject page(P p, List<JsonObject> rows, Function<JsonObject, JsonObject> row, JsonObject node) {
        int size = count(p.s("pageSize"), 50), index = count(p.s("pageIndex"), 1);
        if (size <= 0) size = 50;
        JsonArray l = new JsonArray();
        for (int k = (Math.max(index, 1) - 1) * size; k < rows.size() && k < Math.max(index, 1) * size; k++) l.add(row.apply(rows.get(k)));
        return obj("Count", rows.size(), "Lists", l, "Node", node);
    }

    private static double sum(List<JsonObject> l, String key, String kind) {
        return l.stream().filter(r -> kind == null || kind.equals(s(r, "kind"))).mapToDouble(r -> r.has(key) ? d(r, key) : 0).sum();
    }

    private void collectPictures(JsonElement e) {
        if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(x -> collectPictures(x.getValue()));
        else if (e.isJsonArray()) e.getAsJsonArray().forEach(this::collectPictures);
        else if (e.isJsonPrimitive() && e.getAsString().startsWith(PIC_HOST)) {
            String name = e.getAsString().substring(PIC_HOST.length());
            pictures.put(name, new Picture("image/png", png(name)));
        }
    }

    /** A 48-pixel square of one colour, which the picture's name picks, so that different pictures tell apart. */
    private static byte[] png(String name) {
        int[] pixels = new int[48 * 48];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB(Math.floorMod(name.hashCode(), 12) / 12f, 0.6f, 0.85f));
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small JSON / value helpers

    private static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    private static int i(JsonObject o, String k) { return o.get(k).getAsInt(); }
    private static double d(JsonObject o, String k) { return o.get(k).getAsDouble(); }
    private static String today() { return LocalDate.now().toString(); }

    private static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        o.getAsJsonArray(k).forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    /** Builds an object from key, value pairs; a Double is money (at most 2 decimals, no ".0"). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v instanceof JsonElement ? (JsonElement) v : v instanceof Double ? new JsonPrimitive(dec((Double) v))
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v == null ? "" : v.toString()));
        }
        return o;
    }

    private static BigDecimal dec(double v) {
        BigDecimal b = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0) : b;
    }

    private static String fmt(double v) { return dec(v).toPlainString(); }

    /** A non-negative amount; blank gives dflt, anything else unreadable is a 400. */
    private static double money(String s, double dflt) {
        if (s.isEmpty()) return dflt;
        try {
            double v = Double.parseDouble(s);
            if (v >= 0 && !Double.isInfinite(v)) return dec(v).doubleValue();
        } catch (NumberFormatException ignored) { }
        throw new Fail(400, "金额无效: " + s);
    }

    /** A whole number; blank gives dflt, unreadable gives -1. */
    private static int count(String s, int dflt) {
        if (s.isBlank()) return dflt;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** yyyy-MM-dd or yyyy/MM/dd (a time after a space is ignored). */
    private static LocalDate date(String s) {
        try {
            String[] f = s.split(" ")[0].split("[-/]");
            return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } catch (RuntimeException e) {
            throw new Fail(400, "日期无效: " + s);
        }
    }
}
