/*
 * Stand-in for the SDK's analytics server (Utility.BASE_URL), which can't be had here.
 * It takes the SDK's JSON POSTs under /qga/<path>/, answers 200 and records each one as a line,
 * "<path> <body>", to a log file and to stdout. Run with the JDK alone:
 *   java stubs/AnalyticsServer.java [port, default 1338] [log file, default analytics.log]
 * and point the SDK at it with -Dqg.base.url=http://localhost:<port>/qga/
 */

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AnalyticsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1338;
        PrintWriter log = new PrintWriter(new FileWriter(args.length > 1 ? args[1] : "analytics.log", true), true);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/qga/", exchange -> {
            int status = 405;
            if (exchange.getRequestMethod().equals("POST")) {
                String path = exchange.getRequestURI().getPath().substring("/qga/".length()).replaceAll("/+$", "");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("[\r\n]+", " ");
                String line = path + " " + body;
                synchronized (log) {
                    log.println(line);
                }
                System.out.println(line);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("analytics stand-in on http://localhost:" + port + "/qga/");
    }
}
