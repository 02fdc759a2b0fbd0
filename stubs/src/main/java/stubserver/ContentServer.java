// Stand-in for the app's content servers (settings, navigation, feeds, templates, weather, images):
// serves a data folder over HTTP on this machine and writes down every request it gets.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final String BASE_TOKEN = "{{BASE}}";

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            String text = method + " " + path + (query == null ? "" : "?" + query);
            return body.length == 0 ? text : text + " " + new String(body, StandardCharsets.UTF_8);
        }

        /** One part of a multipart/form-data body: a field's text or a file with its name and type. */
        public static class Part {
            public final String filename;
            public final String contentType;
            public final byte[] data;

            Part(String filename, String contentType, byte[] data) {
                this.filename = filename;
                this.contentType = contentType;
                this.data = data;
            }

            public String text() {
                return new String(data, StandardCharsets.UTF_8);
            }
        }

        /** The parts of a multipart/form-data body by field name; empty for any other body. */
        public Map<String, Part> parts() {
            Map<String, Part> parts = new LinkedHashMap<String, Part>();
            String type = null;
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if ("content-type".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    type = header.getValue().get(0);
                }
            }
            if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
                return parts;
            }
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            // ISO-8859-1 keeps every byte as one char, so a file's bytes come back unchanged
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : text.split(Pattern.quote(boundary))) {
                int headerEnd = chunk.indexOf("\r\n\r\n");
                if (chunk.startsWith("--") || headerEnd < 0) {
                    continue;
                }
                String partHeaders = chunk.substring(0, headerEnd);
                String data = chunk.substring(headerEnd + 4);
                if (data.endsWith("\r\n")) {
                    data = data.substring(0, data.length() - 2);
                }
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(partHeaders);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(partHeaders);
                Matcher partType = Pattern.compile("(?i)content-type: *(\\S+)").matcher(partHeaders);
                if (name.find()) {
                    parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null,
                            partType.find() ? partType.group(1) : null, data.getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
            return parts;
        }
    }

    private final File mDataDir;
    private final HttpServer mServer;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

    private ContentServer(File dataDir, int port) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static ContentServer start(File dataDir, int port) throws IOException {
        ContentServer server = new ContentServer(dataDir, port);
        server.mServer.start();
        return server;
    }

    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        mRequests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(),
                new HashMap<String, List<String>>(exchange.getRequestHeaders()), body));

        File file = new File(mDataDir, path);
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath());
        byte[] answer;
        int status = 200;
        String type = "application/json";
        if (found) {
            answer = Files.readAllBytes(file.toPath());
            // an image is sent as it is, whatever its name
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(answer));
            if (type == null || !type.startsWith("image/")) {
                type = contentType(file.getName());
                answer = new String(answer, StandardCharsets.UTF_8).replace(BASE_TOKEN, base())
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            answer = new byte[0];
            status = 404;
        } else {
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        }
        if (status == 200) {
            exchange.getResponseHeaders().set("ETag", "\"" + etag(answer) + "\"");
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".json") || name.endsWith(".gz")) {
            return "application/json";
        }
        return "text/plain";
    }

    private static String etag(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: ContentServer [dataDir] [port]; serves until stopped. */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        ContentServer server = start(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + dataDir + " at " + server.base());
    }
}
