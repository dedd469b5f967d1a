/*
 * Stand-in for the token verification service, a licence server, for the start and the tests: an
 * HTTPS server on loopback that answers the start-up GET with 200 and refuses every login with a
 * reply that holds no subscriptions. A login's body that is no JSON array of watch records gets 400.
 * Its certificate, for localhost, is made by the JDK's keytool; context() trusts it.
 */
package tokenservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class TokenServiceStandIn {

    static final String LOGIN_PATH = "/Api/subscription/PostLogin/";
    static final String REFUSAL = "{\"Response\":[],\"VideoViewData\":[]}";

    private static SSLContext context;

    private final HttpsServer server;
    private final AtomicInteger logins = new AtomicInteger();
    private volatile JSONArray records;

    public TokenServiceStandIn() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", this::answer);
        server.start();
    }

    /** The TLS context with the service's key; as a client's, it trusts the service's certificate. */
    public static synchronized SSLContext context() throws IOException {
        if (context != null)
            return context;
        char[] password = "stand-in".toCharArray();
        File store = File.createTempFile("token-service", ".p12");
        store.delete();
        store.deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "EC", "-alias", "service", "-dname", "CN=localhost", "-validity", "2",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(password))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext made = SSLContext.getInstance("TLS");
            made.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return context = made;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** host:port, the form that MainActivity.TOKENVERIFICATIONSERVICE takes. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** How many logins it has refused. */
    public int logins() {
        return logins.get();
    }

    /** The watch records of the last login. */
    public JSONArray records() {
        return records;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String body = null;
        int status = 404;
        if ("GET".equals(method))
            body = "Token verification service";
        else if ("POST".equals(method) && exchange.getRequestURI().getPath().startsWith(LOGIN_PATH)) {
            try {
                JSONArray sent = new JSONArray(request);
                for (int i = 0; i < sent.length(); i++)
                    sent.getJSONObject(i); // a record each, no empty places
                records = sent;
                logins.incrementAndGet();
                body = REFUSAL;
            } catch (JSONException e) {
                status = 400;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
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
