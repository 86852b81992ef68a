/*
 * Plays short sounds through a SoundPool, looked up by alias. The constructor reads a JSON array
 * of alias/url objects and passes them to SoundDownloader. Its callback loads each downloaded file
 * into the pool under its alias. play uses the loaded sample if there is one, otherwise it asks
 * the downloader for the file. It also records the stream id so that stop can halt that stream.
 * release frees the pool.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog

import org.json.JSONArray

class IxmeRioSoundManager(
    val context: Context,
    sounds : JSONArray
) {
    /**
     * Alias to sample id from SoundPool.load, filled only by onDownloadComplete.
     */
    private val soundMap: HashMap<String, Int> = HashMap()
    /**
     * Keeps one stream per alias, so replaying an alias overwrites the older id and stop halts
     * only the newest stream.
     */
    private val streamIdMap: HashMap<String, Int> = HashMap()
    private val ixmeRioSoundList = arrayListOf<IxmeRioSound>()
    private var downloader: SoundDownloader? = null
    private var soundPool: SoundPool

    init {
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(10).build()
        } else {
            @Suppress("DEPRECATION")
            SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        }
        // getJSONObject and getString throw on a missing entry or key, so one malformed item
        // aborts construction.
        for( i in 0 until sounds.length()) {
            val jsonObject = sounds.getJSONObject(i)
            val alias = jsonObject.getString("alias")
            val url = jsonObject.getString("url")
            ixmeRioSoundList.add(IxmeRioSound(alias,url))
        }

        // Each downloaded file is loaded into the sound pool under its alias
        downloader = SoundDownloader(context, ixmeRioSoundList) {alias, localPath ->
            onDownloadComplete(alias, localPath)
        }
        downloader?.start()


    }



    private fun onDownloadComplete(alias: String, localPath: String) {
        // A repeated alias replaces the earlier sample id in the map.
        soundMap[alias] = soundPool.load(localPath, 1)
    }

    fun play(alias: String, url: String) {
        debugIxmeRioLog("playSound >> alias=$alias, url=$url")
        val soundId = soundMap[alias]
        // On a miss nothing plays now; the sound is heard on a later call once loading finishes.
        if (soundId == null) {
            // Sound is not yet loaded, download it first
            downloader?.download(IxmeRioSound(alias,url))
        } else {
            
            // Both channels at 0.5 volume, loop 0 (play once), rate 1f (normal speed).
            val streamId = soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1f)
            streamIdMap[alias] = streamId
        }
    }

    fun stop(alias: String) {
        val streamId = streamIdMap[alias]
        if (streamId != null) {
            soundPool.stop(streamId)
            // Removing the entry makes a second stop for the same alias do nothing.
            streamIdMap.remove(alias)
        }
    }

    fun release() {
        soundPool.release()
    }

    companion object {
        const val TAG = "IxmeRioSoundManager"
    }
}
