/*
 * Stand-in for libwebrtc's org.webrtc.VideoSource: takes frames from a capturer (through its
 * CapturerObserver), applies the requested output format and passes them to its tracks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    private final List<VideoTrack> tracks = new ArrayList<>();
    private int outputWidth;
    private int outputHeight;
    private int outputFps;
    private boolean capturing;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
        @Override public void onCapturerStopped() { capturing = false; }
        // Each frame goes to the tracks unchanged; libwebrtc first crops, scales or drops it to
        // meet the adaptOutputFormat request, which this stub only stores.
        @Override public void onFrameCaptured(VideoFrame frame) {
            List<VideoTrack> copy;
            synchronized (tracks) { copy = new ArrayList<>(tracks); }
            for (VideoTrack track : copy) track.deliver(frame);
        }
    };

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }

    public boolean isScreencast() { return isScreencast; }
    public boolean isCapturing() { return capturing; }
    public int getOutputWidth() { return outputWidth; }
    public int getOutputHeight() { return outputHeight; }
    public int getOutputFps() { return outputFps; }

    void addTrack(VideoTrack track) { synchronized (tracks) { tracks.add(track); } }
}
