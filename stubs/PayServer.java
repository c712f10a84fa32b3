/*
 * Stand-in for the game's pay server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers GET /payment/weixinself/payorder?appid=…&order=… with the fields of a WeChat
 * PayReq for that order, signed with this stand-in's own merchant key, or with retcode and retmsg
 * when the order is missing. It places no order with WeChat's pay service.
 * Start by hand: java stubs/PayServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class PayServer {

    public static final String PATH = "/payment/weixinself/payorder";
    public static final String PARTNER_ID = "1900000000";
    private static final String MERCHANT_KEY = "stand-in-merchant-key";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("pay server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, PayServer::payOrder);
        server.start();
        return server;
    }

    private static void payOrder(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String order = query.get("order");
        Map<String, String> answer = new TreeMap<>();
        if (order == null || order.isEmpty()) {
            answer.put("retcode", "-1");
            answer.put("retmsg", "missing order");
        } else {
            answer.put("appid", query.getOrDefault("appid", ""));
            answer.put("partnerid", PARTNER_ID);
            answer.put("prepayid", prepayId(order));
            answer.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            answer.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            answer.put("package", "Sign=WXPay");
            answer.put("sign", sign(answer));
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : answer.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The prepaid order's id: the same order always gets the same one. */
    public static String prepayId(String order) {
        return "wx" + md5(order).substring(0, 30);
    }

    /** Upper-case MD5 of the fields as key=value, sorted by key and joined by &, then &key=the merchant key. */
    public static String sign(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        return md5(text.append("key=").append(MERCHANT_KEY).toString()).toUpperCase();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
