// Part of the stand-in servers in stubs/server (YouTube's and Facebook's, not to be had here): what
// both do with an HTTP exchange, reading its query and body and answering it.
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Exchanges {

    private Exchanges() {
    }

    /** The fields of a query string or url-encoded form. */
    public static Map<String, String> params(String query) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (query == null || query.isEmpty()) return fields;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    public static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void json(HttpExchange x, JsonObject answer) throws IOException {
        send(x, 200, "application/json; charset=UTF-8", answer.toString());
    }

    /** Answers with the code and body; a null type sends no Content-Type. */
    public static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }
}
