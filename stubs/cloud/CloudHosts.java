// Stand-in for the hosts of the Dropbox and Box APIs (api.dropboxapi.com, content.dropboxapi.com, api.box.com,
// upload.box.com), which the SDKs hard-wire as https://<host>/: src/test/resources/tls/hosts (-Djdk.net.hosts.file
// in the pom) sends these names to 127.0.0.1, where this serves HTTPS on port 443 with the certificate of
// tls/stand-in.p12 and hands each request to the file API registered for its Host header.
package cloud;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudHosts implements AutoCloseable {
    private static final char[] PASSWORD = "verbtex".toCharArray();
    private final HttpsServer server;

    public CloudHosts(Map<String, HttpHandler> apis) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = CloudHosts.class.getResourceAsStream("/tls/stand-in.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        // Port 443 is what the SDKs call; another test run on this machine may hold it for a while.
        HttpsServer bound = null;
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            } catch (BindException e) {
                if (attempt == 600) throw e;
                Thread.sleep(100);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            HttpHandler api = apis.get(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", ""));
            if (api == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                api.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloud-hosts");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Answers with status and, unless null, a JSON body. */
    static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
