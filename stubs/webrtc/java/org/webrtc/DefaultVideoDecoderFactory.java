/* Stand-in for libwebrtc's org.webrtc.DefaultVideoDecoderFactory: the codecs libwebrtc decodes. */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * Ignores the EGL context; no hardware decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) { }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("VP8", null), new VideoCodecInfo("VP9", null),
                DefaultVideoEncoderFactory.h264("42e01f")};
    }
}
