// Stand-in for the remote event server (not to be had here) that LanguageApi asks
// (GET event/list?lang=xx).
package network.api.event.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the events of each language from a folder (events.json: title, image file and page file of
 * each event, per language) and serves the list, the images and the pages over HTTP on this
 * machine.
 */
public class EventServer {

    private final File dir;
    private final Map<String, List<Map<String, String>>> events;
    private final HttpServer server;

    /** Serves the folder's events on the loopback interface; port 0 takes a free one. */
    public EventServer(File dir, int port) throws IOException {
        this.dir = dir;
        String json = new String(Files.readAllBytes(new File(dir, "events.json").toPath()), StandardCharsets.UTF_8);
        events = new Gson().fromJson(json, new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/event/list", this::list);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The base URL the app's event_server_url setting takes. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // {"result":"success","eventList":[{"title","img","url"}]} with absolute URLs, or "fail" for a language it has no events in.
    private void list(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String lang = query != null && query.startsWith("lang=") ? query.substring(5) : "";
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, String>> items = events.get(lang);
        if (items == null) {
            answer.put("result", "fail");
        } else {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> item : items) {
                Map<String, String> event = new LinkedHashMap<>();
                event.put("title", item.get("title"));
                event.put("img", getUrl() + "files/" + item.get("img"));
                event.put("url", getUrl() + "files/" + item.get("url"));
                list.add(event);
            }
            answer.put("result", "success");
            answer.put("eventList", list);
        }
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(dir, name);
        if (name.contains("/") || name.equals("events.json") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
