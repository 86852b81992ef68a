/*
 * Stand-in for the IxmeRio vendor backend, which can't be had. One small HTTP server on 127.0.0.1
 * that answers every endpoint the SDK calls, for tests and the example app:
 *  - config:     GET  /{ak}/shortform, GET /{ak}/host (every host in them is this server itself)
 *  - shortform:  POST /sdk/v1/{ak}/shortform/collection, POST .../shortform/related,
 *                GET  .../shortform/ids?ids=a,b&keepEmpty=true, GET .../video/edit/filters
 *  - upload:     GET  .../shortform/uploadable, POST /upload (multipart), POST .../shortform (create),
 *                POST .../shortform/{id}/thumbnail (multipart)
 *  - live:       GET  /v2/{ak}/campaign/{ck}/live (the campaign of the data file with that campaignKey)
 *  - streamer:   /v2/{ak}/streamer/... and the WebSocket signalling of a stream (IxmeRioStandInStreamer)
 *  - WebRTC:     GET  /rtc/v1/{ck}/closet (discovery: the campaign's signalling URL as masterLiveUrl);
 *                WebSocket ws://127.0.0.1:{rtcPort}/rtc/v1/{ck}/signaling (a second, okhttp mock server):
 *                on open it offers the campaign's tracks (SDP built from the campaign, with ICE servers,
 *                a host candidate, id and peer_id); it answers a client "answer" with a candidate of its
 *                own, records every client message ("rtcSignaling") and refuses campaigns without RTC egress.
 *  - events:     POST /v2/{ak}/campaign/eventTrace, /v1/{ak}/shortform/eventTrace, /v2/{ak}/conversion/event
 *  - media:      GET  /media/{name} and /media/{dir}/{name}: uploaded files, and every .mp4, .m3u8 (HLS, with its
 *                .ts segments), .jpg and .png named by a URL {base}/media/... in the data (campaigns the streamer
 *                added included), made with Debian's ffmpeg the first time it is asked for, into a temporary folder
 *                deleted on stop: a 2 s, 10 fps test pattern with a tone, or one frame of it, sized to the
 *                width:height (or videoAspectRatio) of the object naming it, else square; other names get 404.
 *                GET  /web/{page} (an empty stand-in page; recorded as "web"),
 *                GET  /sound/{name} (a short WAV tone computed from the name; recorded as "sound")
 * Answers are computed from ixmerio-stand-in-data.json (class path) and from what clients sent:
 * uploads and created shortforms are kept in memory, events are recorded for recorded(kind).
 * Unknown access key -> 401, unknown path or campaign -> 404, all with the SDK's error body {"_s":code,"_e":text}.
 */
