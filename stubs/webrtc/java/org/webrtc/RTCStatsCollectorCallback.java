/* Stand-in for libwebrtc's org.webrtc.RTCStatsCollectorCallback. */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
