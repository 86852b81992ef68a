/* Stand-in for libwebrtc's org.webrtc.AudioTrack: an audio track with a playout volume. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }

    /** Volume 0..10 as in libwebrtc. */
    public void setVolume(double volume) {
        checkLive();
        if (volume < 0 || volume > 10) throw new IllegalArgumentException("volume out of range: " + volume);
        this.volume = volume;
    }

    public double getVolume() { return volume; }
}
