// Stand-in for the office's data servers (www.office.example, www.office-portal.example,
// www.office-notify.example and portal.example), which can't be had here. The app reaches it through
// the JVM's proxy settings (http.proxyHost and https.proxyHost=127.0.0.1, http.proxyPort and
// https.proxyPort=PORT), so its URLs stay as written. HTTPS requests come tunnelled (CONNECT) and are
// served with a self-signed certificate for those hosts, which keytool makes in KEYSTORE (password
// "officeserver") where there is none yet; the app trusts it through javax.net.ssl.trustStore=KEYSTORE.
// It serves each host from DATA_DIR/<Host>/:
//   .../datafeed.php?action=A   answers A.json (404 where there is none)
//   ...&msg=M                   appends M to outbox.txt, the messages the server was asked to send
//   ...&token=T                 appends T to tokens.txt, the registered devices, then answers as for A
//   any other path              answers the file at that path (404 where there is none)
// Run: java stubs/server/officeserver/OfficeDataServer.java PORT DATA_DIR KEYSTORE
package officeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OfficeDataServer {
    public static final String PASSWORD = "officeserver";
    private final ServerSocket proxy;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final Path dataDir;

    public OfficeDataServer(int port, Path dataDir, Path keyStore) throws IOException, GeneralSecurityException {
        this.dataDir = dataDir;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        secureServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        for (HttpServer each : new HttpServer[]{server, secureServer}) {
            each.createContext("/", this::handle);
            each.start();
        }
        proxy = new ServerSocket(port, 50, loopback);
        startDaemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    startDaemon(() -> relay(client));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        secureServer.stop(0);
    }

    /** Hands a proxy connection on: a CONNECT tunnel to the HTTPS server, a plain request to the HTTP one. */
    private void relay(Socket client) {
        try (Socket from = client) {
            InputStream in = from.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean tunnel = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            HttpServer target = tunnel ? secureServer : server;
            try (Socket to = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort())) {
                if (tunnel) {
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    to.getOutputStream().write(head.toByteArray());
                }
                Thread back = startDaemon(() -> copy(to, from));
                copy(from, to);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client or the server went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static Thread startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static SSLContext sslContext(Path keyStore) throws IOException, GeneralSecurityException {
        if (!Files.exists(keyStore)) {
            Files.createDirectories(keyStore.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "officeserver", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=office data server stand-in",
                    "-ext", "SAN=dns:www.office.example,dns:www.office-portal.example,dns:www.office-notify.example,dns:portal.example")
                    .inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + keyStore);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path hostDir = dataDir.resolve(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""));
        URI uri = exchange.getRequestURI();
        Path file;
        if (uri.getPath().endsWith("/datafeed.php")) {
            Map<String, String> query = parseQuery(uri.getRawQuery());
            if (query.containsKey("msg")) {
                append(hostDir.resolve("outbox.txt"), query.get("msg"));
                // an empty answer with a type, as a web page has: the app asks getContent() of it, which needs one
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            if (query.containsKey("token")) {
                append(hostDir.resolve("tokens.txt"), query.get("token"));
            }
            file = hostDir.resolve(query.get("action") + ".json");
        } else {
            file = hostDir.resolve(uri.getPath().substring(1));
        }
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type",
                file.toString().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private synchronized void append(Path file, String line) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        OfficeDataServer server = new OfficeDataServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.getPort());
    }
}
