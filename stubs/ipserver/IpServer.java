// Stand-in for IP View's IP server, which can't be had here. It answers on the loopback address
// and port it is given: /ip.php with the caller's address, /rdns.php with that address, "|" and
// the name a reverse lookup of it gives.
// Run it by itself: java stubs/ipserver/IpServer.java 127.0.0.1 8080 (or ::1 for IPv6).
package ipserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class IpServer {
    private IpServer() {
    }

    /** Starts the server on host:port (port 0 takes a free one); stop it with stop(0). */
    public static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.createContext("/ip.php", exchange -> answer(exchange, caller(exchange).getHostAddress()));
        server.createContext("/rdns.php", exchange -> {
            InetAddress caller = caller(exchange);
            answer(exchange, caller.getHostAddress() + "|" + caller.getCanonicalHostName());
        });
        server.start();
        return server;
    }

    private static InetAddress caller(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress();
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("IP server stand-in on " + server.getAddress());
    }
}
