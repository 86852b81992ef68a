/*
 * Lets a caller judge, for each MediaCodecInfo, whether that codec can encode H.264, VP8 or VP9.
 */
package org.webrtc;

import android.media.MediaCodecInfo;

import androidx.annotation.NonNull;

public interface IxmeRioVideoEncoderSupportedCallback {
    boolean isSupportedH264(@NonNull MediaCodecInfo info);
    /**
     * VP8 and VP9 report unsupported unless an implementation overrides them.
     */
    default boolean isSupportedVp8(@NonNull MediaCodecInfo info) {
        return false;
    }
    default boolean isSupportedVp9(@NonNull MediaCodecInfo info) {
        return false;
    }
}
