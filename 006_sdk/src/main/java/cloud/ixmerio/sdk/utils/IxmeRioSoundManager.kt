/*
 * Plays short audio clips by alias through one SoundPool with up to ten streams. On a clip's first
 * play, the downloader fetches it, and its local path is loaded into the pool. Its sound ID is
 * then cached so that later plays skip the download. Playback runs in the context's lifecycle
 * coroutine scope after a 300 ms wait. Each alias's stream ID is kept so that stop can end it.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderServiceImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioSoundManager(
    val context: Context
) {

    companion object {
        const val TAG = "IxmeRioSoundManager"
    }

    /**
     * Maps each alias to the sound ID from SoundPool.load; an entry here lets play skip
     * downloading.
     */
    private val soundMap = HashMap<String, Int>()
    /**
     * Holds the stream ID of each alias's latest play; it is overwritten on replay and removed by
     * stop.
     */
    private val streamIdMap = HashMap<String, Int>()
    private val ixmeRioSoundDataList = mutableListOf<IxmeRioSoundData>()
    private var downloader: SoundDownloader? = null
    private var soundPool: SoundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        SoundPool.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setMaxStreams(10)
            .build()
    } else {
        SoundPool(10, AudioManager.STREAM_MUSIC, 0)
    }

    init {
        downloader = SoundDownloader(context, IxmeRioNetworkDownloaderServiceImpl())
        downloader?.download(ixmeRioSoundDataList) { alias, path ->
            onDownloadComplete(alias, path)
        }
    }

    /**
     * Only the most recently launched playback coroutine is held, whatever its alias.
     */
    private var job: Job? = null

    /**
     * SoundPool.load decodes asynchronously, so the returned ID may not be playable yet.
     */
    private fun onDownloadComplete(alias: String, localPath: String): Int {
        val soundId = soundPool.load(localPath, 1)
        soundMap[alias] = soundId
        return soundId
    }

    fun play(alias: String, url: String) {
        debugIxmeRioLog("playSound >> alias=$alias, url=$url")
        val soundId = soundMap[alias]
        if (soundId != null) {
            // If the context is not a LifecycleOwner, no coroutine is launched and nothing plays.
            val lifecycleOwner = context as? LifecycleOwner
            job = lifecycleOwner?.lifecycleScope?.launch {
                delay(300)
                val streamId = soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f)
                streamIdMap[alias] = streamId
            }
        } else downloader?.download(listOf(IxmeRioSoundData(alias, url))) { a, path ->
            val lifecycleOwner = context as? LifecycleOwner
            job = lifecycleOwner?.lifecycleScope?.launch {
                val downloadedSoundId = onDownloadComplete(a, path)
                delay(300)
                val streamId = soundPool.play(downloadedSoundId, 0.5f, 0.5f, 1, 0, 1.0f)
                streamIdMap[a] = streamId
            }
        }
    }

    /**
     * Cancelling the job only stops a play still waiting in its delay; a started stream is ended
     * below.
     */
    fun stop(alias: String) {
        job?.cancel()
        streamIdMap[alias]?.let {
            soundPool.stop(it)
            streamIdMap.remove(alias)
        }
    }

    fun release() {
        job?.cancel()
        soundPool.release()
    }
}
