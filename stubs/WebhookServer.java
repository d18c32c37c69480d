/*
 * Stand-in for the merchant's webhook server, not the real one: an HTTP server on loopback for
 * trying the app and for its tests, run as `java stubs/WebhookServer.java PORT TOKEN
 * [CODE=AMOUNT ...]`, each pair an open order. POST /hook/TOKEN prints the body and answers 200,
 * closing the open order that a payment's matchCode and amount match; another token gets 401,
 * another path 404. Tests start it in-process on port 0.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebhookServer {
    private final HttpServer server;
    private final String token;
    /** Open orders: upper-case match code to amount. */
    private final Map<String, String> openOrders = new ConcurrentHashMap<>();

    public WebhookServer(int port, String token, String... orders) throws IOException {
        this.token = token;
        for (String order : orders) {
            String[] parts = order.split("=", 2);
            openOrders.put(parts[0].toUpperCase(Locale.ROOT), parts[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // One thread per exchange, so a stalled client holds up no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebhookServer server = new WebhookServer(Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Webhook stand-in on http://localhost:" + server.port() + "/hook/" + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/hook/")) {
            answer(exchange, 404, "{\"msg\":\"not found\"}");
        } else if (!path.equals("/hook/" + token)) {
            answer(exchange, 401, "{\"msg\":\"invalid token\"}");
        } else {
            answer(exchange, 200, match(body));
        }
    }

    private String match(String body) {
        String amount = field(body, "amount");
        if (amount == null) {
            return "{\"msg\":\"连接正常\"}";
        }
        String code = field(body, "matchCode");
        String expected = code == null ? null : openOrders.get(code.toUpperCase(Locale.ROOT));
        if (expected != null && new BigDecimal(expected).compareTo(new BigDecimal(amount)) == 0
                && openOrders.remove(code.toUpperCase(Locale.ROOT), expected)) {
            return "{\"matched\":true}";
        }
        return "{\"matched\":false,\"msg\":\"未找到匹配订单\"}";
    }

    /** A top-level string or number field of the JSON body, or null when it is absent. */
    private static String field(String body, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
