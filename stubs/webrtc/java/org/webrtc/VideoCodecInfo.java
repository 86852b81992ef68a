/* Stand-in for libwebrtc's org.webrtc.VideoCodecInfo: a codec name and its SDP parameters. */
package org.webrtc;

import java.util.Collections;
import java.util.Map;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        // A null params map becomes empty here; libwebrtc stores the map as given.
        this.params = params == null ? Collections.emptyMap() : params;
    }

    public String getName() { return name; }
    public Map<String, String> getParams() { return params; }
    @Override public String toString() { return name + params; }
}
