/*
 * Stand-in for the two servers CrediApp talks to, which can't be had here: the licence server
 * (activar/activar.php, activate/verificar_estado.php) and the backup server (api/upload_backup.php,
 * api/check_backup.php, api/download_backup.php). The licence part always refuses: no code is ever
 * valid. The backup part does the real work: it keeps the uploaded archive of each licencia in
 * memory and hands it back.
 *
 * Run: java stubs/StubServer.java [port]; then point the app at it with
 * -Dcrediapp.server=http://127.0.0.1:<port>. Tests start it in-process with StubServer.start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** The fields of each request received, with its path under "path", in order of arrival. */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** The stored archive of each licencia. */
    public static final Map<String, byte[]> backups = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, byte[]> form = readForm(exchange);
        Map<String, String> fields = new HashMap<>();
        form.forEach((name, value) -> fields.put(name, name.equals("archivo") ? "(" + value.length + " bytes)" : text(value)));
        fields.put("path", path);
        requests.add(fields);
        String licencia = fields.getOrDefault("licencia", "");
        switch (path) {
            case "/activar/activar.php" ->
                send(exchange, 200, "application/json", "{\"success\": false, \"message\": \"Código de licencia no válido\"}");
            case "/activate/verificar_estado.php" -> send(exchange, 200, "application/json", "{\"activa\": false}");
            case "/api/upload_backup.php" -> {
                if (licencia.isEmpty() || !form.containsKey("archivo")) {
                    send(exchange, 400, "text/plain", "missing licencia or archivo");
                } else {
                    backups.put(licencia, form.get("archivo"));
                    send(exchange, 200, "text/plain", "ok");
                }
            }
            case "/api/check_backup.php" -> send(exchange, 200, "text/plain", backups.containsKey(licencia) ? "exists" : "not_found");
            case "/api/download_backup.php" -> {
                byte[] zip = backups.get(licencia);
                if (zip == null) send(exchange, 404, "text/plain", "not_found");
                else send(exchange, 200, "application/zip", zip);
            }
            default -> send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The query string, a urlencoded body or a multipart body, by field name. */
    private static Map<String, byte[]> readForm(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseUrlEncoded(query, form);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) return form;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(text(body), form);
        } else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            parseMultipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), form);
        }
        return form;
    }

    private static void parseUrlEncoded(String data, Map<String, byte[]> form) {
        for (String pair : data.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(name, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Each part runs from after its boundary line to the CRLF before the next boundary. */
    private static void parseMultipart(byte[] body, byte[] boundary, Map<String, byte[]> form) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0 || headersStart > body.length) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                int dataStart = headersEnd + 4;
                byte[] value = new byte[Math.max(0, next - 2 - dataStart)];
                System.arraycopy(body, dataStart, value, 0, value.length);
                form.put(name, value);
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