package cloud.ixmerio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IxmeRioStandInServer {

    /** One request the server recorded: kind, access key, method, path, query, JSON body, headers (lower-case names). */
    public record Recorded(String kind, String accessKey, String method, String path, String query,
                           JsonElement body, Map<String, String> headers) {}

    private static final Gson GSON = new Gson();
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final HttpServer http;
    private final MockWebServer rtc = new MockWebServer();
    private final ExecutorService executor;
    private final String baseUrl;
    private final Set<String> accessKeys = new HashSet<>();
    private final JsonObject sdk;
    private final Map<String, JsonObject> collections = new LinkedHashMap<>();
    /** Store order: shortforms created by clients (newest first), then the data file's. */
    private final List<JsonObject> shortforms = new ArrayList<>();
    private final JsonArray filters;
    /** Live campaigns of the data file, found by their campaignKey. */
    final JsonArray campaigns;
    private final Map<String, String> sessions = new HashMap<>();     // sessionSecret -> access key
    private final Map<String, JsonObject> uploads = new HashMap<>();  // videoId -> what was uploaded
    private final Map<String, byte[]> media = new HashMap<>();        // name under /media/ -> bytes
    private final JsonObject data;
    private final Path mediaDir = Files.createTempDirectory("ixmerio-stand-in-media");  // media made with ffmpeg
    private final List<Recorded> recorded = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final IxmeRioStandInStreamer streamer;
    private int sequence;

    // ---------------------------------------------------------------- public API

    public static IxmeRioStandInServer start() { return start(0); }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static IxmeRioStandInServer start(int port) {
        try {
            return new IxmeRioStandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. "http://127.0.0.1:41234", without a trailing slash: the value for the SDK's config base URL. */
    public String baseUrl() { return baseUrl; }

    /** Requests recorded so far of one kind: campaignEventTrace, shortformEventTrace, conversion, upload, shortformCreate, thumbnail, sound, web, rtcSignaling. */
    public synchronized List<Recorded> recorded(String kind) {
        return recorded.stream().filter(r -> r.kind().equals(kind)).toList();
    }

    /** Every request so far, as "METHOD /path -> status", in the order they came. */
    public synchronized List<String> requests() {
        return List.copyOf(requests);
    }

    /** The streamer API's state (campaign and stream status per campaign key). */
    public IxmeRioStandInStreamer streamer() { return streamer; }

    public void stop() {
        try {
            rtc.shutdown();
        } catch (IOException ignored) {
        }
        http.stop(0);
        executor.shutdownNow();
        // Under the lock media() makes files in: a request still running finishes first, later ones find no folder.
        synchronized (this) {
            try (var files = Files.walk(mediaDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        IxmeRioStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- setup and routing

    private IxmeRioStandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        rtc.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return signaling(request); }
        });
        rtc.start(InetAddress.getLoopbackAddress(), 0);
        String rtcBase = "ws://127.0.0.1:" + rtc.getPort();
        try (InputStream in = IxmeRioStandInServer.class.getResourceAsStream("/ixmerio-stand-in-data.json")) {
            if (in == null) throw new IOException("ixmerio-stand-in-data.json is not on the class path");
            data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{base}", baseUrl).replace("{rtc}", rtcBase)).getAsJsonObject();
        }
        data.getAsJsonArray("accessKeys").forEach(k -> accessKeys.add(k.getAsString()));
        sdk = data.getAsJsonObject("sdk");
        data.getAsJsonArray("collections").forEach(c -> collections.put(str(c.getAsJsonObject(), "id"), c.getAsJsonObject()));
        for (JsonElement e : data.getAsJsonArray("shortforms")) {
            JsonObject sf = e.getAsJsonObject();
            if (!sf.has("srn")) sf.addProperty("srn", "srn:ixmerio:shortform:" + str(sf, "shortsId"));
            JsonObject detail = sf.getAsJsonObject("shortsDetail");
            detail.addProperty("productCount", products(detail).size());
            shortforms.add(sf);
        }
        filters = data.getAsJsonArray("filters");
        campaigns = data.getAsJsonArray("campaigns");
        streamer = new IxmeRioStandInStreamer(campaigns, data.getAsJsonObject("streaming"), baseUrl, rtc.getPort());

        String sf = "/sdk/v1/{ak}/";
        route("GET", "/{ak}/shortform", c -> json(shortformConfig()));
        route("GET", "/{ak}/host", c -> json(hostConfig()));
        route("POST", sf + "shortform/collection", this::collection);
        route("POST", sf + "shortform/related", this::related);
        route("GET", sf + "shortform/ids", this::ids);
        route("GET", sf + "video/edit/filters", c -> json(object("results", filters)));
        route("GET", sf + "shortform/uploadable", this::uploadable);
        route("POST", "/upload", this::upload);
        route("POST", sf + "shortform", this::create);
        route("POST", sf + "shortform/{id}/thumbnail", this::thumbnail);
        route("GET", "/v2/{ak}/campaign/{ck}/live", this::live);
        route("GET", "/rtc/v1/{ck}/closet", this::closet);
        route("POST", "/v2/{ak}/campaign/eventTrace", event("campaignEventTrace"));
        route("POST", "/v1/{ak}/shortform/eventTrace", event("shortformEventTrace"));
        route("POST", "/v2/{ak}/conversion/event", event("conversion"));
        String st = "/v2/{ak}/streamer/";
        route("POST", st + "campaign", streamer(c -> streamer.createCampaign()));
        route("POST", st + "device", streamer(c -> streamer.userDevice(c.jsonObject())));
        route("GET", st + "campaign/{ck}/streaming-config", streamer(c -> streamer.streamingConfig(c.params().get("ck"))));
        route("POST", st + "campaign/{ck}/ready", streamer(c -> streamer.ready(c.params().get("ck"), c.queryParam("protocol"), c.jsonObject())));
        route("POST", st + "campaign/{ck}/stream/start", streamer(c -> streamer.startStream(c.params().get("ck"), c.queryParam("isRehearsal"), c.jsonObject())));
        route("POST", st + "campaign/{ck}/stream/stop", streamer(c -> streamer.stopStream(c.params().get("ck"), c.queryParam("canceled"), c.jsonObject())));
        route("POST", st + "campaign/{ck}/stream/status", streamer(c -> streamer.status(c.params().get("ck"), c.jsonObject())));
        route("POST", st + "campaign/{ck}/stream/drop", streamer(c -> streamer.drop(c.params().get("ck"), c.jsonObject())));
        route("POST", st + "campaign/{ck}/start", streamer(c -> streamer.startCampaign(c.params().get("ck"), c.jsonObject())));
        route("POST", st + "campaign/{ck}/end", streamer(c -> streamer.endCampaign(c.params().get("ck"), c.jsonObject())));
        route("GET", "/media/{name}", this::media);
        route("GET", "/media/{dir}/{name}", this::media);
        route("GET", "/sound/{name}", this::sound);
        route("GET", "/web/{page}", c -> {
            record("web", c, null, object("page", c.params().get("page")));
            // The same empty page is sent for every page name, so whatever a real page would show
            // or run is absent here.
            return new Reply(200, "text/html; charset=utf-8",
                    "<!doctype html><title>IxmeRio stand-in page</title>".getBytes(StandardCharsets.UTF_8));
        });

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ixmerio-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
    }

    @FunctionalInterface private interface Handler { Reply handle(Call c) throws Exception; }
    private record Route(String method, String[] segments, Handler handler) {}
    private record Reply(int status, String contentType, byte[] body) {}
    private record Call(HttpExchange exchange, String method, String path, String query,
                        Map<String, String> params, Map<String, String> headers, byte[] body) {
        String ak() { return params.get("ak"); }
        String queryParam(String name) {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (decode(kv[0]).equals(name)) return kv.length > 1 ? decode(kv[1]) : "";
            }
            return null;
        }
        JsonElement jsonBody() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            } catch (RuntimeException e) {
                throw new Fail(400, "body is not JSON: " + e.getMessage());
            }
        }
        JsonObject jsonObject() {
            JsonElement e = jsonBody();
            if (!e.isJsonObject()) throw new Fail(400, "body is not a JSON object");
            return e.getAsJsonObject();
        }
    }
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** Adds a route; "{ak}" segments must be a known access key, other "{name}" segments become params. */
    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, segments(pattern), handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> headers = new TreeMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            Reply reply;
            try {
                reply = handle(ex, headers, body);
            } catch (Fail f) {
                reply = error(f.status, f.getMessage());
            } catch (Exception e) {
                reply = error(500, String.valueOf(e));
            }
            // Identity: echo the guest uid the client sent; issue one when it sent neither it nor a bearer token.
            String guest = headers.get("x-sl-guest-uid");
            String auth = headers.get("authorization");
            if (guest != null && !guest.isBlank()) ex.getResponseHeaders().set("x-sl-guest-uid", guest.trim());
            else if (auth == null || !auth.startsWith("Bearer ")) ex.getResponseHeaders().set("x-sl-guest-uid", "guest-" + UUID.randomUUID());
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + reply.status());
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private Reply handle(HttpExchange ex, Map<String, String> headers, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String[] segs = segments(path);
        for (Route r : routes) {
            if (!r.method().equals(method) || r.segments().length != segs.length) continue;
            Map<String, String> params = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                String p = r.segments()[i];
                if (p.startsWith("{")) params.put(p.substring(1, p.length() - 1), segs[i]);
                else match = p.equals(segs[i]);
            }
            if (!match) continue;
            String ak = params.get("ak");
            if (ak != null && !accessKeys.contains(ak)) throw new Fail(401, "unknown access key: " + ak);
            Call call = new Call(ex, method, path, ex.getRequestURI().getRawQuery(), params, headers, body);
            synchronized (this) {
                return r.handler().handle(call);
            }
        }
        throw new Fail(404, "no such endpoint: " + method + " " + path);
    }

    // ---------------------------------------------------------------- config

    private JsonObject shortformConfig() {
        JsonObject o = object("shortformApiEndpoint", baseUrl);
        o.add("sdk", sdk);
        return o;
    }

    private JsonObject hostConfig() {
        JsonObject hosts = object("conversionTrackingHost", baseUrl);
        hosts.addProperty("eventTraceHost", baseUrl);
        JsonObject o = object("campaign", hosts);
        o.add("shortform", hosts.deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- shortform lists

    /** Request fields: shortsCollectionId, tags + tagSearchOperator, brands, skus, shortsId (put first), shuffle, finite, reference, count. */
    private Reply collection(Call c) {
        JsonObject req = c.jsonObject();
        String collectionId = str(req, "shortsCollectionId");
        JsonObject col = null;
        List<JsonObject> list = new ArrayList<>(shortforms);
        if (collectionId != null) {
            col = collections.get(collectionId);
            if (col == null) throw new Fail(404, "unknown collection: " + collectionId);
            list = strings(col, "shortsIds").stream().map(this::byId).filter(Objects::nonNull).toList();
        }
        list = list.stream().filter(sf -> opened(sf) && matches(sf, req)).toList();
        return json(page(new ArrayList<>(list), req,
                col == null ? null : "srn:ixmerio:collection:" + collectionId, col == null ? null : str(col, "title")));
    }

    /** Request fields: shortsId (first, then shortforms sharing tags/brand/products with it), productId, customerProductId, name, url, skus, tags, brands, paging as collection. */
    private Reply related(Call c) {
        JsonObject req = c.jsonObject();
        JsonObject anchor = null;
        if (str(req, "shortsId") != null) {
            anchor = byId(str(req, "shortsId"));
            if (anchor == null) throw new Fail(404, "unknown shortform: " + str(req, "shortsId"));
        }
        String productId = str(req, "productId"), customerProductId = str(req, "customerProductId");
        String name = str(req, "name"), url = str(req, "url");
        boolean byProduct = productId != null || customerProductId != null || name != null || url != null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject sf : shortforms) {
            if (!(sf == anchor || opened(sf)) || !matches(sf, req)) continue;
            if (byProduct && products(sf.getAsJsonObject("shortsDetail")).stream().noneMatch(p ->
                    (productId != null && productId.equals(str(p, "productId")))
                    || (customerProductId != null && customerProductId.equals(str(p, "customerProductId")))
                    || (url != null && url.equals(str(p, "url")))
                    || (name != null && str(p, "name") != null && str(p, "name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))))) continue;
            if (anchor != null && sf != anchor && relatedness(anchor, sf) == 0) continue;
            list.add(sf);
        }
        if (anchor != null) {
            JsonObject a = anchor;
            list.sort(Comparator.comparingInt((JsonObject sf) -> sf == a ? Integer.MAX_VALUE : relatedness(a, sf)).reversed());
        }
        return json(page(list, req, null, null));
    }

    /** GET ?ids=a,b&keepEmpty=true: the listed shortforms in order; an unknown id gives {"shortsId":id,"shortsType":"EMPTY"} with keepEmpty, else nothing. */
    private Reply ids(Call c) {
        boolean keepEmpty = "true".equalsIgnoreCase(c.queryParam("keepEmpty"));
        JsonArray out = new JsonArray();
        String ids = c.queryParam("ids");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (id.isBlank()) continue;
            JsonObject sf = byId(id.trim());
            if (sf != null) out.add(sf);
            else if (keepEmpty) {
                JsonObject empty = object("shortsId", id.trim());
                empty.addProperty("shortsType", "EMPTY");
                out.add(empty);
            }
        }
        JsonObject o = object("hasMore", false);
        o.add("shortsList", out);
        return json(o);
    }

    /**
     * One page of list: count (default 10) items from the offset in the reference the previous page gave.
     * The reference "offset|seed|firstId" keeps the shuffle order and the first shortform across pages;
     * finite=false wraps around, so hasMore stays true.
     */
    private static JsonObject page(List<JsonObject> list, JsonObject req, String srn, String title) {
        int count = req.has("count") && !req.get("count").isJsonNull() && req.get("count").getAsInt() > 0 ? req.get("count").getAsInt() : 10;
        int offset = 0;
        long seed = ThreadLocalRandom.current().nextInt(1_000_000);
        String first = str(req, "shortsId");
        String reference = str(req, "reference");
        if (reference != null) {
            String[] p = reference.split("\\|", -1);
            try {
                offset = Integer.parseInt(p[0]);
                seed = Long.parseLong(p[1]);
                first = p[2].isEmpty() ? null : p[2];
            } catch (RuntimeException e) {
                throw new Fail(400, "bad reference: " + reference);
            }
        }
        if (req.has("shuffle") && req.get("shuffle").getAsBoolean()) Collections.shuffle(list, new Random(seed));
        String firstId = first;
        list.stream().filter(sf -> firstId != null && firstId.equals(str(sf, "shortsId"))).findFirst().ifPresent(sf -> {
            list.remove(sf);
            list.add(0, sf);
        });
        boolean endless = req.has("finite") && !req.get("finite").getAsBoolean() && !list.isEmpty();
        int end = endless ? offset + count : Math.min(offset + count, list.size());
        JsonArray out = new JsonArray();
        for (int i = offset; i < end; i++) out.add(list.get(i % list.size()));
        boolean hasMore = endless || end < list.size();
        String next = hasMore ? end + "|" + seed + "|" + (first == null ? "" : first) : null;
        JsonObject o = object("srn", srn);
        o.addProperty("cursor", next);
        o.addProperty("hasMore", hasMore);
        o.addProperty("reference", next);
        o.add("shortsList", out);
        o.addProperty("title", title);
        return o;
    }

    /** tags (OR unless tagSearchOperator is AND; case and a leading '#' ignored), brands (identifier, name or id), skus. */
    private static boolean matches(JsonObject sf, JsonObject req) {
        JsonObject detail = sf.getAsJsonObject("shortsDetail");
        List<String> tags = strings(req, "tags").stream().map(IxmeRioStandInServer::tag).toList();
        if (!tags.isEmpty()) {
            List<String> have = strings(detail, "tags").stream().map(IxmeRioStandInServer::tag).toList();
            boolean and = "AND".equals(str(req, "tagSearchOperator"));
            if (and ? !have.containsAll(tags) : tags.stream().noneMatch(have::contains)) return false;
        }
        List<String> brands = strings(req, "brands");
        if (!brands.isEmpty()) {
            JsonObject brand = detail.has("brand") && detail.get("brand").isJsonObject() ? detail.getAsJsonObject("brand") : null;
            if (brand == null || brands.stream().noneMatch(b -> b.equalsIgnoreCase(str(brand, "identifier"))
                    || b.equalsIgnoreCase(str(brand, "name")) || b.equals(str(brand, "id")))) return false;
        }
        List<String> skus = strings(req, "skus");
        return skus.isEmpty() || products(detail).stream().anyMatch(p -> skus.contains(str(p, "sku")));
    }

    /** Shared tags + 2 for the same brand + 3 per shared product. */
    private static int relatedness(JsonObject a, JsonObject b) {
        JsonObject da = a.getAsJsonObject("shortsDetail"), db = b.getAsJsonObject("shortsDetail");
        int score = (int) strings(da, "tags").stream().filter(strings(db, "tags")::contains).count();
        String brandA = da.has("brand") ? String.valueOf(da.get("brand")) : null;
        if (brandA != null && db.has("brand") && brandA.equals(String.valueOf(db.get("brand")))) score += 2;
        List<String> pa = products(da).stream().map(p -> str(p, "productId")).toList();
        score += 3 * (int) products(db).stream().filter(p -> pa.contains(str(p, "productId"))).count();
        return score;
    }

    // ---------------------------------------------------------------- upload

    private Reply uploadable(Call c) {
        String secret = UUID.randomUUID().toString();
        sessions.put(secret, c.ak());
        JsonObject o = object("uploadApiEndpoint", baseUrl + "/upload");
        o.addProperty("sessionSecret", secret);
        return json(o);
    }

    /** Multipart sessionSecret, image, video, videoWidth, videoHeight, videoDuration; the secret is used up. */
    private Reply upload(Call c) {
        Map<String, Part> parts = multipart(c);
        String ak = sessions.remove(text(parts, "sessionSecret"));
        if (ak == null) throw new Fail(401, "unknown sessionSecret");
        Part video = parts.get("video"), image = parts.get("image");
        if (video == null || image == null) throw new Fail(400, "video and image parts are required");
        String id = "up-" + (++sequence);
        JsonObject info = object("videoId", id);
        try {
            info.addProperty("videoWidth", Integer.parseInt(text(parts, "videoWidth")));
            info.addProperty("videoHeight", Integer.parseInt(text(parts, "videoHeight")));
            info.addProperty("videoDuration", Long.parseLong(text(parts, "videoDuration")));
        } catch (RuntimeException e) {
            throw new Fail(400, "videoWidth, videoHeight and videoDuration must be numbers");
        }
        info.addProperty("videoName", video.fileName());
        info.addProperty("videoType", video.contentType());
        info.addProperty("videoSize", video.data().length);
        info.addProperty("imageName", image.fileName());
        info.addProperty("imageType", image.contentType());
        info.addProperty("imageSize", image.data().length);
        media.put(id + ".mp4", video.data());
        media.put(id + ".jpg", image.data());
        uploads.put(id, info);
        record("upload", c, ak, info);
        JsonObject o = object("videoId", id);
        o.addProperty("thumbnailImageUrl", baseUrl + "/media/" + id + ".jpg");
        return json(o);
    }

    /** Body {shorts:{shortsType, shortsDetail:{title,description,tags,creator}, cards:[{cardType,source,videoId,specifiedScreenshotUrl,clips}]}, shortsStatus, startAt}. */
    private Reply create(Call c) {
        JsonObject req = c.jsonObject();
        JsonObject shorts = req.has("shorts") && req.get("shorts").isJsonObject() ? req.getAsJsonObject("shorts") : null;
        if (shorts == null) throw new Fail(400, "shorts is required");
        JsonArray cards = new JsonArray();
        JsonArray reqCards = shorts.has("cards") && shorts.get("cards").isJsonArray() ? shorts.getAsJsonArray("cards") : new JsonArray();
        for (JsonElement e : reqCards) {
            JsonObject rc = e.getAsJsonObject();
            JsonObject up = uploads.get(str(rc, "videoId"));
            if (up == null) throw new Fail(400, "unknown videoId: " + str(rc, "videoId"));
            String videoUrl = baseUrl + "/media/" + str(up, "videoId") + ".mp4";
            JsonObject card = object("playerType", "NORMAL");
            for (String k : List.of("cardType", "source", "videoId", "specifiedScreenshotUrl", "clips")) if (rc.has(k)) card.add(k, rc.get(k));
            card.add("duration", up.get("videoDuration"));
            card.add("width", up.get("videoWidth"));
            card.add("height", up.get("videoHeight"));
            card.addProperty("videoUrl", videoUrl);
            card.addProperty("originVideoUrl", videoUrl);
            card.addProperty("previewVideoUrl", videoUrl);
            card.addProperty("screenshotUrl", baseUrl + "/media/" + str(up, "videoId") + ".jpg");
            card.addProperty("convertStatus", "COMPLETE");
            cards.add(card);
        }
        String id = "sf-u" + (++sequence);
        JsonObject detail = new JsonObject();
        JsonObject reqDetail = shorts.has("shortsDetail") && shorts.get("shortsDetail").isJsonObject() ? shorts.getAsJsonObject("shortsDetail") : new JsonObject();
        for (String k : List.of("title", "description", "tags", "creator")) if (reqDetail.has(k)) detail.add(k, reqDetail.get(k));
        detail.add("products", new JsonArray());
        detail.addProperty("productCount", 0);
        JsonObject activity = object("bookmark", false);
        activity.addProperty("like", false);
        for (String k : List.of("bookmarkCount", "commentCount", "likeCount", "shareCount", "viewCount")) activity.addProperty(k, 0);
        JsonObject sf = object("shortsId", id);
        sf.addProperty("srn", "srn:ixmerio:shortform:" + id);
        sf.addProperty("shortsType", str(shorts, "shortsType") != null ? str(shorts, "shortsType") : "CARD");
        sf.addProperty("shortsStatus", str(req, "shortsStatus") != null ? str(req, "shortsStatus") : "OPENED");
        sf.add("startAt", req.has("startAt") ? req.get("startAt") : GSON.toJsonTree(System.currentTimeMillis()));
        sf.add("activity", activity);
        sf.add("cards", cards);
        sf.add("shortsDetail", detail);
        shortforms.add(0, sf);
        record("shortformCreate", c, c.ak(), req);
        return json(sf);
    }

    /** Multipart "file": becomes the screenshot of every card of the shortform. */
    private Reply thumbnail(Call c) {
        JsonObject sf = byId(c.params().get("id"));
        if (sf == null) throw new Fail(404, "unknown shortform: " + c.params().get("id"));
        Part file = multipart(c).get("file");
        if (file == null) throw new Fail(400, "file part is required");
        String name = str(sf, "shortsId") + "-thumb-" + (++sequence) + ".jpg";
        media.put(name, file.data());
        for (JsonElement card : sf.getAsJsonArray("cards")) {
            card.getAsJsonObject().addProperty("screenshotUrl", baseUrl + "/media/" + name);
            card.getAsJsonObject().addProperty("specifiedScreenshotUrl", baseUrl + "/media/" + name);
        }
        JsonObject info = object("shortsId", str(sf, "shortsId"));
        info.addProperty("fileName", file.fileName());
        info.addProperty("fileType", file.contentType());
        info.addProperty("fileSize", file.data().length);
        record("thumbnail", c, c.ak(), info);
        return json(sf);
    }

    /** An uploaded file, else a file made (see the top of the file) or an HLS segment made with its playlist. */
    private Reply media(Call c) throws IOException, InterruptedException {
        String name = (c.params().containsKey("dir") ? c.params().get("dir") + "/" : "") + c.params().get("name");
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        byte[] bytes = media.get(name);
        if (bytes != null) return new Reply(200, type, bytes);
        Path file = mediaDir.resolve(name).normalize();
        String ratio = name.matches(".+\\.(mp4|m3u8|jpg|png)") ? handedOut(data, baseUrl + "/media/" + name, "1:1") : null;
        if (!file.startsWith(mediaDir) || !Files.isDirectory(mediaDir) || ratio == null && !Files.exists(file)) throw new Fail(404, "no such media: " + name);
        if (!Files.exists(file)) makeMedia(file, ratio);
        return new Reply(200, type, Files.readAllBytes(file));
    }

    /** The width:height (or videoAspectRatio) of the nearest object around the string url in e, else ratio; null if e has no such string. */
    private static String handedOut(JsonElement e, String url, String ratio) {
        if (e.isJsonPrimitive()) return url.equals(e.getAsString()) ? ratio : null;
        List<JsonElement> children = new ArrayList<>();
        if (e.isJsonArray()) e.getAsJsonArray().forEach(children::add);
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("width") && o.has("height")) ratio = str(o, "width") + ":" + str(o, "height");
            else if (o.has("videoAspectRatio")) ratio = str(o, "videoAspectRatio");
            children.addAll(o.asMap().values());
        }
        for (JsonElement child : children) {
            String found = handedOut(child, url, ratio);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs Debian's ffmpeg: a frame (.jpg, .png) or a 2 s clip with a tone (.mp4, or HLS .m3u8 with 1 s segments) 160 px on its long side. */
    private static void makeMedia(Path file, String ratio) throws IOException, InterruptedException {
        String[] wh = ratio.split(":");
        double w = Double.parseDouble(wh[0]), h = Double.parseDouble(wh[1]), side = Math.max(w, h);
        String name = file.getFileName().toString();
        Files.createDirectories(file.getParent());
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + 2 * Math.round(80 * w / side) + "x" + 2 * Math.round(80 * h / side) + ":rate=10"));
        if (name.endsWith(".jpg") || name.endsWith(".png")) command.addAll(List.of("-frames:v", "1"));
        else command.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=" + (220 + Math.floorMod(name.hashCode(), 660)),
                "-t", "2", "-c:v", "libx264", "-preset", "ultrafast", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        if (name.endsWith(".m3u8")) command.addAll(List.of("-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod",
                "-hls_segment_filename", file.toString().replace(".m3u8", "%d.ts")));
        command.add(file.toString());
        Process ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg failed for " + name + ": " + log);
    }

    /** A 0.05 s, 8 kHz, 8-bit mono WAV tone whose pitch comes from the name, so each sound has its own bytes. */
    private Reply sound(Call c) {
        String name = c.params().get("name");
        int rate = 8000, samples = rate / 20;
        double hz = 220 + Math.floorMod(name.hashCode(), 660);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) b.put((byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * hz * i / rate))));
        record("sound", c, null, object("name", name));
        return new Reply(200, "audio/wav", b.array());
    }

    // ---------------------------------------------------------------- live campaigns

    /** The campaign's current state as the player's live response: every field of its data-file entry but campaignKey. */
    private Reply live(Call c) {
        String ck = c.params().get("ck");
        for (JsonElement e : campaigns) {
            JsonObject campaign = e.getAsJsonObject();
            if (ck.equals(str(campaign, "campaignKey"))) {
                JsonObject answer = campaign.deepCopy();
                answer.remove("campaignKey");
                return json(answer);
            }
        }
        throw new Fail(404, "unknown campaign: " + ck);
    }

    /** A streamer API call under the streamer's own lock; its refusals become error replies. */
    private Handler streamer(java.util.function.Function<Call, JsonObject> call) {
        return c -> {
            try {
                synchronized (streamer) {
                    return json(call.apply(c));
                }
            } catch (IxmeRioStandInStreamer.Refused r) {
                throw new Fail(r.status, r.getMessage());
            }
        };
    }

    /** The campaign of the data file with campaignKey ck that streams over RTC, or null. */
    private JsonObject rtcCampaign(String ck) {
        for (JsonElement e : campaigns) {
            JsonObject campaign = e.getAsJsonObject();
            if (ck.equals(str(campaign, "campaignKey")) && campaign.has("egressProtocols")
                    && campaign.getAsJsonArray("egressProtocols").contains(new com.google.gson.JsonPrimitive("RTC"))) {
                return campaign;
            }
        }
        return null;
    }

    private Reply closet(Call c) {
        JsonObject campaign = rtcCampaign(c.params().get("ck"));
        if (campaign == null) throw new Fail(404, "no RTC campaign: " + c.params().get("ck"));
        return json(object("masterLiveUrl", str(campaign, "rtcSignalingUrl")));
    }

    // ---------------------------------------------------------------- WebRTC signalling

    private MockResponse signaling(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        Matcher m = Pattern.compile("/rtc/v1/([^/]+)/signaling").matcher(path);
        JsonObject campaign = m.matches() ? rtcCampaign(m.group(1)) : null;
        if (campaign == null) {
            MockResponse streamerSocket = streamer.signalling(path);
            return streamerSocket != null ? streamerSocket : new MockResponse().setResponseCode(404);
        }
        return new MockResponse().withWebSocketUpgrade(new RtcSession(campaign, path));
    }

    /** One signalling session: offers the campaign's audio and video, takes the player's answer and candidates. */
    private final class RtcSession extends WebSocketListener {
        private final JsonObject campaign;
        private final String path;
        private final long id;
        private final int peerId;
        private final String ufrag;

        RtcSession(JsonObject campaign, String path) {
            this.campaign = campaign;
            this.path = path;
            synchronized (IxmeRioStandInServer.this) { this.id = ++sequence; }
            this.peerId = (int) (id % 1000) + 1;
            this.ufrag = Long.toHexString(0x1000 + id);
        }

        @Override public void onOpen(WebSocket ws, Response response) {
            JsonObject offer = session("offer");
            offer.addProperty("code", 200);
            JsonObject sdp = new JsonObject();
            sdp.addProperty("type", "offer");
            sdp.addProperty("sdp", offerSdp());
            offer.add("sdp", sdp);
            JsonArray iceServers = new JsonArray();
            JsonObject stun = new JsonObject();
            JsonArray urls = new JsonArray();
            // This STUN URL names the TCP port of the okhttp mock server, which answers only HTTP
            // and WebSocket requests. No STUN service runs there, unlike the ICE server entries a
            // real WebRTC offer lists.
            urls.add("stun:127.0.0.1:" + rtc.getPort());
            stun.add("urls", urls);
            iceServers.add(stun);
            offer.add("ice_servers", iceServers);
            offer.add("candidates", candidates(0));
            ws.send(GSON.toJson(offer));
        }

        @Override public void onMessage(WebSocket ws, String text) {
            JsonObject message;
            try {
                message = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                ws.close(1003, "not JSON");
                return;
            }
            synchronized (IxmeRioStandInServer.this) {
                recorded.add(new Recorded("rtcSignaling", null, "WS", path, null, message, Map.of()));
            }
            String command = message.has("command") ? message.get("command").getAsString() : "";
            // The answer is checked only for a matching id, an sdp of type "answer" and text
            // starting with "v=0". Its SDP is otherwise kept only in the "rtcSignaling" record and
            // is never applied to any connection.
            if (command.equals("answer")) {
                boolean ok = message.has("id") && message.get("id").getAsLong() == id && message.has("sdp")
                        && "answer".equals(str(message.getAsJsonObject("sdp"), "type"))
                        && String.valueOf(str(message.getAsJsonObject("sdp"), "sdp")).startsWith("v=0");
                JsonObject reply = session(ok ? "candidate" : "error");
                reply.addProperty("code", ok ? 200 : 400);
                if (ok) reply.add("candidates", candidates(1));
                ws.send(GSON.toJson(reply));
            } else if (command.equals("change_rendition")) {
                JsonObject reply = session("change_rendition");
                reply.addProperty("code", 200);
                ws.send(GSON.toJson(reply));
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }

        private JsonObject session(String command) {
            JsonObject o = new JsonObject();
            o.addProperty("command", command);
            o.addProperty("id", id);
            o.addProperty("peer_id", peerId);
            return o;
        }

        /** Host candidates of the server on 127.0.0.1, one per m-line from index first. */
        private JsonArray candidates(int first) {
            JsonArray list = new JsonArray();
            for (int i = first; i < 2; i++) {
                JsonObject c = new JsonObject();
                // These host candidates name UDP ports next to the mock server's port. This class
                // opens no UDP socket and sends no RTP, so the offered tracks carry no media.
                c.addProperty("candidate", "candidate:" + (7000 + i) + " 1 udp 2130706431 127.0.0.1 " + (rtc.getPort() + i) + " typ host generation 0 ufrag " + ufrag);
                c.addProperty("sdpMLineIndex", i);
                c.addProperty("sdpMid", String.valueOf(i));
                list.add(c);
            }
            return list;
        }

        /** The offer: the campaign's stream as one sendonly audio (opus) and one sendonly video (H264) m-line. */
        private String offerSdp() {
            String stream = str(campaign, "campaignKey");
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (1_000_000 + id) + " 2 IN IP4 127.0.0.1\r\ns=ixmerio-stand-in\r\nt=0 0\r\n"
                    + "a=group:BUNDLE 0 1\r\na=msid-semantic: WMS " + stream + "\r\n");
            String[][] media = {{"audio", "111", "opus/48000/2"}, {"video", "96", "H264/90000"}};
            for (int i = 0; i < media.length; i++) {
                // The ice-pwd is computed from the session id, and the sha-256 fingerprint is one
                // fixed repeated byte rather than the hash of any DTLS certificate. In WebRTC, a
                // real offer's fingerprint must match the certificate used in the DTLS handshake,
                // and no handshake takes place here.
                sdp.append("m=").append(media[i][0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(media[i][1]).append("\r\n")
                        .append("c=IN IP4 0.0.0.0\r\n")
                        .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                        .append("a=ice-pwd:").append(Long.toHexString(id * 7919L + 0x5eedL)).append("ixmerio-stand-in\r\n")
                        .append("a=fingerprint:sha-256 ").append("AB:".repeat(31)).append("AB\r\n")
                        .append("a=setup:actpass\r\n")
                        .append("a=mid:").append(i).append("\r\n")
                        .append("a=sendonly\r\n")
                        .append("a=msid:").append(stream).append(' ').append(media[i][0]).append("0\r\n")
                        .append("a=rtcp-mux\r\n")
                        .append("a=rtpmap:").append(media[i][1]).append(' ').append(media[i][2]).append("\r\n");
            }
            return sdp.toString();
        }
    }

    // ---------------------------------------------------------------- events

    private Handler event(String kind) {
        return c -> {
            record(kind, c, c.ak(), c.jsonBody());
            return json(new JsonObject());
        };
    }

    private void record(String kind, Call c, String ak, JsonElement body) {
        recorded.add(new Recorded(kind, ak, c.method(), c.path(), c.query(), body, Map.copyOf(c.headers())));
    }

    // ---------------------------------------------------------------- helpers

    private record Part(String name, String fileName, String contentType, byte[] data) {}

    private static Map<String, Part> multipart(Call c) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(c.headers().getOrDefault("content-type", ""));
        if (!m.find()) throw new Fail(400, "not multipart/form-data");
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = c.body();
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 1 < b.length && b[pos + delimiter.length] != '-') {
            int headStart = pos + delimiter.length + 2;
            int headEnd = indexOf(b, crlf2, headStart);
            int next = headEnd < 0 ? -1 : indexOf(b, delimiter, headEnd + 4);
            if (next < 0) throw new Fail(400, "broken multipart body");
            String head = new String(b, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String name = headerAttr(head, "(?i)\\bname=\"([^\"]*)\"");
            parts.put(name, new Part(name, headerAttr(head, "(?i)\\bfilename=\"([^\"]*)\""),
                    headerAttr(head, "(?im)^content-type:\\s*(\\S+)"), Arrays.copyOfRange(b, headEnd + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static String headerAttr(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data(), StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private JsonObject byId(String id) {
        return shortforms.stream().filter(sf -> id.equals(str(sf, "shortsId"))).findFirst().orElse(null);
    }

    private static boolean opened(JsonObject sf) { return !"CLOSED".equals(str(sf, "shortsStatus")); }

    private static String tag(String t) { return t.trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT); }

    private static List<JsonObject> products(JsonObject detail) {
        List<JsonObject> out = new ArrayList<>();
        if (detail.has("products") && detail.get("products").isJsonArray()) detail.getAsJsonArray("products").forEach(p -> out.add(p.getAsJsonObject()));
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) o.getAsJsonArray(key).forEach(e -> { if (e.isJsonPrimitive()) out.add(e.getAsString()); });
        return out;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static String[] segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(IxmeRioStandInServer::decode).toArray(String[]::new);
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static Reply json(JsonElement body) {
        return new Reply(200, JSON_TYPE, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject o = object("_s", status);
        o.addProperty("_e", message);
        return new Reply(status, JSON_TYPE, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
