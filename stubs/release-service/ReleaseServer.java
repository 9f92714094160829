/*
 * Stand-in for the Artisano web service's release endpoints, which can't be had here. It serves
 * one release file over HTTPS on 127.0.0.1:443 and answers the release manifest with that file's
 * real size and SHA-256 and with the package, version code and signer digest of its settings file:
 *   GET /?soc_mobile_release=1&...   the JSON release manifest (AppStartupTask's check)
 *   GET /?soc_download=android&...   the release file (UpdateTask's download)
 * Any other request gets 404.
 * Usage: java ReleaseServer.java <settings.properties> <keystore.p12> <keystore password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(args[0])) {
            settings.load(input);
        }
        Path release = Path.of(settings.getProperty("file"));
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[1])) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        // The server answers on its one dispatcher thread, so one digest instance serves every request.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean root = "GET".equals(exchange.getRequestMethod())
                    && "/".equals(exchange.getRequestURI().getPath()) && query != null;
            if (root && hasParameter(query, "soc_mobile_release=1")) {
                // Size and digest are read from the file at each request, so they always match it.
                byte[] file = Files.readAllBytes(release);
                String manifest = String.format(
                        "{\"package\":\"%s\",\"version_code\":%s,\"bytes\":%d,\"sha256\":\"%s\",\"signer_sha256\":\"%s\"}",
                        settings.getProperty("package"), settings.getProperty("version_code"), file.length,
                        HexFormat.of().formatHex(sha256.digest(file)),
                        settings.getProperty("signer_sha256"));
                send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
            } else if (root && hasParameter(query, "soc_download=android")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(release));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Release service stand-in listening on https://127.0.0.1:443/");
    }

    private static boolean hasParameter(String query, String pair) {
        for (String part : query.split("&")) {
            if (part.equals(pair)) return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
