/* Stand-in for libwebrtc's org.webrtc.VideoTrack: a video track that hands its frames to sinks. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        synchronized (sinks) { if (!sinks.contains(sink)) sinks.add(sink); }
    }

    public void removeSink(VideoSink sink) {
        synchronized (sinks) { sinks.remove(sink); }
    }

    /** Frames from the source reach the sinks while the track is enabled. */
    void deliver(VideoFrame frame) {
        if (!enabled()) return;
        List<VideoSink> copy;
        synchronized (sinks) { copy = new ArrayList<>(sinks); }
        for (VideoSink sink : copy) sink.onFrame(frame);
    }

    @Override public void dispose() {
        synchronized (sinks) { sinks.clear(); }
        super.dispose();
    }
}
