/*
 * Stand-in for ffmpeg-kit's LogCallback (called by the ffmpeg/ffprobe runner of this stub).
 */
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface LogCallback {
    void apply(Log log);
}
