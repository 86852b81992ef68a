/*
 * Stand-in for ffmpeg-kit's StatisticsCallback (called by the ffmpeg/ffprobe runner of this stub).
 */
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
