// Stand-in for the remote streaming service that the plug-in connects to: a small SSE server on
// 127.0.0.1, JDK only. Run it with: java stubs/SseServer.java 8080
// Each request gets numbered messages, each with an id line and a pause between them, starting
// after the Last-Event-ID that the request sends, then a [DONE] message; then the stream closes.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class SseServer {
    private static final int COUNT = 5;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
            int first = 1;
            try {
                if (lastEventId != null) first = Integer.parseInt(lastEventId.trim()) + 1;
            } catch (NumberFormatException ignored) {
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (lastEventId != null ? ", Last-Event-ID " + lastEventId : ""));
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream; charset=utf-8");
            exchange.getResponseHeaders().add("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int n = first; n <= COUNT; n++) {
                    out.write(("id: " + n + "\ndata: message " + n + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(500);
                }
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException | InterruptedException e) {
                System.out.println("client gone: " + e);
            }
        });
        server.start();
        System.out.println("SSE server on http://127.0.0.1:" + port + "/stream");
    }
}
