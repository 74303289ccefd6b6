package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Stand-in feed and forum host (a stub for development and tests, not part of the app): plain
 * Java on this machine's loopback address. /feeds/NAME serves the sample feeds kept in
 * stubs/feeds (the {{host}} token in them becomes this server's address) with an ETag, answering
 * 304 to a matching If-None-Match; the podcast's enclosures (NAME.mp3, a second of silence each)
 * are served as they are stored, and a missing file answers 404; /forum is the forum
 * (ForumStubHandler). The app's configuration (ServerUrl) names the address it listens on.
 */
public class StubServer {

    private static final File FEEDS = new File("stubs/feeds");
    private static HttpServer server;

    /** Starts the server on the port unless it runs already. */
    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/feeds/", StubServer::serveFeed);
            server.createContext("/forum", new ForumStubHandler());
        } catch (IOException ex) {
            server = null;
            throw new IllegalStateException("stub server cannot listen on port " + port, ex);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void serveFeed(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
            File file = new File(FEEDS, name);
            byte[] body;
            if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                body = null;
            } else if (name.endsWith(".mp3")) {
                body = Files.readAllBytes(file.toPath());
            } else {
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("{{host}}", host).getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".atom")) return "application/atom+xml";
        if (name.endsWith(".rdf")) return "application/rdf+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/rss+xml";
    }
}
