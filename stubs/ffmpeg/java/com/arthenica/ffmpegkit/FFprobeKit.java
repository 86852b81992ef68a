/*
 * Stand-in for ffmpeg-kit's FFprobeKit: runs the command with Debian's ffprobe program and reports
 * its real output and return code.
 */
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    private FFprobeKit() {
    }

    public static FFprobeSession execute(String command) {
        FFprobeSession session = new FFprobeSession(FFmpegKitConfig.parseArguments(command), null, null);
        FFmpegKitConfig.sessionStarted(session);
        session.run();
        return session;
    }

    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback) {
        return executeWithArgumentsAsync(FFmpegKitConfig.parseArguments(command), completeCallback);
    }

    public static FFprobeSession executeWithArgumentsAsync(String[] arguments, FFprobeSessionCompleteCallback completeCallback) {
        FFprobeSession session = new FFprobeSession(arguments, completeCallback, null);
        FFmpegKitConfig.sessionStarted(session);
        FFmpegKitConfig.executor.execute(() -> {
            session.run();
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }
}
