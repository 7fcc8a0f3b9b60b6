/*
 * Stand-in for the app's error server, which cannot be had here. It serves RequestAPI's one call:
 * a form POST to /capture_error with error_id, device_id and url. Each accepted report is printed
 * as one line; the answer is {"err": {"code": ..., "msg": "..."}}, where code 1 means accepted.
 * Start it with: java stubs/ErrorServer.java [port]   (port 8080 by default, on localhost)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ErrorServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/capture_error", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            int code = 1;
            String msg = "Error captured";
            for (String field : new String[]{"error_id", "device_id", "url"}) {
                if (form.getOrDefault(field, "").isEmpty()) {
                    code = 0;
                    msg = "Missing " + field;
                    break;
                }
            }
            if (code == 1) {
                System.out.println("error " + form.get("error_id") + " device " + form.get("device_id")
                        + " url " + form.get("url"));
            }
            byte[] answer = ("{\"err\":{\"code\":" + code + ",\"msg\":\""
                    + msg + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Error server on http://localhost:" + port + "/");
    }
}
