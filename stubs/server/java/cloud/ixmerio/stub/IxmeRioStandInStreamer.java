/*
 * Part of the stand-in vendor backend (IxmeRioStandInServer): the streamer (broadcaster) API and its
 * WebSocket signalling, which can't be had either. The server routes these under
 * {eventTraceHost}/v2/{ak}/streamer/ (eventTraceHost is the server itself):
 *  - POST campaign                      creates a READY campaign (added to the live API's campaigns) -> {campaignKey}
 *  - POST device                        the broadcaster's device (kept per device uid)
 *  - GET  campaign/{ck}/streaming-config the data file's "streaming" settings, studio v2 page on /web/studio_v2
 *  - POST campaign/{ck}/ready?protocol=RTC  {deviceId,isReconnect,...}: a new stream key and the signalling URL
 *                                       ws://127.0.0.1:{port}/rtc/{ck}/{streamKey} -> {isSuccessful,streamUrl,streamKey};
 *                                       isSuccessful false while another device streams (until drop)
 *  - POST campaign/{ck}/stream/start?isRehearsal=  stream READY -> STREAMING (its streamKey must match)
 *  - POST campaign/{ck}/stream/stop?canceled=       -> STOPPED
 *  - POST campaign/{ck}/stream/status   a stats sample (counted) -> {status}
 *  - POST campaign/{ck}/stream/drop     {deviceId}: the stream is dropped (DROPPED), its socket closed
 *  - POST campaign/{ck}/start           {deviceId,isRehearsal,startedAt}: campaignStatus ONAIR (not for a rehearsal)
 *  - POST campaign/{ck}/end             {endAfterMillis,...}: campaignStatus ENDED, stream STOPPED
 * Signalling (one socket per ready): the client sends {"command":"publish","id","peer_id":0,"sdp":{"type":"offer","sdp"}};
 * the answer {"command":"answer","code":200,"id","peer_id","sdp":{"type":"answer","sdp"},"candidates":[...],"ice_servers":[]}
 * is built from the offer's m-sections (receive side of each, a host candidate on this machine); an unknown or stale
 * stream key gets code 404. Candidates ({"command":"candidate"}) are counted, "ping" answered with "pong", "stop" closes.
 */
package cloud.ixmerio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

public final class IxmeRioStandInStreamer {

    /** A refused call: HTTP status and text. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private static final Gson GSON = new Gson();

    private final JsonArray campaigns;
    private final JsonObject streaming;
    private final String baseUrl;
    private final int signallingPort;
    private final Map<String, JsonObject> streams = new HashMap<>();   // campaignKey -> stream state
    private final Map<String, JsonObject> devices = new HashMap<>();   // deviceUid -> device
    private final Map<String, WebSocket> sockets = new HashMap<>();    // streamKey -> open signalling socket
    private int nextCampaignId = 900;
    private int nextPeerId = 1;

    IxmeRioStandInStreamer(JsonArray campaigns, JsonObject streaming, String baseUrl, int signallingPort) {
        this.campaigns = campaigns;
        this.streaming = streaming;
        this.baseUrl = baseUrl;
        this.signallingPort = signallingPort;
    }

    /** A signalling socket on the server's WebSocket port: /rtc/{ck}/{streamKey}, or null for another path. */
    MockResponse signalling(String path) {
        String[] segs = path.split("/");
        if (segs.length != 4 || !"rtc".equals(segs[1])) return null;
        return new MockResponse().withWebSocketUpgrade(new Signal(segs[2], segs[3]));
    }

    /** The campaign's state as the server keeps it: campaignStatus, and the stream's status, streamKey, deviceId, isRehearsal, canceled, statusCount, candidates, verbose (of the last status). */
    public synchronized JsonObject state(String campaignKey) {
        JsonObject campaign = campaign(campaignKey).deepCopy();
        JsonObject stream = streams.get(campaignKey);
        campaign.add("stream", stream == null ? JsonParser.parseString("{\"status\":\"IDLE\"}") : stream.deepCopy());
        return campaign;
    }

    /** The device a broadcaster registered with userDevice, or null. */
    public synchronized JsonObject device(String deviceUid) {
        JsonObject d = devices.get(deviceUid);
        return d == null ? null : d.deepCopy();
    }

    // ---------------------------------------------------------------- calls (the server holds its lock)

