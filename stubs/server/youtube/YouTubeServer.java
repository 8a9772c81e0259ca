// Stand-in for YouTube's servers (not to be had here): the YouTube Data API v3 calls the live
// screens make (liveBroadcasts insert/list/bind/transition/delete, liveStreams insert/list,
// liveChat/messages list/insert, channels list) and the site's live_stats count and the pages the
// app opens (create a channel, enable live streaming, watch). It keeps accounts, channels,
// broadcasts, streams, their bindings and life cycle, and chat messages. Streams point at the RTMP
// ingest given at start. A bearer token names its account (sign-in is not rebuilt here); the
// pages name the account in an "email" field, as the signed-in site would.
package server.youtube;

import static server.Exchanges.bytes;
import static server.Exchanges.json;
import static server.Exchanges.params;
import static server.Exchanges.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class YouTubeServer {

    private static final int POLLING_MS = 1000;

    private final HttpServer http;
    private final String ingestAddress;
    /** Per account: its channel id, once it has one, and whether it may stream live. */
    private final Map<String, String> channelOf = new HashMap<>();
    private final Set<String> liveEnabled = new HashSet<>();
    private final Map<String, JsonObject> channels = new HashMap<>();
    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, String> ownerOf = new HashMap<>();
    private final Map<String, JsonObject> streams = new HashMap<>();
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private final Map<String, Set<String>> viewers = new HashMap<>();
    private int serial;

    /** Listens on 127.0.0.1:port (0: any free port); ingestAddress is rtmp://host:port/app. */
    public YouTubeServer(int port, String ingestAddress) throws IOException {
        this.ingestAddress = ingestAddress;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the app's "youtube_api_url" and "youtube_site_url" settings take. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        YouTubeServer server = new YouTubeServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("YouTube stand-in at " + server.url() + ", ingest " + args[1]);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        Map<String, String> q = params(x.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/youtube/v3/")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ")) {
                    throw new ApiError(401, "authError", "Login Required");
                }
                api(x, method, path.substring("/youtube/v3/".length()), q, auth.substring(7));
            } else {
                site(x, method, path, q);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail(x, new ApiError(500, "backendError", String.valueOf(e)));
        } catch (ApiError e) {
            fail(x, e);
        }
    }

    /** The API's error answer: {"error": {"errors": [{domain, reason, message}], code, message}}. */
    private static void fail(HttpExchange x, ApiError e) throws IOException {
        JsonObject error = new JsonObject(), reason = new JsonObject(), body = new JsonObject();
        reason.addProperty("domain", "youtube.api");
        reason.addProperty("reason", e.reason);
        reason.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(reason);
        error.add("errors", errors);
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        body.add("error", error);
        send(x, e.code, "application/json", body.toString());
    }

    private void api(HttpExchange x, String method, String path, Map<String, String> q, String account)
            throws IOException, ApiError {
        String resource = method + " " + path;
        switch (resource) {
            case "POST liveBroadcasts": {
                if (!channelOf.containsKey(account)) {
                    throw new ApiError(403, "youtubeSignupRequired", "The user must create a YouTube channel first.");
                }
                if (!liveEnabled.contains(account)) {
                    throw new ApiError(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
                }
                JsonObject broadcast = body(x);
                String privacy = broadcast.getAsJsonObject("status").get("privacyStatus").getAsString();
                if (!privacy.matches("public|unlisted|private")) {
                    throw new ApiError(400, "invalidPrivacyStatus", "Invalid privacy status: " + privacy);
                }
                String id = "b" + (++serial), chatId = "chat" + serial;
                broadcast.addProperty("id", id);
                JsonObject snippet = broadcast.getAsJsonObject("snippet");
                snippet.addProperty("channelId", channelOf.get(account));
                snippet.addProperty("liveChatId", chatId);
                broadcast.getAsJsonObject("status").addProperty("lifeCycleStatus", "ready");
                broadcasts.put(id, broadcast);
                ownerOf.put(id, account);
                chats.put(chatId, new ArrayList<JsonObject>());
                viewers.put(id, new HashSet<String>());
                json(x, broadcast);
                break;
            }
            case "GET liveBroadcasts":
                // An unknown id, a missing id or another account's broadcast gives 404
                // liveBroadcastNotFound here. The Data API's list answers such an id with an empty
                // items array. The mine, broadcastStatus and other filters are not read.
                json(x, list(owned(q.get("id"), account)));
                break;
            case "DELETE liveBroadcasts": {
                owned(q.get("id"), account);
                broadcasts.remove(q.get("id"));
                send(x, 204, null, "");
                break;
            }
            case "POST liveBroadcasts/bind": {
                JsonObject broadcast = owned(q.get("id"), account);
                if (!streams.containsKey(q.get("streamId"))) {
                    throw new ApiError(404, "liveStreamNotFound", "Stream not found");
                }
                details(broadcast).addProperty("boundStreamId", q.get("streamId"));
                json(x, broadcast);
                break;
            }
            case "POST liveBroadcasts/transition": {
                JsonObject broadcast = owned(q.get("id"), account), status = broadcast.getAsJsonObject("status");
                String from = status.get("lifeCycleStatus").getAsString(), to = q.get("broadcastStatus");
                if (from.equals(to)) throw new ApiError(403, "redundantTransition", "Redundant transition");
                // Going to testing or live needs only a bound stream here. The Data API also
                // requires the bound stream to be active, and this stub never moves a stream's
                // streamStatus off ready.
                boolean allowed = "complete".equals(to) ? from.matches("live|testing")
                        : from.matches("ready|testing") && details(broadcast).has("boundStreamId");
                if (!allowed) throw new ApiError(403, "invalidTransition", "Invalid transition");
                status.addProperty("lifeCycleStatus", to);
                broadcast.getAsJsonObject("snippet").addProperty(to.equals("complete") ? "actualEndTime" : "actualStartTime", now());
                json(x, broadcast);
                break;
            }
            case "POST liveStreams": {
                JsonObject stream = body(x), ingestion = new JsonObject(), status = new JsonObject();
                String id = "s" + (++serial);
                stream.addProperty("id", id);
                ingestion.addProperty("ingestionAddress", ingestAddress);
                ingestion.addProperty("streamName", UUID.randomUUID().toString().substring(0, 8));
                stream.getAsJsonObject("cdn").add("ingestionInfo", ingestion);
                status.addProperty("streamStatus", "ready");
                stream.add("status", status);
                streams.put(id, stream);
                json(x, stream);
                break;
            }
            case "GET liveStreams": {
                // An unknown id gives an empty items list. No owner is kept for streams, so any
                // account reads any stream, unlike the Data API, which lists only the caller's
                // streams.
                JsonObject stream = streams.get(q.get("id"));
                json(x, list(stream == null ? new JsonObject[0] : new JsonObject[]{stream}));
                break;
            }
            case "GET liveChat/messages": {
                List<JsonObject> chat = chats.get(q.get("liveChatId"));
                if (chat == null) throw new ApiError(404, "liveChatNotFound", "The live chat was not found.");
                if (!chatOpen(q.get("liveChatId"))) {
                    throw new ApiError(403, "liveChatEnded", "The live chat is no longer live.");
                }
                // The page token is a plain index into the chat list, so a client that passes back
                // the last nextPageToken gets only messages appended since. A token that is not a
                // number ends in a 500 from parseInt. The Data API's tokens are opaque strings.
                int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
                JsonObject page = list(chat.subList(from, chat.size()).toArray(new JsonObject[0]));
                page.addProperty("nextPageToken", String.valueOf(chat.size()));
                // One second every time, whereas the Data API sets pollingIntervalMillis per
                // response.
                page.addProperty("pollingIntervalMillis", POLLING_MS);
                json(x, page);
                break;
            }
            case "POST liveChat/messages": {
                JsonObject message = body(x), snippet = message.getAsJsonObject("snippet"), author = new JsonObject();
                String chatId = snippet.get("liveChatId").getAsString();
                if (!chats.containsKey(chatId) || !chatOpen(chatId)) {
                    throw new ApiError(403, "liveChatEnded", "The live chat is no longer live.");
                }
                message.addProperty("id", "m" + (++serial));
                snippet.addProperty("displayMessage", snippet.getAsJsonObject("textMessageDetails").get("messageText").getAsString());
                snippet.addProperty("authorChannelId", channelOf.get(account));
                snippet.addProperty("publishedAt", now());
                author.addProperty("channelId", channelOf.get(account));
                JsonObject channel = channels.get(channelOf.get(account));
                author.addProperty("displayName", channel == null ? account : channel.getAsJsonObject("snippet").get("title").getAsString());
                message.add("authorDetails", author);
                chats.get(chatId).add(message);
                json(x, message);
                break;
            }
            case "GET channels": {
                JsonObject channel = channels.get(q.get("id"));
                json(x, list(channel == null ? new JsonObject[0] : new JsonObject[]{channel}));
                break;
            }
            default:
                throw new ApiError(404, "notFound", "Not found: " + resource);
        }
    }

    /** live_stats, watch, the channel and live-streaming pages. */
    private void site(HttpExchange x, String method, String path, Map<String, String> q) throws IOException, ApiError {
        if (method.equals("POST")) q.putAll(params(new String(bytes(x.getRequestBody()), StandardCharsets.UTF_8)));
        String email = q.get("email");
        if (path.equals("/live_stats")) {
            Set<String> watching = viewers.get(q.get("v"));
            send(x, 200, "text/plain", String.valueOf(watching == null ? 0 : watching.size()));
        } else if (path.equals("/watch")) {
            JsonObject broadcast = broadcasts.get(q.get("v"));
            if (broadcast == null) throw new ApiError(404, "notFound", "No such video");
            // A viewer counts while the broadcast is live, once per viewer name.
            if (broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString().equals("live")) {
                viewers.get(q.get("v")).add(q.containsKey("viewer") ? q.get("viewer") : x.getRemoteAddress().toString());
            }
            page(x, broadcast.getAsJsonObject("snippet").get("title").getAsString());
        } else if (path.equals("/create_channel") && method.equals("POST")) {
            String id = "UC" + (++serial);
            JsonObject channel = new JsonObject(), snippet = new JsonObject();
            channel.addProperty("id", id);
            snippet.addProperty("title", q.containsKey("title") ? q.get("title") : email);
            channel.add("snippet", snippet);
            channels.put(id, channel);
            channelOf.put(email, id);
            x.getResponseHeaders().add("Location", "/channel/" + id);
            send(x, 303, null, "");
        } else if (path.equals("/create_channel")) {
            page(x, "<form method=post><input name=email value=\"" + (email == null ? "" : email)
                    + "\"><input name=title><button>Create channel</button></form>");
        } else if (path.startsWith("/channel/") && channels.containsKey(path.substring(9))) {
            page(x, channels.get(path.substring(9)).getAsJsonObject("snippet").get("title").getAsString());
        } else if (path.equals("/features") && method.equals("POST")) {
            liveEnabled.add(email);
            page(x, "Live streaming is enabled for " + email);
        } else if (path.equals("/features")) {
            page(x, "<form method=post><input name=email><button>Enable live streaming</button></form>");
        } else {
            throw new ApiError(404, "notFound", "Not found: " + path);
        }
    }

    /** The chat of a broadcast that is not over (complete or deleted). */
    private boolean chatOpen(String chatId) {
        for (JsonObject broadcast : broadcasts.values()) {
            if (broadcast.getAsJsonObject("snippet").get("liveChatId").getAsString().equals(chatId)) {
                return !broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString().equals("complete");
            }
        }
        return false;
    }

    private JsonObject owned(String id, String account) throws ApiError {
        if (!broadcasts.containsKey(id) || !account.equals(ownerOf.get(id))) {
            throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found");
        }
        return broadcasts.get(id);
    }

    private static JsonObject details(JsonObject broadcast) {
        if (!broadcast.has("contentDetails")) broadcast.add("contentDetails", new JsonObject());
        return broadcast.getAsJsonObject("contentDetails");
    }

    private static JsonObject list(JsonObject... items) {
        JsonObject answer = new JsonObject();
        JsonArray array = new JsonArray();
        for (JsonObject item : items) array.add(item);
        answer.add("items", array);
        return answer;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The request's JSON, which the client library sends gzipped. */
    private static JsonObject body(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        JsonElement e = new JsonParser().parse(new String(bytes(in), StandardCharsets.UTF_8));
        return e.getAsJsonObject();
    }

    private static void page(HttpExchange x, String body) throws IOException {
        send(x, 200, "text/html; charset=UTF-8", "<html><body>" + body + "</body></html>");
    }

    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }
}
