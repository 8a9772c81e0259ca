// Stand-in for Facebook's Graph API server (not to be had here): the calls the Facebook live screen and
// the SDK make (GET /me, POST /me/live_videos, GET /{video}?fields=..., POST /{video} end_live_video,
// GET and POST /{video}/comments, GET /{user}/groups) and the video's page (its permalink), where each
// viewer counts while the video is live. It keeps users, live videos (LIVE, then VOD once ended), their
// viewers and comments, and groups. It speaks HTTPS as graph.localhost with a certificate it makes at
// start (the JDK's keytool); clients trust certificate(). An access token names its user (login is not
// rebuilt here). A live video's stream URL is the RTMP ingest given at start plus the video's key.
package server.facebook;

import static server.Exchanges.bytes;
import static server.Exchanges.json;
import static server.Exchanges.params;
import static server.Exchanges.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer {

    private static final char[] PASSWORD = "graph-stand-in".toCharArray();
    /** Ids grow with time, so a later comment (or video) has a larger id of the same length. */
    private static long lastId = System.currentTimeMillis() * 1000;

    private final HttpsServer https;
    private final String ingestAddress;
    private final Certificate certificate;
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, JsonObject> videos = new HashMap<>();
    private final Map<String, Set<String>> viewers = new HashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    private final Map<String, JsonArray> groups = new HashMap<>();

    /** Listens on 127.0.0.1:port (0: any free port); ingestAddress is rtmp://host:port/app. */
    public GraphServer(int port, String ingestAddress) throws IOException, GeneralSecurityException, InterruptedException {
        this.ingestAddress = ingestAddress;
        File keys = File.createTempFile("graph", ".p12");
        keys.delete();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "graph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=graph.localhost",
                "-ext", "SAN=dns:graph.localhost,dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        bytes(keytool.getInputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        certificate = store.getCertificate("graph");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    /** The app's "facebook_domain" setting: the SDK asks https://graph.{domain}. */
    public String domain() {
        return "localhost:" + https.getAddress().getPort();
    }

    public Certificate certificate() {
        return certificate;
    }

    /** A user the server knows by id (its access token) and name. */
    public synchronized void user(String id, String name) {
        names.put(id, name);
    }

    public void stop() {
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GraphServer server = new GraphServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Graph stand-in at https://graph." + server.domain() + ", ingest " + args[1]);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> p = params(x.getRequestURI().getRawQuery());
        if (x.getRequestMethod().equals("POST")) p.putAll(form(x));
        // The API version, if any, goes first: /v3.2/me/live_videos (the SDK may double a slash).
        String path = x.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+/", "/");
        try {
            Matcher page = Pattern.compile("/(\\w+)/videos/(\\w+)/?").matcher(path);
            if (page.matches()) {
                watch(x, page.group(2), p.get("viewer"));
                return;
            }
            String user = p.get("access_token");
            if (user == null || user.isEmpty()) {
                throw new GraphError(104, "OAuthException", "An access token is required to request this resource.");
            }
            String[] parts = path.substring(1).split("/");
            String node = parts[0].equals("me") ? user : parts[0];
            String edge = parts.length > 1 ? parts[1] : "";
            json(x, x.getRequestMethod().equals("POST") ? post(user, node, edge, p) : get(user, node, edge, p));
        } catch (GraphError e) {
            JsonObject error = new JsonObject(), body = new JsonObject();
            error.addProperty("message", e.getMessage());
            error.addProperty("type", e.type);
            error.addProperty("code", e.code);
            body.add("error", error);
            send(x, 400, "application/json", body.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e));
        }
    }

    private JsonObject get(String user, String node, String edge, Map<String, String> p) throws GraphError {
        if (edge.equals("groups")) {
            JsonObject list = new JsonObject();
            list.add("data", groups.containsKey(node) ? groups.get(node) : new JsonArray());
            return list;
        }
        if (edge.isEmpty() && (node.equals(user) || names.containsKey(node))) {
            JsonObject me = new JsonObject();
            me.addProperty("id", node);
            me.addProperty("name", names.containsKey(node) ? names.get(node) : node);
            return me;
        }
        JsonObject video = video(node);
        if (edge.equals("comments")) {
            List<JsonObject> list = new ArrayList<>(comments.get(node));
            if (!"chronological".equals(p.get("order"))) java.util.Collections.reverse(list);
            JsonArray data = new JsonArray();
            for (JsonObject c : list) data.add(c);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            return answer;
        }
        if (!edge.isEmpty()) throw new GraphError(100, "GraphMethodException", "Unknown edge: " + edge);
        // live_views here is the number of distinct viewer names that ever opened the page while
        // the video was live, and a viewer leaving never lowers it; in the Graph API the field
        // counts the viewers watching now. Once the status is VOD it reads 0.
        video.addProperty("live_views", video.get("status").getAsString().equals("LIVE") ? viewers.get(node).size() : 0);
        String fields = p.containsKey("fields") ? p.get("fields") : "id,title,status";
        JsonObject answer = new JsonObject();
        // Names that are not fields of the stored video are dropped without an error, whereas the
        // Graph API answers a request for a nonexistent field with error 100.
        for (String field : fields.split(",")) {
            JsonElement value = video.get(field.trim());
            if (value != null) answer.add(field.trim(), value);
        }
        answer.addProperty("id", node);
        return answer;
    }

    private JsonObject post(String user, String node, String edge, Map<String, String> p) throws GraphError {
        JsonObject answer = new JsonObject();
        if (edge.equals("live_videos")) {
            JsonElement value = p.containsKey("privacy") ? new JsonParser().parse(p.get("privacy")).getAsJsonObject().get("value") : null;
            String privacy = value == null ? "" : value.getAsString();
            // Only these four values pass. The Graph API also takes CUSTOM, with allow and deny
            // lists, and this stub rejects that as invalid.
            if (!privacy.matches("EVERYONE|ALL_FRIENDS|FRIENDS_OF_FRIENDS|SELF")) {
                throw new GraphError(100, "OAuthException", "Invalid privacy value: " + privacy);
            }
            String id = String.valueOf(++lastId), url = ingestAddress + "/" + id;
            JsonObject video = new JsonObject();
            video.addProperty("id", id);
            video.addProperty("owner", node);
            video.addProperty("title", p.get("title"));
            video.addProperty("description", p.get("description"));
            video.addProperty("privacy", privacy);
            video.addProperty("status", "true".equalsIgnoreCase(p.get("published")) ? "LIVE" : "UNPUBLISHED");
            video.addProperty("stream_url", url);
            video.addProperty("secure_stream_url", url);
            video.addProperty("permalink_url", "/" + node + "/videos/" + id + "/");
            videos.put(id, video);
            viewers.put(id, new HashSet<String>());
            comments.put(id, new ArrayList<JsonObject>());
            answer.addProperty("id", id);
            answer.addProperty("stream_url", url);
            answer.addProperty("secure_stream_url", url);
        } else if (edge.equals("comments")) {
            video(node);
            JsonObject comment = new JsonObject(), from = new JsonObject();
            from.addProperty("name", names.containsKey(user) ? names.get(user) : user);
            from.addProperty("id", user);
            comment.addProperty("id", node + "_" + (++lastId));
            comment.addProperty("created_time", now());
            comment.add("from", from);
            comment.addProperty("message", p.get("message"));
            comments.get(node).add(comment);
            answer.addProperty("id", comment.get("id").getAsString());
        } else if (edge.equals("groups")) {
            JsonObject group = new JsonObject();
            group.addProperty("id", String.valueOf(++lastId));
            group.addProperty("name", p.get("name"));
            group.addProperty("privacy", p.containsKey("privacy") ? p.get("privacy") : "CLOSED");
            if (!groups.containsKey(node)) groups.put(node, new JsonArray());
            groups.get(node).add(group);
            answer.addProperty("id", group.get("id").getAsString());
        } else if (edge.isEmpty() && "true".equalsIgnoreCase(p.get("end_live_video"))) {
            JsonObject video = video(node);
            if (!user.equals(video.get("owner").getAsString())) {
                throw new GraphError(200, "OAuthException", "Permissions error");
            }
            video.addProperty("status", "VOD");
            answer.addProperty("id", node);
        } else {
            throw new GraphError(100, "GraphMethodException", "Unsupported post request.");
        }
        return answer;
    }

    /** The video's page: a viewer who opens it counts while the video is live. */
    private void watch(HttpExchange x, String id, String viewer) throws IOException, GraphError {
        JsonObject video = video(id);
        if (video.get("status").getAsString().equals("LIVE") && viewer != null) viewers.get(id).add(viewer);
        send(x, 200, "text/html; charset=UTF-8", "<html><body>" + video.get("title").getAsString() + "</body></html>");
    }

    private JsonObject video(String id) throws GraphError {
        JsonObject video = videos.get(id);
        if (video == null) throw new GraphError(100, "GraphMethodException", "Unsupported get request. Object " + id + " does not exist");
        return video;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The POST body's fields: url-encoded or multipart form data (the SDK's), maybe gzipped. */
    private static Map<String, String> form(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(bytes(in), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) return params(body);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            Matcher name = Pattern.compile("(?s)name=\"([^\"]+)\".*?\r\n\r\n(.*)\r\n$").matcher(part);
            if (name.find()) {
                fields.put(name.group(1), new String(name.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static class GraphError extends Exception {
        final int code;
        final String type;

        GraphError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }
}
