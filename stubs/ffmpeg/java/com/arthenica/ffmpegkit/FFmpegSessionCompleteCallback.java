/*
 * Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback (called by the ffmpeg/ffprobe runner of this stub).
 */
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