    JsonObject createCampaign() {
        int id = nextCampaignId++;
        JsonObject campaign = new JsonObject();
        campaign.addProperty("campaignKey", "ck-" + id);
        campaign.addProperty("campaignId", id);
        campaign.addProperty("campaignStatus", "READY");
        campaign.addProperty("activityType", "LIVE");
        campaign.addProperty("liveUrl", baseUrl + "/media/live/" + id + ".m3u8");
        campaign.addProperty("previewLiveUrl", baseUrl + "/media/live/" + id + "-preview.m3u8");
        campaign.addProperty("videoAspectRatio", "9:16");
        campaign.addProperty("startHorizontalViewOnLandscapeVideo", false);
        campaigns.add(campaign);
        JsonObject o = new JsonObject();
        o.addProperty("campaignKey", "ck-" + id);
        return o;
    }

    JsonObject userDevice(JsonObject body) {
        String uid = str(body, "deviceUid");
        if (uid == null || uid.isEmpty()) throw new Refused(400, "deviceUid is missing");
        devices.put(uid, body.deepCopy());
        return new JsonObject();
    }

    JsonObject streamingConfig(String ck) {
        campaign(ck);
        JsonObject o = streaming.deepCopy();
        o.addProperty("studioV2LandingUrl", baseUrl + "/web/studio_v2");
        return o;
    }

    JsonObject ready(String ck, String protocol, JsonObject body) {
        JsonObject campaign = campaign(ck);
        if (!"RTC".equals(protocol)) throw new Refused(400, "unsupported protocol: " + protocol);
        if ("ENDED".equals(str(campaign, "campaignStatus"))) throw new Refused(409, "campaign has ended: " + ck);
        String deviceId = str(body, "deviceId");
        JsonObject stream = streams.get(ck);
        JsonObject o = new JsonObject();
        if (stream != null && "STREAMING".equals(str(stream, "status")) && !str(stream, "deviceId").equals(deviceId)) {
            o.addProperty("isSuccessful", false);
            o.addProperty("streamUrl", "");
            return o;
        }
        String streamKey = UUID.randomUUID().toString().replace("-", "");
        stream = new JsonObject();
        stream.addProperty("status", "READY");
        stream.addProperty("streamKey", streamKey);
        stream.addProperty("deviceId", deviceId);
        stream.addProperty("isReconnect", body.has("isReconnect") && body.get("isReconnect").getAsBoolean());
        stream.addProperty("statusCount", 0);
        stream.addProperty("candidates", 0);
        streams.put(ck, stream);
        o.addProperty("isSuccessful", true);
        o.addProperty("streamUrl", "ws://127.0.0.1:" + signallingPort + "/rtc/" + ck + "/" + streamKey);
        o.addProperty("streamKey", streamKey);
        return o;
    }

    JsonObject startStream(String ck, String isRehearsal, JsonObject body) {
        JsonObject stream = stream(ck, body);
        if (!"READY".equals(str(stream, "status")) && !"STREAMING".equals(str(stream, "status"))) throw new Refused(409, "stream is " + str(stream, "status"));
        stream.addProperty("status", "STREAMING");
        stream.addProperty("isRehearsal", "true".equals(isRehearsal));
        return status(stream);
    }

    JsonObject stopStream(String ck, String canceled, JsonObject body) {
        JsonObject stream = stream(ck, body);
        stream.addProperty("status", "STOPPED");
        stream.addProperty("canceled", "true".equals(canceled));
        return status(stream);
    }

    JsonObject status(String ck, JsonObject body) {
        JsonObject stream = stream(ck, body);
        stream.addProperty("statusCount", stream.get("statusCount").getAsInt() + 1);
        if (body.has("verbose")) stream.add("verbose", body.get("verbose"));
        return status(stream);
    }

    JsonObject drop(String ck, JsonObject body) {
        campaign(ck);
        JsonObject stream = streams.get(ck);
        if (stream == null) throw new Refused(409, "no stream to drop: " + ck);
        stream.addProperty("status", "DROPPED");
        stream.addProperty("droppedBy", str(body, "deviceId"));
        WebSocket socket = sockets.remove(str(stream, "streamKey"));
        if (socket != null) socket.close(1000, "dropped");
        return status(stream);
    }

    JsonObject startCampaign(String ck, JsonObject body) {
        JsonObject campaign = campaign(ck);
        if ("ENDED".equals(str(campaign, "campaignStatus"))) throw new Refused(409, "campaign has ended: " + ck);
        boolean rehearsal = body.has("isRehearsal") && body.get("isRehearsal").getAsBoolean();
        if (!rehearsal) campaign.addProperty("campaignStatus", "ONAIR");
        campaign.addProperty("startedAt", body.has("startedAt") ? body.get("startedAt").getAsLong() : System.currentTimeMillis());
        return new JsonObject();
    }

