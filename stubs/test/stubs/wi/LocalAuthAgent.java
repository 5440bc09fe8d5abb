// Stand-in for the local authentication agent a WI server's AUTH-LOCAL-REST policy points the
// client at (utils/LocalAuth): a plain HTTP service on 127.0.0.1 whose /token path gives the token
// the client sends as a header when it opens the portal and hands to the portal page (retrieveToken).
package stubs.wi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GET or POST /token?username=NAME with the user's token (made on the first request and kept),
 * 400 without a user name. {@link #rule(String, String, String)} gives the policy rule that points at it.
 */
public final class LocalAuthAgent {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;

    public synchronized LocalAuthAgent start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/token", this::token);
        server.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The token the agent gave the user, or null. */
    public synchronized String tokenOf(String user) {
        return tokens.get(user);
    }

    /**
     * The AUTH-LOCAL-REST rule (Base64 JSON, as LocalAuth.parse reads it): one interface with this
     * id asking the agent for the user's token, called at login and sent under the header key.
     */
    public synchronized String rule(String interfaceId, String headerKey, String user) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
        String json = "{\"contents\":[{"
                + "\"inits\":[{\"interface_id\":\"" + interfaceId + "\",\"header_key\":\"" + headerKey
                + "\",\"event\":\"call\"}],"
                + "\"interfaces\":[{\"id\":\"" + interfaceId + "\",\"name\":\"Get-Token\",\"request\":{"
                + "\"method\":\"GET\",\"url\":\"" + url + "\",\"params\":[{\"key\":\"username\",\"value\":\"" + user
                + "\"}]}}]}]}";
        return java.util.Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange exchange) throws IOException {
        String user = null;
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("username=")) {
                    user = pair.substring("username=".length());
                }
            }
        }
        byte[] body;
        int status;
        if (user == null || user.isEmpty()) {
            status = 400;
            body = "no user".getBytes(StandardCharsets.UTF_8);
        } else {
            synchronized (this) {
                String token = tokens.get(user);
                if (token == null) {
                    byte[] b = new byte[12];
                    random.nextBytes(b);
                    token = "LA-" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                    tokens.put(user, token);
                }
                body = token.getBytes(StandardCharsets.UTF_8);
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
