/*
 * Stand-in for ffmpeg-kit's FFprobeSession: one run of Debian's ffprobe.
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFprobeSession extends AbstractSession {
    private final FFprobeSessionCompleteCallback completeCallback;

    FFprobeSession(String[] arguments, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
        super(arguments, logCallback);
        this.completeCallback = completeCallback;
    }

    public FFprobeSessionCompleteCallback getCompleteCallback() {
        return completeCallback;
    }

    @Override
    protected List<String> programArguments() {
        List<String> program = new ArrayList<>();
        program.add("ffprobe");
        program.add("-hide_banner");
        return program;
    }
}
