// Stand-in for the ad server: a small HTTP server on loopback only. It answers each POST with the
// JSON of the file named after the path (ad/banner -> ad_banner.json) in its folder, by default
// stubs/adserver, answers 404 where there is no such file, and keeps every request it got.
package com.tapfortap.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StubAdServer {
    /**
     * The port of the SDK's development address (URIUtils).
     */
    public static final int PORT = 18640;

    /**
     * A request the server got: its path without the leading "/", and its body.
     */
    public record Request(String path, String body) {
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final File dir;
    private final HttpServer server;

    private StubAdServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Starts a server answering from the files in dir; port 0 takes a free port.
     */
    public static StubAdServer start(int port, File dir) throws IOException {
        return new StubAdServer(port, dir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(path, body));
        File file = new File(dir, path.replace('/', '_') + ".json");
        int status = 200;
        byte[] answer;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = "{\"error\":\"POST only\"}".getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            answer = ("{\"error\":\"unknown path " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Serves the folder given as the argument, or stubs/adserver, on PORT until stopped.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/adserver");
        start(PORT, dir);
        System.out.println("Stand-in ad server on http://localhost:" + PORT + "/ answering from " + dir);
    }
}
