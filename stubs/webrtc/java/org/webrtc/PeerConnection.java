/*
 * Stand-in for libwebrtc's org.webrtc.PeerConnection (libwebrtc is native and not served). It lets
 * the SDK's code run without any media: offers and answers are real SDP text built from the
 * transceivers/tracks and the codec factories, descriptions are parsed and checked against the
 * signalling state machine, host ICE candidates (127.0.0.1) are gathered after a local description,
 * and ICE/DTLS "connect" once both descriptions are set and the remote side gave a candidate.
 * Callbacks arrive on the factory's signalling thread, as with libwebrtc. No packets are sent.
 */
package org.webrtc;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum CandidateNetworkPolicy { ALL, LOW_COST }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum KeyType { RSA, ECDSA }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onStandardizedIceConnectionChange(IceConnectionState newState) { }
        default void onConnectionChange(PeerConnectionState newState) { }
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        default void onIceCandidateError(String address, int port, String url, int errorCode, String errorText) { }
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        default void onSelectedCandidatePairChanged(String local, String remote) { }
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
        default void onRemoveTrack(RtpReceiver receiver) { }
        default void onTrack(RtpTransceiver transceiver) { }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }

        @Override public String toString() { return urls + " [" + username + ":" + password + "]"; }
    }

    /**
     * Only bundlePolicy and iceTransportsType change anything in this stub. iceServers, keyType,
     * sdpSemantics and the other fields are stored but ignored, whereas libwebrtc acts on them;
     * Plan B SDP, for one, is never written here.
     */
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public int iceCandidatePoolSize;
        public boolean enableCpuOveruseDetection = true;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final AtomicLong SESSION_IDS = new AtomicLong(4611686018427387904L);

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signalingThread;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;
    private final long sessionId = SESSION_IDS.incrementAndGet();
    private final int hostPort;
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private int remoteCandidatesInSdp;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer, ExecutorService signalingThread) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        this.signalingThread = signalingThread;
        String seed = Long.toHexString(sessionId) + System.nanoTime();
        this.iceUfrag = hex(seed + "u").substring(0, 4);
        this.icePwd = hex(seed + "p").substring(0, 24);
        // The fingerprint is a SHA-256 of a seed, not of a DTLS certificate as libwebrtc's is, so
        // it matches no key and keyType has no effect on it.
        StringBuilder fp = new StringBuilder();
        String digest = hex(seed + "f");
        for (int i = 0; i < 64; i += 2) fp.append(i == 0 ? "" : ":").append(digest.substring(i, i + 2).toUpperCase(Locale.US));
        this.fingerprint = fp.toString();
        // Candidate ports are computed as 49152 plus sessionId mod 16000 rather than coming from
        // sockets the OS bound, as libwebrtc's do.
        this.hostPort = 49152 + (int) (sessionId % 16000);
    }

    // ---- descriptions

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) { sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."); return; }
            synchronized (this) {
                ensureReceiveTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, constraints, "OfferToReceiveAudio");
                ensureReceiveTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, constraints, "OfferToReceiveVideo");
                List<Section> sections = new ArrayList<>();
                for (int i = 0; i < transceivers.size(); i++) {
                    RtpTransceiver t = transceivers.get(i);
                    if (t.getMid() == null) t.setMid(String.valueOf(i));
                    sections.add(new Section(t.getMediaType(), t.getMid(), t.getDirection(), t));
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                return;
            }
            synchronized (this) {
                List<Section> sections = new ArrayList<>();
                for (Section offered : parse(remoteDescription.description)) {
                    RtpTransceiver t = transceiverForMid(offered.mid);
                    RtpTransceiver.RtpTransceiverDirection local = t == null ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : t.getDirection();
                    Section answered = new Section(offered.type, offered.mid, answerDirection(local, offered.direction), t);
                    answered.codecs = offered.codecs;
                    sections.add(answered);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = check(sdp, true);
            if (error != null) { sdpObserver.onSetFailure(error); return; }
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // Candidates are gathered synchronously right after onSetSuccess, and only for the
            // first local description. libwebrtc gathers on its network thread and reports
            // candidates as they are found.
            gatherCandidates();
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = check(sdp, false);
            if (error != null) { sdpObserver.onSetFailure(error); return; }
            remoteDescription = sdp;
            List<Section> sections = parse(sdp.description);
            remoteCandidatesInSdp = 0;
            for (String line : sdp.description.split("\r?\n")) if (line.startsWith("a=candidate:")) remoteCandidatesInSdp++;
            List<RtpTransceiver> receiving = new ArrayList<>();
            synchronized (this) {
                for (Section section : sections) {
                    RtpTransceiver t = transceiverForMid(section.mid);
                    if (t == null && sdp.type == SessionDescription.Type.OFFER) {
                        t = newTransceiver(section.type, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                        t.setMid(section.mid);
                    }
                    boolean remoteSends = section.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                            || section.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
                    if (t != null && remoteSends) receiving.add(t);
                }
            }
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // All tracks of one remote description go into a single MediaStream named by its first
            // a=msid line. libwebrtc groups remote tracks by each m-line's own stream ids.
            String streamId = streamIdOf(sdp.description);
            MediaStream stream = new MediaStream(streamId);
            for (RtpTransceiver t : receiving) {
                MediaStreamTrack track = t.getReceiver().track();
                if (track instanceof AudioTrack) stream.addTrack((AudioTrack) track); else stream.addTrack((VideoTrack) track);
            }
            for (RtpTransceiver t : receiving) {
                observer.onTrack(t);
                observer.onAddTrack(t.getReceiver(), new MediaStream[] {stream});
            }
            // onAddStream fires here under Unified Plan too, whereas libwebrtc raises it only with
            // Plan B SDP.
            if (!receiving.isEmpty()) observer.onAddStream(stream);
            maybeConnect();
        });
    }

    public SessionDescription getLocalDescription() { return localDescription; }
    public SessionDescription getRemoteDescription() { return remoteDescription; }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are accepted here before any remote description is set, whereas libwebrtc's
        // addIceCandidate fails in that case.
        if (candidate == null || candidate.sdp == null || signalingState == SignalingState.CLOSED) return false;
        synchronized (this) { remoteCandidates.add(candidate); }
        post(this::maybeConnect);
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (this) { for (IceCandidate c : candidates) remoteCandidates.remove(c); }
        return true;
    }

    // ---- tracks

    public RtpSender addTrack(MediaStreamTrack track) { return addTrack(track, Collections.emptyList()); }

    /**
     * streamIds are ignored: each sent track gets this stub's own stream id in a=msid, while
     * libwebrtc writes the ids given. The same track can also be added twice, each time as a new
     * transceiver, which libwebrtc refuses.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        RtpTransceiver t = newTransceiver(typeOf(track), track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        // onRenegotiationNeeded fires here on the caller's thread, not on the signalling thread as
        // in libwebrtc.
        observer.onRenegotiationNeeded();
        return t.getSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        if (track == null) throw new NullPointerException("No MediaStreamTrack specified for addTransceiver.");
        // Only the init's direction is used, while libwebrtc also applies its stream ids and send
        // encodings.
        RtpTransceiver t = newTransceiver(typeOf(track), track, (init == null ? new RtpTransceiver.RtpTransceiverInit() : init).getDirection());
        observer.onRenegotiationNeeded();
        return t;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = newTransceiver(mediaType, null, (init == null ? new RtpTransceiver.RtpTransceiverInit() : init).getDirection());
        observer.onRenegotiationNeeded();
        return t;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) receivers.add(t.getReceiver());
        return receivers;
    }

    // ---- stats and state

    /** Stats of what exists: transport, candidate pair, one inbound/outbound rtp per m-line. Counters stay 0 (no media flows). */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            boolean connected = iceConnectionState == IceConnectionState.CONNECTED;
            Map<String, Object> transport = new LinkedHashMap<>();
            transport.put("dtlsState", connected ? "connected" : connectionState == PeerConnectionState.CLOSED ? "closed" : "new");
            transport.put("iceState", iceConnectionState.name().toLowerCase(Locale.US));
            transport.put("bytesSent", 0L);
            transport.put("bytesReceived", 0L);
            transport.put("selectedCandidatePairId", "CP" + iceUfrag);
            stats.put("T01", new RTCStats(now, "transport", "T01", transport));
            Map<String, Object> local = new LinkedHashMap<>();
            local.put("address", "127.0.0.1");
            local.put("port", (long) hostPort);
            local.put("protocol", "udp");
            local.put("candidateType", "host");
            local.put("networkType", "ethernet");
            stats.put("I" + iceUfrag, new RTCStats(now, "local-candidate", "I" + iceUfrag, local));
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("state", connected ? "succeeded" : "in-progress");
            pair.put("nominated", connected);
            pair.put("localCandidateId", "I" + iceUfrag);
            pair.put("currentRoundTripTime", 0.0);
            pair.put("availableOutgoingBitrate", 0.0);
            pair.put("bytesSent", 0L);
            pair.put("bytesReceived", 0L);
            stats.put("CP" + iceUfrag, new RTCStats(now, "candidate-pair", "CP" + iceUfrag, pair));
            synchronized (this) {
                for (RtpTransceiver t : transceivers) {
                    String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
                    RtpTransceiver.RtpTransceiverDirection d = t.getDirection();
                    if (d != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY && d != RtpTransceiver.RtpTransceiverDirection.INACTIVE) {
                        Map<String, Object> in = new LinkedHashMap<>();
                        in.put("kind", kind);
                        in.put("mid", t.getMid());
                        in.put("transportId", "T01");
                        in.put("packetsReceived", 0L);
                        in.put("bytesReceived", 0L);
                        in.put("packetsLost", 0L);
                        in.put("jitter", 0.0);
                        if (kind.equals("video")) { in.put("framesDecoded", 0L); in.put("framesDropped", 0L); }
                        String id = "IT01" + kind.charAt(0) + t.getMid();
                        stats.put(id, new RTCStats(now, "inbound-rtp", id, in));
                    }
                    if (d == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY || d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV) {
                        Map<String, Object> out = new LinkedHashMap<>();
                        out.put("kind", kind);
                        out.put("mid", t.getMid());
                        out.put("transportId", "T01");
                        out.put("packetsSent", 0L);
                        out.put("bytesSent", 0L);
                        if (kind.equals("video")) out.put("framesEncoded", 0L);
                        String id = "OT01" + kind.charAt(0) + t.getMid();
                        stats.put(id, new RTCStats(now, "outbound-rtp", id, out));
                    }
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public SignalingState signalingState() { return signalingState; }
    public IceConnectionState iceConnectionState() { return iceConnectionState; }
    public PeerConnectionState connectionState() { return connectionState; }
    public IceGatheringState iceGatheringState() { return iceGatheringState; }

    public RTCConfiguration getConfiguration() { return config; }

    public void close() {
        if (signalingState == SignalingState.CLOSED) return;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        synchronized (this) { for (RtpTransceiver t : transceivers) t.stop(); }
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        synchronized (this) { transceivers.clear(); }
    }

    // ---- internals

    private void post(Runnable r) {
        if (!signalingThread.isShutdown()) signalingThread.execute(r);
    }

    private synchronized RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack localTrack, RtpTransceiver.RtpTransceiverDirection direction) {
        String remoteId = (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video") + "-remote-" + transceivers.size();
        MediaStreamTrack remote = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(remoteId) : new VideoTrack(remoteId);
        RtpTransceiver t = new RtpTransceiver(type, localTrack, remote, direction);
        transceivers.add(t);
        return t;
    }

    private void ensureReceiveTransceiver(MediaStreamTrack.MediaType type, MediaConstraints constraints, String key) {
        if (constraints == null || !"true".equalsIgnoreCase(constraints.find(key))) return;
        for (RtpTransceiver t : transceivers) if (t.getMediaType() == type) return;
        newTransceiver(type, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
    }

    private RtpTransceiver transceiverForMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.getMid())) return t;
        return null;
    }

    private static MediaStreamTrack.MediaType typeOf(MediaStreamTrack track) {
        return MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind()) ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    }

    private static RtpTransceiver.RtpTransceiverDirection answerDirection(RtpTransceiver.RtpTransceiverDirection local, RtpTransceiver.RtpTransceiverDirection offered) {
        boolean localSends = local == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || local == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
        boolean localRecvs = local == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || local == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
        RtpTransceiver.RtpTransceiverDirection r = offered.reversed();
        boolean send = localSends && (r == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || r == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
        boolean recv = localRecvs && (r == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || r == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        return send && recv ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : send ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                : recv ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.INACTIVE;
    }

    private String check(SessionDescription sdp, boolean local) {
        String op = local ? "SetLocalDescription" : "SetRemoteDescription";
        if (signalingState == SignalingState.CLOSED) return "Failed to set " + (local ? "local" : "remote") + " description: PeerConnection is closed.";
        if (sdp == null || sdp.type == null) return "SessionDescription is NULL.";
        // Only the v=0 prefix and the signalling state are checked. libwebrtc also rejects a
        // description without ice-ufrag, ice-pwd or a DTLS fingerprint, which this stub accepts.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) return "Failed to parse SessionDescription. " + sdp.description + " Expect line: v=";
        boolean ok;
        switch (sdp.type) {
            case OFFER: ok = signalingState == SignalingState.STABLE || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER); break;
            case ANSWER:
            case PRANSWER: ok = signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                    || signalingState == (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER); break;
            default: ok = false;
        }
        if (!ok) return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState.name().toLowerCase(Locale.US) + " (" + op + ")";
        return null;
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void gatherCandidates() {
        if (iceGatheringState != IceGatheringState.NEW) return;
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        List<Section> sections = parse(localDescription.description);
        boolean bundled = config.bundlePolicy != BundlePolicy.MAXCOMPAT && sections.size() > 1;
        if (config.iceTransportsType == IceTransportsType.ALL || config.iceTransportsType == IceTransportsType.NOHOST) {
            // NOHOST would give only server-reflexive candidates; without a STUN answer the stand-in
            // reports them at its one address, as srflx.
            String type = config.iceTransportsType == IceTransportsType.ALL ? "host" : "srflx";
            for (int i = 0; i < (bundled ? 1 : sections.size()); i++) {
                String line = "candidate:" + (1000 + i) + " 1 udp 2122260223 127.0.0.1 " + (hostPort + i) + " typ " + type
                        + " generation 0 ufrag " + iceUfrag + " network-id 1";
                observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, line));
            }
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    private void maybeConnect() {
        boolean candidates;
        synchronized (this) { candidates = !remoteCandidates.isEmpty() || remoteCandidatesInSdp > 0; }
        if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return;
        if (iceConnectionState == IceConnectionState.NEW) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            observer.onStandardizedIceConnectionChange(iceConnectionState);
            connectionState = PeerConnectionState.CONNECTING;
            observer.onConnectionChange(connectionState);
        }
        // ICE here only ever moves to checking, connected or closed, never to FAILED or
        // DISCONNECTED. libwebrtc reaches those when connectivity checks fail or time out.
        if (iceConnectionState == IceConnectionState.CHECKING && candidates && config.iceTransportsType != IceTransportsType.NONE) {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
            observer.onStandardizedIceConnectionChange(iceConnectionState);
            observer.onIceConnectionReceivingChange(true);
            connectionState = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(connectionState);
        }
    }

    // ---- SDP text

    private static final class Section {
        final MediaStreamTrack.MediaType type;
        final String mid;
        final RtpTransceiver.RtpTransceiverDirection direction;
        final RtpTransceiver transceiver;
        /** Codec names of an offer's m-line (upper case); an answer keeps only these. Null: no limit. */
        java.util.Set<String> codecs;

        Section(MediaStreamTrack.MediaType type, String mid, RtpTransceiver.RtpTransceiverDirection direction, RtpTransceiver transceiver) {
            this.type = type;
            this.mid = mid;
            this.direction = direction;
            this.transceiver = transceiver;
        }
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n").append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n").append("t=0 0\r\n");
        if (config.bundlePolicy != BundlePolicy.MAXCOMPAT && !sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section s : sections) sdp.append(' ').append(s.mid);
            sdp.append("\r\n");
        }
        String streamId = "stream-" + Long.toHexString(sessionId);
        sdp.append("a=msid-semantic: WMS ").append(streamId).append("\r\n");
        for (Section s : sections) {
            boolean audio = s.type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            List<VideoCodecInfo> codecs = audio ? Collections.emptyList() : factory.videoCodecs();
            if (s.codecs != null) codecs.removeIf(c -> !s.codecs.contains(c.name.toUpperCase(Locale.US)));
            sdp.append("m=").append(audio ? "audio" : "video").append(" 9 UDP/TLS/RTP/SAVPF");
            boolean opus = s.codecs == null || s.codecs.contains("OPUS");
            // Audio m-lines here list only opus, PCMU and PCMA with payload types 111, 0 and 8.
            // libwebrtc's audio m-line also carries codecs such as G722 and telephone-event.
            if (audio) sdp.append(opus ? " 111" : "").append(s.codecs == null || s.codecs.contains("PCMU") ? " 0" : "").append(s.codecs == null || s.codecs.contains("PCMA") ? " 8" : ""); else for (int i = 0; i < codecs.size(); i++) sdp.append(' ').append(96 + i);
            sdp.append("\r\n").append("c=IN IP4 0.0.0.0\r\n").append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n").append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=ice-options:trickle\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(s.mid).append("\r\n")
                    .append("a=").append(s.direction.sdp).append("\r\n");
            MediaStreamTrack local = s.transceiver == null ? null : s.transceiver.getSender().track();
            if (local != null && (s.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || s.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)) {
                sdp.append("a=msid:").append(streamId).append(' ').append(local.id()).append("\r\n");
            }
            // No a=extmap, a=ssrc or RTX lines are written, unlike libwebrtc's SDP, so a peer that
            // expects them will not find them.
            sdp.append("a=rtcp-mux\r\n");
            if (audio) {
                if (opus) sdp.append("a=rtpmap:111 opus/48000/2\r\n").append("a=rtcp-fb:111 transport-cc\r\n")
                        .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
                if (s.codecs == null || s.codecs.contains("PCMU")) sdp.append("a=rtpmap:0 PCMU/8000\r\n");
                if (s.codecs == null || s.codecs.contains("PCMA")) sdp.append("a=rtpmap:8 PCMA/8000\r\n");
            } else {
                for (int i = 0; i < codecs.size(); i++) {
                    VideoCodecInfo codec = codecs.get(i);
                    sdp.append("a=rtpmap:").append(96 + i).append(' ').append(codec.name).append("/90000\r\n")
                            .append("a=rtcp-fb:").append(96 + i).append(" nack\r\n")
                            .append("a=rtcp-fb:").append(96 + i).append(" nack pli\r\n");
                    if (!codec.params.isEmpty()) {
                        StringBuilder fmtp = new StringBuilder();
                        for (Map.Entry<String, String> e : codec.params.entrySet()) fmtp.append(fmtp.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
                        sdp.append("a=fmtp:").append(96 + i).append(' ').append(fmtp).append("\r\n");
                    }
                }
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String description) {
        List<Section> sections = new ArrayList<>();
        MediaStreamTrack.MediaType type = null;
        String mid = null;
        RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        java.util.Set<String> codecs = new java.util.HashSet<>();
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (type != null) sections.add(new Section(type, mid == null ? String.valueOf(sections.size()) : mid, direction, null));
                if (type != null) sections.get(sections.size() - 1).codecs = codecs;
                codecs = new java.util.HashSet<>();
                type = line.startsWith("m=audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                mid = null;
                direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            } else if (type != null && line.startsWith("a=rtpmap:") && line.indexOf(' ') > 0) {
                codecs.add(line.substring(line.indexOf(' ') + 1).split("/")[0].toUpperCase(Locale.US));
            } else if (type != null && line.startsWith("a=mid:")) {
                mid = line.substring(6).trim();
            } else if (type != null && (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                direction = RtpTransceiver.RtpTransceiverDirection.fromSdp(line.substring(2));
            }
        }
        if (type != null) sections.add(new Section(type, mid == null ? String.valueOf(sections.size()) : mid, direction, null));
        if (type != null) sections.get(sections.size() - 1).codecs = codecs;
        return sections;
    }

    private static String streamIdOf(String description) {
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("a=msid:")) return line.substring(7).split(" ")[0];
        }
        return "default";
    }

    private static String hex(String seed) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
