/*
 * Stand-in for ffmpeg-kit's FFmpegSession: one run of Debian's ffmpeg. It adds "-progress pipe:1"
 * so that ffmpeg reports its progress on stdout; each report reaches the statistics callback.
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FFmpegSession extends AbstractSession {
    private final FFmpegSessionCompleteCallback completeCallback;
    private final StatisticsCallback statisticsCallback;
    private final List<Statistics> statistics = new ArrayList<>();
    private final Map<String, String> progress = new HashMap<>();

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super(arguments, logCallback);
        this.completeCallback = completeCallback;
        this.statisticsCallback = statisticsCallback;
    }

    public FFmpegSessionCompleteCallback getCompleteCallback() {
        return completeCallback;
    }

    public synchronized List<Statistics> getStatistics() {
        return new ArrayList<>(statistics);
    }

    @Override
    protected List<String> programArguments() {
        List<String> program = new ArrayList<>();
        program.add("ffmpeg");
        program.add("-nostdin");
        program.add("-hide_banner");
        if (FFmpegKitConfig.logLevel != null) {
            program.add("-loglevel");
            program.add(FFmpegKitConfig.logLevel.ffmpegName);
        }
        program.add("-progress");
        program.add("pipe:1");
        return program;
    }

    @Override
    protected void onStdoutLine(String line) {
        int eq = line.indexOf('=');
        if (eq < 0) return;
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        progress.put(key, value);
        // Statistics are built only when ffmpeg writes a progress= line, from the key=value lines
        // collected before it; ffmpeg-kit instead receives statistics from its native library.
        if (!key.equals("progress")) return;
        Statistics report = new Statistics(sessionId,
                (int) number(progress.get("frame")),
                (float) number(progress.get("fps")),
                (long) number(progress.get("total_size")),
                number(progress.get("out_time_us")) / 1000.0,
                number(progress.get("bitrate")),
                number(progress.get("speed")));
        synchronized (this) {
            statistics.add(report);
        }
        if (statisticsCallback != null) statisticsCallback.apply(report);
    }

    /** ffmpeg writes "N/A", "1.5x" or "123.4kbits/s": the leading number, or 0. */
    private static double number(String value) {
        if (value == null) return 0;
        int end = 0;
        while (end < value.length() && ("0123456789.-".indexOf(value.charAt(end)) >= 0)) end++;
        try {
            return end == 0 ? 0 : Double.parseDouble(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
