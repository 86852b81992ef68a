/* Stand-in for libwebrtc's org.webrtc.AudioSource: keeps the constraints it was made with. */
package org.webrtc;

public class AudioSource extends MediaSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }

    public MediaConstraints getConstraints() { return constraints; }
}
