// Stand-in for the office's data servers (www.office.example, www.office-portal.example,
// www.office-notify.example and portal.example), which can't be had here. The app reaches it through
// the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so its URLs stay as written.
// It serves each host from DATA_DIR/<Host>/:
//   .../datafeed.php?action=A   answers A.json (404 where there is none)
//   ...&msg=M                   appends M to outbox.txt, the messages the server was asked to send
//   ...&token=T                 appends T to tokens.txt, the registered devices, then answers as for A
//   any other path              answers the file at that path (404 where there is none)
// Run: java stubs/server/officeserver/OfficeDataServer.java PORT DATA_DIR
package officeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class OfficeDataServer {
    private final HttpServer server;
    private final Path dataDir;

    public OfficeDataServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path hostDir = dataDir.resolve(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""));
        URI uri = exchange.getRequestURI();
        Path file;
        if (uri.getPath().endsWith("/datafeed.php")) {
            Map<String, String> query = parseQuery(uri.getRawQuery());
            if (query.containsKey("msg")) {
                append(hostDir.resolve("outbox.txt"), query.get("msg"));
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

    public static void main(String[] args) throws IOException {
        OfficeDataServer server = new OfficeDataServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.getPort());
    }
}
