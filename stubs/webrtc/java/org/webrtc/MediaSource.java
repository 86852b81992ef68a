/* Stand-in for libwebrtc's org.webrtc.MediaSource. */
package org.webrtc;

public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private State state = State.LIVE;

    public State state() { return state; }
    /**
     * After dispose, this stub's state() gives ENDED, while libwebrtc's throws
     * IllegalStateException.
     */
    public void dispose() { state = State.ENDED; }
}
