// Stand-in for the API and media servers, which can't be had here: a single-file Java program,
// run as `java stubs/MediaHost.java PORT DIR`. GET /videos lists the clips in DIR (NAME.webm with
// NAME.png beside it) as a JSON array of {"id", "title", "thumbnail", "stream"}, the title made from
// the file name; any other path serves the file under DIR.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaHost {
    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/videos")) {
                    send(exchange, 200, "application/json", videos(dir).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File file = new File(dir, path).getCanonicalFile();
                if (file.isFile() && file.toPath().startsWith(dir.toPath())) {
                    send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("MediaHost: http://localhost:" + args[0] + "/ serving " + dir);
    }

    static String videos(File dir) {
        String[] names = dir.list((d, name) -> name.endsWith(".webm") && new File(d, name.replace(".webm", ".png")).isFile());
        Arrays.sort(names);
        List<String> items = new ArrayList<>();
        for (String name : names) {
            String id = name.substring(0, name.length() - ".webm".length());
            String title = Character.toUpperCase(id.charAt(0)) + id.substring(1).replaceAll("[-_]+", " ");
            items.add(String.format("{\"id\":\"%s\",\"title\":\"%s\",\"thumbnail\":\"%s.png\",\"stream\":\"%s\"}",
                json(id), json(title), json(id), json(name)));
        }
        return "[" + String.join(",", items) + "]";
    }

    static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
