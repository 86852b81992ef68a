/* Stand-in for libwebrtc's org.webrtc.RTCStatsReport: the stats objects of one getStats call by id. */
package org.webrtc;

import java.util.Collections;
import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = Collections.unmodifiableMap(stats);
    }

    public double getTimestampUs() { return timestampUs; }
    public Map<String, RTCStats> getStatsMap() { return stats; }

    @Override public String toString() { return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }"; }
}
