/* Stand-in for libwebrtc's org.webrtc.RtpTransceiver: one m-line (media type, direction, mid). */
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) { this.sdp = sdp; }

        static RtpTransceiverDirection fromSdp(String value) {
            for (RtpTransceiverDirection d : values()) if (d.sdp.equals(value)) return d;
            return SEND_RECV;
        }

        /** The direction an answerer takes towards this offered one. */
        RtpTransceiverDirection reversed() {
            switch (this) {
                case SEND_ONLY: return RECV_ONLY;
                case RECV_ONLY: return SEND_ONLY;
                default: return this;
            }
        }
    }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;

        public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }
        public RtpTransceiverInit(RtpTransceiverDirection direction) { this(direction, Collections.emptyList()); }
        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }

        RtpTransceiverDirection getDirection() { return direction; }
        List<String> getStreamIds() { return streamIds; }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    private String mid;
    private boolean stopped;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack localTrack, MediaStreamTrack remoteTrack, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.sender = new RtpSender(localTrack);
        this.receiver = new RtpReceiver(remoteTrack);
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }
    public String getMid() { return mid; }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public boolean isStopped() { return stopped; }
    public RtpTransceiverDirection getDirection() { return direction; }
    /**
     * Always accepts the new direction and returns true, even after stop(), while libwebrtc
     * returns false when it cannot set the direction.
     */
    public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
    public void stop() { stopped = true; direction = RtpTransceiverDirection.INACTIVE; }

    void setMid(String mid) { this.mid = mid; }
}
