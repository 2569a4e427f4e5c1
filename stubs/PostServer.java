/*
 * Stand-in for the post sites (Tumblr, Instagram, Vine), which can't be reached here.
 * Run: java stubs/PostServer.java PORT DIR
 *
 * A path ending in /post/ID, /p/ID/ or /v/ID gets an HTML page built from the files DIR/ID.* that
 * exist: an image (jpg, png, gif) is og:image, ID.mp4 og:video, ID.mp3 og:audio, and ID.txt gives
 * og:title (its first line) and og:description (the rest). /media/FILE serves DIR/FILE. Anything
 * else is 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every request through one handler on the root context, trying /media/ first and then the
 * post patterns, and builds each post page with one og tag per matching file, in directory-listing
 * order; the page body stays empty, unlike the real sites, whose post pages carry visible content
 * beside their meta tags.
 */
public class PostServer {

    static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "mp4", "video/mp4", "mp3", "audio/mpeg", "txt", "text/plain");
    static final Map<String, String> TAGS = Map.of("jpg", "image", "png", "image", "gif", "image",
            "mp4", "video", "mp3", "audio");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("PostServer on http://localhost:" + args[0] + "/ serving " + args[1]);
    }

    static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher post = Pattern.compile("/(?:post|p|v)/([^/]+)/?$").matcher(path);
            File media = new File(dir, path.replaceFirst("^/media/", ""));
            if (path.startsWith("/media/") && media.isFile() && !path.contains(".."))
                send(exchange, 200, TYPES.getOrDefault(extension(media.getName()), "application/octet-stream"),
                        Files.readAllBytes(media.toPath()));
            else if (post.find())
                page(exchange, dir, post.group(1));
            else
                send(exchange, 404, "text/plain", "not found".getBytes());
        });
        server.start();
        return server;
    }

    static void page(HttpExchange exchange, File dir, String id) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
        StringBuilder meta = new StringBuilder();
        File[] files = dir.listFiles((d, name) -> name.startsWith(id + "."));
        for (File file : files == null ? new File[0] : files) {
            String ext = extension(file.getName());
            if (TAGS.containsKey(ext))
                meta.append(tag(TAGS.get(ext), base + file.getName()));
            if (ext.equals("txt")) {
                String[] text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", 2);
                meta.append(tag("title", text[0])).append(tag("description", text.length > 1 ? text[1].trim() : ""));
            }
        }
        if (meta.length() == 0)
            send(exchange, 404, "text/plain", "no such post".getBytes());
        else
            send(exchange, 200, "text/html; charset=utf-8",
                    ("<html><head>\n" + meta + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String tag(String property, String content) {
        String escaped = content.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        return "<meta property=\"og:" + property + "\" content=\"" + escaped + "\" />\n";
    }

    static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
