/*
 * Helpers for the editor tests that make and inspect real media by running the ffmpeg and ffprobe
 * executables on the test machine, plus a Robolectric shadow of MediaMetadataRetriever that
 * answers through the same tools. EditorTestMedia.run is the one process runner that all the
 * others use. probe turns ffprobe's JSON into a Probe, and ShadowFfmpegRetriever turns that into
 * metadata strings. startBackend and stopBackend bracket each test: the FileProvider cache is
 * cleared, the server started and the SDK's base URL, context and access key set, and afterwards
 * the server is stopped and the shorts config cleared. idleUntil keeps draining the main looper
 * while work on other threads finishes.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.stub.IxmeRioStandInServer
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** Real media for the editor tests, made and read with Debian's ffmpeg/ffprobe. */
object EditorTestMedia {
    /**
     * Stderr is merged into stdout and read to the end before waitFor, so the process cannot stall
     * on a full pipe. A non-zero exit throws IllegalStateException carrying the command line and
     * the output, which is returned otherwise.
     */
    fun run(vararg args: String): String {
        val p = ProcessBuilder(*args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${args.joinToString(" ")} failed: $out" }
        return out
    }

    /** A 5 s, 24 fps H.264 test clip with a sine tone. */
    fun video(dir: File, width: Int = 320, height: Int = 240, seconds: Int = 5): File = File(dir, "src-${width}x$height.mp4").also {
        // testsrc gives the picture at 24 fps and sine a 440 Hz tone. -t cuts both to the given
        // length, and -y overwrites an earlier file. The name holds only the size, so two calls
        // with the same size in one folder write the same path.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=24", "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", it.absolutePath)
    }

    fun image(dir: File, width: Int, height: Int): File = File(dir, "img-${width}x$height.jpg").also {
        // A single testsrc frame, written as JPEG because of the .jpg name.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=${width}x$height", "-frames:v", "1", "-y", it.absolutePath)
    }

    fun probe(file: File): Probe {
        // Only the first video stream (v:0) is read, for its width, height and codec, plus the
        // container's duration.
        val json = JsonParser.parseString(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height,codec_name:format=duration", "-of", "json", file.absolutePath)).asJsonObject
        // If no video stream is found, the result is Probe(0, 0, duration, false). A missing
        // duration becomes 0.0. The default clip from video gives about Probe(320, 240, 5.0,
        // true).
        val stream = json.getAsJsonArray("streams")?.firstOrNull()?.asJsonObject
        return Probe(stream?.get("width")?.asInt ?: 0, stream?.get("height")?.asInt ?: 0,
            json.getAsJsonObject("format")?.get("duration")?.asDouble ?: 0.0, stream != null)
    }

    data class Probe(val width: Int, val height: Int, val seconds: Double, val hasVideo: Boolean)

    /**
     * FileProvider keeps the paths it resolved in a static cache, which outlives one test's
     * (Robolectric's per-test) cache directory: cleared before each editor test.
     */
    fun resetFileProvider() {
        /**
         * The static sCache map is reached by reflection and cleared while holding the map's own
         * monitor.
         */
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        synchronized(cache) { cache.clear() }
    }

    /** The stand-in backend for one editor test, with the SDK pointed at it under access key ak-demo. */
    fun startBackend(context: Context): IxmeRioStandInServer {
        // The cache is cleared before the server starts, so no path resolved in an earlier test is
        // used.
        resetFileProvider()
        val server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        IxmeRioCommon.atomicContext.set(context)
        IxmeRioCommon.setAccessKey("ak-demo")
        return server
    }

    fun stopBackend(server: IxmeRioStandInServer) {
        server.stop()
        // The shorts config is cleared as well, so a config loaded from this server cannot serve
        // the next test.
        IxmeRioNetwork.clearShortsConfig()
    }

    /** Runs the main looper until [done] holds (work finishes on ffmpeg and IO threads meanwhile). */
    fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        // Each round checks done, then the deadline, then drains the main looper and sleeps 20 ms.
        // A condition that is already true returns at once. With the default 60 000 ms, the wait
        // fails with "timed out" after about a minute.
        val until = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/**
 * MediaMetadataRetriever under Robolectric decodes nothing: this test shadow answers metadata with
 * ffprobe and frames with ffmpeg, for the files the editor really wrote.
 */
@Implements(MediaMetadataRetriever::class)
class ShadowFfmpegRetriever {
    /**
     * Set by setDataSource. Every query returns null while it is null or while the file does not
     * exist.
     */
    private var path: String? = null

    /**
     * The shadowed constructor does nothing, so no native retriever is set up.
     */
    @Implementation fun __constructor__() {}
    @Implementation fun setDataSource(path: String) { this.path = path }
    @Implementation fun setDataSource(context: Context, uri: Uri) {
        // File and scheme-less URIs use their path directly. Any other URI is copied into the
        // cache directory under a name built from its hashCode, and that copy is read.
        path = if (uri.scheme == "file" || uri.scheme == null) uri.path else
            File(context.cacheDir, "retriever-${uri.hashCode()}").also { f ->
                context.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            }.absolutePath
    }

    /**
     * Runs ffprobe again on each call. If ffprobe fails, the result is null.
     */
    @Implementation fun extractMetadata(keyCode: Int): String? {
        val file = File(path ?: return null)
        if (!file.exists()) return null
        val probe = runCatching { EditorTestMedia.probe(file) }.getOrNull() ?: return null
        return when (keyCode) {
            // Seconds become whole milliseconds, e.g. 5.02 → "5020".
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (probe.seconds * 1000).toLong().toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> probe.width.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> probe.height.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> "0"
            // The rotation is always "0". The MIME type is video/mp4 only when ffprobe found a
            // video stream.
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE -> if (probe.hasVideo) "video/mp4" else null
            else -> null
        }
    }

    /**
     * Every frame getter ends in frame. A size of -1 keeps the source size, and option is ignored.
     */
    @Implementation fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = frame(timeUs, -1, -1)
    @Implementation fun getFrameAtTime(timeUs: Long): Bitmap? = frame(timeUs, -1, -1)
    @Implementation fun getFrameAtTime(): Bitmap? = frame(0, -1, -1)
    @Implementation fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? = frame(timeUs, dstWidth, dstHeight)

    /**
     * The time is passed to -ss in seconds, e.g. 1 500 000 µs → 1.5. A scale filter is added only
     * for a positive width. The PNG is decoded into a Bitmap, and the temporary file is deleted
     * whether ffmpeg succeeded or not. Any failure gives null.
     */
    private fun frame(timeUs: Long, width: Int, height: Int): Bitmap? {
        val file = File(path ?: return null)
        if (!file.exists()) return null
        val png = File.createTempFile("frame", ".png")
        return runCatching {
            EditorTestMedia.run("ffmpeg", "-v", "error", "-ss", "${timeUs / 1_000_000.0}", "-i", file.absolutePath, "-frames:v", "1",
                *(if (width > 0) arrayOf("-vf", "scale=$width:$height") else emptyArray()), "-y", png.absolutePath)
            png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }.getOrNull().also { png.delete() }
    }

    /**
     * release and close do nothing because no native resource was taken.
     */
    @Implementation fun release() {}
    @Implementation fun close() {}
}
