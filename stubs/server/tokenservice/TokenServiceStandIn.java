/*
 * Stand-in for the token verification service, a licence server, for the start and the tests: an
 * HTTP server on loopback that answers the start-up GET with 200 and refuses every login with a
 * reply that holds no subscriptions.
 */
package tokenservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class TokenServiceStandIn {

    static final String LOGIN_PATH = "/Api/subscription/PostLogin/";
    static final String REFUSAL = "{\"Response\":[],\"VideoViewData\":[]}";

    private final HttpServer server;
    private final AtomicInteger logins = new AtomicInteger();

    public TokenServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** host:port, the form that MainActivity.TOKENVERIFICATIONSERVICE takes. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** How many logins it has refused. */
    public int logins() {
        return logins.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        String body = null;
        if ("GET".equals(method))
            body = "Token verification service";
        else if ("POST".equals(method) && exchange.getRequestURI().getPath().startsWith(LOGIN_PATH)) {
            logins.incrementAndGet();
            body = REFUSAL;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
