/* Stand-in for libwebrtc's org.webrtc.RtpSender: the local track of a transceiver. */
package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
    public String id() { return track == null ? "" : track.id(); }
}
