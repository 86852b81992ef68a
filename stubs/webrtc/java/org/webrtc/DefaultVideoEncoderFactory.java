/*
 * Stand-in for libwebrtc's org.webrtc.DefaultVideoEncoderFactory: names the codecs libwebrtc's
 * software encoders offer (VP8, VP9, H264 constrained baseline, and H264 high when asked).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;

    /**
     * Both the EGL context and the Intel VP8 flag are ignored; libwebrtc hands them to its
     * hardware encoder factory.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", null));
        codecs.add(new VideoCodecInfo("VP9", null));
        if (enableH264HighProfile) codecs.add(h264("640c1f"));
        codecs.add(h264("42e01f"));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    static VideoCodecInfo h264(String profileLevelId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelId);
        return new VideoCodecInfo("H264", params);
    }
}
