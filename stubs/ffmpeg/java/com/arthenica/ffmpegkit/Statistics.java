/*
 * Stand-in for ffmpeg-kit's Statistics: one progress report of a running ffmpeg process, read from
 * the key=value blocks it writes with -progress. time is the encoded output time in milliseconds.
 */
package com.arthenica.ffmpegkit;

public class Statistics {
    private final long sessionId;
    private final int videoFrameNumber;
    private final float videoFps;
    private final long size;
    private final double time;
    private final double bitrate;
    private final double speed;

    public Statistics(long sessionId, int videoFrameNumber, float videoFps, long size, double time, double bitrate, double speed) {
        this.sessionId = sessionId;
        this.videoFrameNumber = videoFrameNumber;
        this.videoFps = videoFps;
        this.size = size;
        this.time = time;
        this.bitrate = bitrate;
        this.speed = speed;
    }

    public long getSessionId() { return sessionId; }
    public int getVideoFrameNumber() { return videoFrameNumber; }
    public float getVideoFps() { return videoFps; }
    public long getSize() { return size; }
    public double getTime() { return time; }
    public double getBitrate() { return bitrate; }
    public double getSpeed() { return speed; }
}
