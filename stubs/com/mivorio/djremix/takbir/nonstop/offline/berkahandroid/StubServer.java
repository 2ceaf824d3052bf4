package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the albums' remote host and live-stream server, on loopback port 8642 (the
 * address the remote_track_url and live_stream_url strings name). It serves the files of a
 * folder under /files/, a live stream of a tone under /stream, and the stream's status page
 * /7.html with its listener counts and the song now playing. The tests and the start command
 * start it; the app never does.
 */
public final class StubServer {
    public static final int PORT = 8642;

    private final HttpServer server;
    /** The stream server's status line: listeners, online, peak, max, unique, bitrate, song. */
    public volatile String status = "1,1,5,100,1,128,Takbir Radio Live";

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static StubServer start(final File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        final StubServer stub = new StubServer(http);
        http.createContext("/files/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (!file.isFile()) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
            } else {
                String name = file.getName();
                send(exchange, 200, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".html") ? "text/html" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            }
        });
        http.createContext("/stream", exchange -> {
            // This stream ends after 8000 bytes, whereas a live stream keeps sending.
            byte[] tone = new byte[8000];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            }
            send(exchange, 200, "audio/basic", tone);
        });
        http.createContext("/7.html", exchange ->
                send(exchange, 200, "text/html", ("<html><body>" + stub.status + "</body></html>").getBytes("UTF-8")));
        http.start();
        return stub;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
