/*
 * Plays short sounds by alias through a SoundPool, downloading each sound through SoundDownloader
 * the first time its alias is requested. onDownloadComplete loads the local file into the pool and
 * records its sound ID. play then starts a stream 300 ms later and records the stream ID so that
 * stop can end it. Timed work runs in the context's lifecycleScope, so nothing loads or plays
 * unless the context is a LifecycleOwner. release is the final call, since it frees the pool.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderServiceImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioSoundManager(val context: Context) {

    companion object {
        const val TAG = "IxmeRioSoundManager"
    }

    /**
     * Maps each alias to the sound ID returned by SoundPool.load. An entry means the file was
     * handed to the pool, which loads it asynchronously.
     */
    private val soundMap = HashMap<String, Int>()
    /**
     * Maps each alias to the stream ID of its latest play. The entry is replaced on each replay
     * and removed by stop.
     */
    internal val streamIdMap = HashMap<String, Int>()

    private val ixmeRioSoundDataList: MutableList<IxmeRioSoundData> = mutableListOf()

    private var downloader: SoundDownloader? = null

    internal val soundPool: SoundPool

    init {
        // API 21 and later use the builder with media usage attributes, and older devices use the
        // legacy constructor. Both allow at most 10 simultaneous streams.
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setMaxStreams(10)
                .build()
        } else {
            SoundPool(10, android.media.AudioManager.STREAM_MUSIC, 0)
        }

        val downloadHelper = SoundDownloader(context, IxmeRioNetworkDownloaderServiceImpl())
        downloadHelper.download(ixmeRioSoundDataList) { alias, localPath ->
            onDownloadComplete(alias, localPath)
        }
        downloader = downloadHelper
    }

    /**
     * Loads the file at priority 1 and returns its sound ID, overwriting any earlier ID stored for
     * the same alias.
     */
    internal fun onDownloadComplete(alias: String, localPath: String): Int {
        val soundId = soundPool.load(localPath, 1)
        soundMap[alias] = soundId
        return soundId
    }

    /**
     * Holds only the most recently launched playback coroutine, so stop and release cancel that
     * one whatever its alias.
     */
    private var job: Job? = null

    fun play(alias: String, url: String) {
        debugIxmeRioLog("playSound >> alias=$alias, url=$url")

        val soundId = soundMap[alias]
        if (soundId != null) {
            job = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                delay(300)

                // Plays at half volume on both channels, with priority 1, loop 0 (play once) and
                // rate 1f (normal speed).
                val streamId = soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1f)
                streamIdMap[alias] = streamId
            }
        } else {
            // For an unknown alias, the file is fetched or reused, then loaded and played inside
            // one coroutine, so the new sound ID is used directly.
            downloader?.download(
                sounds = listOf(
                    IxmeRioSoundData(
                        alias = alias,
                        url = url
                    )
                ),
                callback = { alias, path ->
                    job = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                        val soundId = onDownloadComplete(alias, path)
                        delay(300)
                        val streamId = soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1f)
                        streamIdMap[alias] = streamId
                    }
                }
            )
        }
    }

    fun stop(alias: String) {
        job?.cancel()
        val streamId = streamIdMap[alias]
        if (streamId != null) {
            soundPool.stop(streamId)
            streamIdMap.remove(alias)
        }
    }

    /**
     * Cancels any pending playback and frees the pool, so the manager must not play after this.
     */
    fun release() {
        job?.cancel()
        soundPool.release()
    }

}
