/*
 * Stand-in for ffmpeg-kit's FFprobeSessionCompleteCallback (called by the ffmpeg/ffprobe runner of this stub).
 */
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession session);
}
