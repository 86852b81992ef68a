/* Stand-in for libwebrtc's org.webrtc.CapturerObserver: where a capturer delivers its frames. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
