/*
 * Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica:ffmpeg-kit is not served): runs the command
 * with Debian's ffmpeg program and reports its real return code, logs and statistics.
 */
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    private FFmpegKit() {
    }

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), null, null, null);
        FFmpegKitConfig.sessionStarted(session);
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return executeAsync(command, completeCallback, null, null);
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), completeCallback, logCallback, statisticsCallback);
        FFmpegKitConfig.sessionStarted(session);
        FFmpegKitConfig.executor.execute(() -> {
            session.run();
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }

    /** Cancels every running session. */
    public static void cancel() {
        FFmpegKitConfig.cancelAll();
    }
}
