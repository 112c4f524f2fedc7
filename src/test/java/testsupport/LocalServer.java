/*
 * Runs a JDK HttpServer on a free loopback port. Each request is recorded before the responder
 * sees it, so count is the list size including it, and the exchange closes after the responder
 * returns. Tests inspect requests once their calls are done.
 */
package testsupport;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on 127.0.0.1 that records each request and answers through a responder. */
public class LocalServer implements AutoCloseable {

    public interface Responder {
        void respond(HttpExchange exchange, int count) throws IOException;
    }

    public static class Request {
        public final String method;
        public final String uri;
        public final Headers headers;
        public final String body;

        /**
         * The body is read in full here, so the responder finds the request stream already
         * consumed.
         */
        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The server thread adds while the test thread reads, hence a concurrent list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(Responder responder) throws IOException {
        // Port 0 picks a free port; url() reads the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange));
            responder.respond(exchange, requests.size());
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // -1 declares an empty body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
