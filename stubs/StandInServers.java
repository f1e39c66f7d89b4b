import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the publisher's server and the notification server, which cannot be had here, run
 * in their own JVM: java stubs/StandInServers.java KEYSTORE DATA_FILE.
 * The publisher (HTTPS, port 443) gives the document's password of an issue from the data file;
 * the notification server (HTTP, port 80) registers devices and prints the reports it gets.
 */
public class StandInServers {
    public static void main(String[] args) throws Exception {
        Properties data = new Properties();
        try (FileReader reader = new FileReader(args[1])) {
            data.load(reader);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer publisher = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        publisher.setHttpsConfigurator(new HttpsConfigurator(ssl));
        publisher.createContext("/101/Pavilion/201407142/App/pdfpass", exchange -> {
            String issue = new String(Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
            String pass = data.getProperty("pass." + issue);
            System.out.println("publisher: password of issue " + issue + (pass == null ? " unknown" : " given"));
            reply(exchange, pass == null ? "{\"meta\":{\"status\":\"error\"}}"
                    : "{\"meta\":{\"status\":\"success\"},\"data\":{\"pass\":\"" + pass + "\"}}");
        });
        publisher.start();

        Map<String, Integer> users = new HashMap<>();
        HttpServer notifications = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        notifications.createContext("/booksforge/user/register/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String magazine = form.get("magazine_id");
            int user;
            synchronized (users) {
                user = users.computeIfAbsent(form.get("device_id") + "/" + magazine, key -> users.size() + 1);
            }
            System.out.println("notifications: device " + form.get("device_id") + " with token " + form.get("reg_id") + " registered as user " + user);
            reply(exchange, "{\"user_id\":\"" + user + "\",\"magazine_id\":\"" + magazine
                    + "\",\"categories\":\"" + data.getProperty("categories." + magazine, "") + "\"}");
        });
        notifications.createContext("/booksforge/notification/", exchange -> {
            System.out.println("notifications: " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            reply(exchange, "OK");
        });
        notifications.start();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
