/* Stand-in for libwebrtc's org.webrtc.RtpReceiver: the remote track of a transceiver. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
    public String id() { return track.id(); }
}