    JsonObject endCampaign(String ck, JsonObject body) {
        JsonObject campaign = campaign(ck);
        campaign.addProperty("campaignStatus", "ENDED");
        campaign.addProperty("endAfterMillis", body.has("endAfterMillis") ? body.get("endAfterMillis").getAsLong() : 0);
        JsonObject stream = streams.get(ck);
        if (stream != null && "STREAMING".equals(str(stream, "status"))) stream.addProperty("status", "STOPPED");
        return new JsonObject();
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject campaign(String ck) {
        for (JsonElement e : campaigns) {
            if (ck != null && ck.equals(str(e.getAsJsonObject(), "campaignKey"))) return e.getAsJsonObject();
        }
        throw new Refused(404, "unknown campaign: " + ck);
    }

    /** The campaign's current stream; the body's streamKey (when sent) must be its key. */
    private JsonObject stream(String ck, JsonObject body) {
        campaign(ck);
        JsonObject stream = streams.get(ck);
        if (stream == null) throw new Refused(409, "no stream is ready: " + ck);
        String key = str(body, "streamKey");
        if (key != null && !key.equals(str(stream, "streamKey"))) throw new Refused(409, "stale stream key");
        return stream;
    }

    private static JsonObject status(JsonObject stream) {
        JsonObject o = new JsonObject();
        o.addProperty("status", str(stream, "status"));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** The receive side of an offer: each m-section answered recvonly (or inactive), one host candidate. */
    static String answer(String offer, int port) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        StringBuilder section = null;
        // The DTLS fingerprint and the ICE credentials below are fixed values that come from no
        // certificate. In WebRTC, a peer checks the answer's fingerprint against the certificate
        // presented in the DTLS handshake, so a real service would send values of its own.
        String fingerprint = "sha-256 " + "AB:".repeat(31) + "AB";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=group:")) sdp.append(line).append("\r\n");
            if (line.startsWith("m=")) {
                if (section != null) sdp.append(section);
                section = new StringBuilder(line).append("\r\nc=IN IP4 127.0.0.1\r\n")
                        .append("a=ice-ufrag:srv1\r\na=ice-pwd:standinstandinstandin00\r\n")
                        .append("a=fingerprint:").append(fingerprint).append("\r\na=setup:passive\r\na=rtcp-mux\r\n");
            } else if (section != null) {
                if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                    section.append(line).append("\r\n");
                } else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) {
                    section.append("a=recvonly\r\n");
                } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                    section.append("a=inactive\r\n");
                }
            }
        }
        if (section != null) sdp.append(section);
        sdp.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(port).append(" typ host\r\n");
        return sdp.toString();
    }

    /** One signalling socket, opened with the stream key a ready call handed out. */
    private final class Signal extends WebSocketListener {
        private final String ck;
        private final String streamKey;

        Signal(String ck, String streamKey) {
            this.ck = ck;
            this.streamKey = streamKey;
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (IxmeRioStandInStreamer.this) { sockets.put(streamKey, webSocket); }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String command = str(message, "command");
            synchronized (IxmeRioStandInStreamer.this) {
                JsonObject stream = streams.get(ck);
                boolean current = stream != null && streamKey.equals(str(stream, "streamKey"));
                if ("publish".equals(command)) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("command", "answer");
                    reply.addProperty("id", message.has("id") ? message.get("id").getAsLong() : 0);
                    if (!current || !message.has("sdp")) {
                        reply.addProperty("code", 404);
                        reply.addProperty("peer_id", 0);
                    } else {
                        int peerId = nextPeerId++;
                        int port = signallingPort;
                        reply.addProperty("code", 200);
                        reply.addProperty("peer_id", peerId);
                        JsonObject sdp = new JsonObject();
                        sdp.addProperty("type", "answer");
                        sdp.addProperty("sdp", answer(str(message.getAsJsonObject("sdp"), "sdp"), port));
                        reply.add("sdp", sdp);
                        JsonObject candidate = new JsonObject();
                        candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
                        candidate.addProperty("sdpMLineIndex", 0);
                        candidate.addProperty("sdpMid", "0");
                        JsonArray candidates = new JsonArray();
                        candidates.add(candidate);
                        reply.add("candidates", candidates);
                        reply.add("ice_servers", new JsonArray());
                        stream.addProperty("peerId", peerId);
                    }
                    webSocket.send(GSON.toJson(reply));
                } else if ("candidate".equals(command) && current && message.has("candidates")) {
                    stream.addProperty("candidates", stream.get("candidates").getAsInt() + message.getAsJsonArray("candidates").size());
                } else if ("ping".equals(command)) {
                    webSocket.send("{\"command\":\"pong\"}");
                } else if ("stop".equals(command)) {
                    sockets.remove(streamKey);
                    webSocket.close(1000, "stopped");
                }
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }
}
