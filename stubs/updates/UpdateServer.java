/*
 * Stand-in for the update server at https://updates.example, for tests and the start example:
 * it serves the files of one folder (update.json and apk/XinglianAI-<version>.apk) over HTTPS on
 * 127.0.0.1:443. Its key is the one the build makes with keytool and hands to the test JVM as
 * javax.net.ssl.keyStore; the same store is the JVM's trust store, and a hosts file maps
 * updates.example to 127.0.0.1 (pom.xml).
 */
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private UpdateServer() {
    }

    public static HttpsServer start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
