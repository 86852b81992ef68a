/*
 * Stand-in for ffmpeg-kit's FFmpegKitConfig: the log level handed to ffmpeg (-loglevel), the
 * command-line parser (quotes as ffmpeg-kit reads them), the running sessions, and
 * getSafParameterForRead, which gives ffmpeg a path it can open: the file of a file: Uri, or a
 * copy in the app's cache of what a content: Uri holds.
 */
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKitConfig {
    static volatile Level logLevel;
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ffmpeg-kit");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<AbstractSession> running = ConcurrentHashMap.newKeySet();

    private FFmpegKitConfig() {
    }

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    public static String getSafParameterForRead(Context context, Uri uri) {
        if (uri == null) return null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return uri.getPath();
        String name = uri.getLastPathSegment() == null ? "input" : uri.getLastPathSegment().replaceAll("[^A-Za-z0-9._-]", "_");
        File copy = new File(context.getCacheDir(), "saf_" + Math.abs(uri.toString().hashCode()) + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException | SecurityException e) {
            return null;
        }
        return copy.getAbsolutePath();
    }

    static void sessionStarted(AbstractSession session) {
        running.add(session);
    }

    static void sessionEnded(AbstractSession session) {
        running.remove(session);
    }

    static void cancelAll() {
        for (AbstractSession session : running) session.cancel();
    }

    /** Splits a command line on spaces outside single or double quotes; quotes are removed. */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean hasToken = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                hasToken = true;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                hasToken = true;
            } else if (c == ' ' && !inSingle && !inDouble) {
                if (hasToken) arguments.add(current.toString());
                current.setLength(0);
                hasToken = false;
            } else {
                current.append(c);
                hasToken = true;
            }
        }
        if (hasToken) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }
}
