/*
 * Stand-in for ffmpeg-kit's Level: the log levels of ffmpeg (its -loglevel names).
 */
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_QUIET("quiet"),
    AV_LOG_INFO("info");

    final String ffmpegName;

    Level(String ffmpegName) {
        this.ffmpegName = ffmpegName;
    }
}
