/* Stand-in for libwebrtc's org.webrtc.DataChannel (named by PeerConnection.Observer; none are opened). */
package org.webrtc;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;

    DataChannel(String label) { this.label = label; }

    public String label() { return label; }
    public State state() { return State.CLOSED; }
    public void close() { }
    public void dispose() { }
}
