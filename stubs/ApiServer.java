/*
 * Stand-in for the app's API server (https://api.example/api.php), used by the tests and the start
 * command in place of the real server, which can't be had here. It serves only the two actions that
 * the app calls, on 127.0.0.1:443 with the self-signed keystore stubs/api.example.p12:
 *   save_fcm_token     {"fcm_token": …, "token": …}: records the fcm token under the user token
 *                      (none when absent) and prints one line of it; no fcm_token gives 400.
 *   get_notifications  {"token": …}: answers {"notifications": [...]} with that user's pending
 *                      notifications, then counts them as delivered; no token gives 401.
 * Usage: java -cp <a class path holding org.json> stubs/ApiServer.java <notifications.json>
 * where the file maps each user token to its pending notifications (see stubs/notifications.json).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final JSONObject pending;
    private final Map<String, String> fcmTokens = new HashMap<>();

    ApiServer(JSONObject pending) {
        this.pending = pending;
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(new JSONObject(Files.readString(Path.of(args[0]))));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Path.of("stubs", "api.example.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.php", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                System.out.println("ApiServer: " + e);
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("ApiServer listening on https://api.example/api.php (127.0.0.1:443)");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        String token = body.optString("token", null);
        int status = 200;
        JSONObject answer = new JSONObject();

        if (query.equals("action=save_fcm_token")) {
            String fcmToken = body.optString("fcm_token", null);
            if (fcmToken == null) {
                status = 400;
                answer.put("error", "fcm_token manquant");
            } else {
                fcmTokens.put(String.valueOf(token), fcmToken);
                System.out.println("save_fcm_token: fcm_token=" + fcmToken + " token=" + (token == null ? "none" : token));
                answer.put("success", true);
            }
        } else if (query.equals("action=get_notifications")) {
            if (token == null) {
                status = 401;
                answer.put("error", "token manquant");
            } else {
                JSONArray notifications = pending.optJSONArray(token);
                pending.put(token, new JSONArray());
                answer.put("notifications", notifications == null ? new JSONArray() : notifications);
                System.out.println("get_notifications: token=" + token + " delivered=" + answer.getJSONArray("notifications").length());
            }
        } else {
            status = 404;
            answer.put("error", "action inconnue");
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
