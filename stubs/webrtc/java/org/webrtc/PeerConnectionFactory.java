/*
 * Stand-in for libwebrtc's org.webrtc.PeerConnectionFactory (libwebrtc is native and not served).
 * Makes the stand-in PeerConnections, sources and tracks; one signalling thread per factory runs
 * the connections' callbacks. Nothing native is loaded.
 */
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;

        private InitializationOptions(Context applicationContext, String fieldTrials) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
        }

        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";

            Builder(Context applicationContext) { this.applicationContext = applicationContext; }
            public Builder setFieldTrials(String fieldTrials) { this.fieldTrials = fieldTrials; return this; }
            /**
             * Ignores the flag, so no internal tracer is ever started, whereas libwebrtc's builder
             * keeps it and enables its internal tracer during initialize.
             */
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(applicationContext, fieldTrials); }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;

        private Builder() { }
        public Builder setOptions(Options options) { this.options = options; return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { this.encoderFactory = factory; return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { this.decoderFactory = factory; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(options, encoderFactory, decoderFactory);
        }
    }

    public static void initialize(InitializationOptions options) {
        if (options == null || options.applicationContext == null) throw new IllegalArgumentException("applicationContext");
        // Only records that initialize ran, and the field-trials string is never applied, unlike
        // libwebrtc, whose initialize hands it to its field-trial setup.
        initialized = true;
    }

    public static Builder builder() { return new Builder(); }

    private final Options options;
    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private PeerConnectionFactory(Options options, VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory) {
        this.options = options;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkLive();
        if (observer == null) return null;
        return new PeerConnection(this, rtcConfig, observer, signalingThread);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
    }

    public MediaStream createLocalMediaStream(String label) { checkLive(); return new MediaStream(label); }

    public VideoSource createVideoSource(boolean isScreencast) { checkLive(); return new VideoSource(isScreencast); }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkLive();
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { checkLive(); return new AudioSource(constraints); }

    /**
     * The source argument is ignored here, so the track is not bound to it, whereas libwebrtc
     * builds the audio track on that source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) { checkLive(); return new AudioTrack(id); }

    public void dispose() { signalingThread.shutdown(); }

    /** Video codecs put in the SDP: those both sides of this factory support (the encoder's, else the decoder's). */
    List<VideoCodecInfo> videoCodecs() {
        VideoCodecInfo[] codecs = encoderFactory != null ? encoderFactory.getSupportedCodecs()
                : decoderFactory != null ? decoderFactory.getSupportedCodecs() : new VideoCodecInfo[] {new VideoCodecInfo("VP8", null)};
        return new ArrayList<>(Arrays.asList(codecs));
    }

    private void checkLive() {
        if (signalingThread.isShutdown()) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
