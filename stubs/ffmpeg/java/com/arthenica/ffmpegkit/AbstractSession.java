/*
 * Stand-in for ffmpeg-kit's AbstractSession: runs Debian's ffmpeg or ffprobe program (ProcessBuilder)
 * with the parsed command's arguments, passes each stderr line to the log callback, and keeps the
 * real output and exit code. FFmpegKit.cancel() ends the process; the session then reports 255.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractSession {
    private static final AtomicLong ids = new AtomicLong(1);

    protected final long sessionId = ids.getAndIncrement();
    protected final String[] arguments;
    private final LogCallback logCallback;
    private final StringBuilder output = new StringBuilder();
    private volatile ReturnCode returnCode;
    private volatile Process process;
    private volatile boolean cancelled;
    private String failStackTrace;

    protected AbstractSession(String[] arguments, LogCallback logCallback) {
        this.arguments = arguments;
        this.logCallback = logCallback;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String[] getArguments() {
        return arguments;
    }

    /** Everything the program printed (stdout, then stderr lines). */
    public synchronized String getOutput() {
        return output.toString();
    }

    public String getAllLogsAsString() {
        return getOutput();
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    void cancel() {
        cancelled = true;
        Process running = process;
        if (running != null) running.destroy();
    }

    /** The program's name and any arguments put before the caller's. */
    protected abstract List<String> programArguments();

    /** Called for each line the program writes on stdout. */
    protected void onStdoutLine(String line) {
        synchronized (this) {
            output.append(line).append('\n');
        }
    }

    void run() {
        List<String> command = new ArrayList<>(programArguments());
        for (String argument : arguments) command.add(argument);
        try {
            process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            Thread stderr = new Thread(() -> {
                List<String> lines = readLines(process.getErrorStream());
                synchronized (this) {
                    for (String line : lines) output.append(line).append('\n');
                }
            });
            stderr.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) onStdoutLine(line);
            }
            int exit = process.waitFor();
            stderr.join();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
        } catch (IOException | InterruptedException e) {
            failStackTrace = e.toString();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : 1);
        } finally {
            process = null;
            FFmpegKitConfig.sessionEnded(this);
        }
    }

    private List<String> readLines(java.io.InputStream stream) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                if (logCallback != null) logCallback.apply(new Log(sessionId, Level.AV_LOG_INFO, line));
            }
        } catch (IOException ignored) {
            // the process ended or was cancelled
        }
        return lines;
    }
}
