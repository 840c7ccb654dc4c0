/*
 * A stand-in for the push-management allocation service, which is the maker's own server and can't
 * be had here. It answers the form that AllotClient posts (action, and data {"client_id":..}) with
 * the broker this client id is allotted from the list it is given; the same client id always gets
 * the same broker. JDK only:
 *
 *   java stubs/AllotServer.java <http port> <action> <host:port>[,<host:port>...]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AllotServer {
    private static final Pattern CLIENT_ID = Pattern.compile("\"client_id\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String action = args[1];
        String[] brokers = args[2].split(",");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : read(exchange.getRequestBody()).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
                }
            }
            Matcher clientId = CLIENT_ID.matcher(form.getOrDefault("data", ""));
            String reply;
            if (!action.equals(form.get("action"))) {
                reply = "{\"X_RESULTCODE\":-1,\"X_RESULTINFO\":\"unknown action\"}";
            } else if (!clientId.find()) {
                reply = "{\"X_RESULTCODE\":-1,\"X_RESULTINFO\":\"no client_id in data\"}";
            } else {
                String broker = brokers[Math.floorMod(clientId.group(1).hashCode(), brokers.length)];
                int colon = broker.lastIndexOf(':');
                reply = "{\"X_RESULTCODE\":0,\"host\":\"" + broker.substring(0, colon)
                        + "\",\"port\":" + Integer.parseInt(broker.substring(colon + 1)) + "}";
            }
            System.out.println(form + " -> " + reply);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("allocation service on port " + port + ", action " + action);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
