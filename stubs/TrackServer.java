// Stands in for the track search server the app queries (R.string.track_search_url) and for the
// host of its playlist's audio files; neither can be had here. Local only, port 8099.
// Run from the project directory: java stubs/TrackServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** GET /search?q=TEXT answers the tracks of stubs/tracks.tsv whose title contains TEXT; GET /audio/NAME serves stubs/audio/NAME. */
public class TrackServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8099), 0);
        server.createContext("/search", TrackServer::search);
        server.createContext("/audio/", TrackServer::audio);
        server.start();
        System.out.println("TrackServer listening on http://localhost:8099/");
    }

    static void search(HttpExchange exchange) throws IOException {
        String text = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("q=")) {
                    text = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                }
            }
        }
        text = text.toLowerCase(Locale.ROOT);
        StringBuilder json = new StringBuilder("{\"tracks\":[");
        String separator = "";
        for (String line : Files.readAllLines(Path.of("stubs/tracks.tsv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length < 4 || !fields[0].toLowerCase(Locale.ROOT).contains(text)) {
                continue;
            }
            json.append(separator).append("{\"artist\":").append(quote(fields[1]))
                    .append(",\"album\":").append(quote(fields[2]))
                    .append(",\"genre\":").append(quote(fields[3])).append('}');
            separator = ",";
        }
        json.append("]}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void audio(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        Path file = Path.of("stubs/audio", name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/wav", Files.readAllBytes(file));
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
