/*
 * Plays short sounds through a SoundPool, loading each one only after its file has been
 * downloaded. The constructor parses a JSON array of alias/url objects, builds a pool of at most
 * 10 streams (the attribute-based builder on API 21 and up, the legacy constructor below), and
 * starts downloading every listed sound. Each finished download is loaded into the pool and its
 * sound ID stored by alias. play uses that ID when present, and otherwise asks the downloader for
 * that alias, so this call plays nothing. stop ends the stream recorded by the most recent play of
 * that alias.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderServiceImpl
import cloud.ixmerio.sdk.utils.IxmeRioSoundData
import cloud.ixmerio.sdk.utils.SoundDownloader
import org.json.JSONArray

internal class IxmeRioSoundManager(val context: Context, sounds:JSONArray){

    companion object{
        const val TAG = "IxmeRioSoundManager"
    }
    private var downloader:SoundDownloader? = null
    private var soundPool:SoundPool
    private val soundMap = HashMap<String,Int>()
    private val ixmeRioSoundList = arrayListOf<IxmeRioSound>()
    private val streamIdMap = HashMap<String,Int>()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            soundPool = SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(10).build()
        } else {
            soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        }
        // Every element must be an object with string fields "alias" and "url". getString throws
        // JSONException when one is missing, so construction fails.
        repeat(sounds.length()){
            val soundObject = sounds.getJSONObject(it)
            val alias = soundObject.getString("alias")
            val url = soundObject.getString("url")
            ixmeRioSoundList.add(IxmeRioSound(alias,url))
        }
        downloader = SoundDownloader(context, IxmeRioNetworkDownloaderServiceImpl()).apply {
            download(ixmeRioSoundList.map { IxmeRioSoundData(it.alias, it.url) }) { alias,path ->
                onDownloadComplete(alias,path)
            }
        }

    }

    private fun onDownloadComplete(alias:String,path:String){
        // A repeated download of the same alias overwrites the stored ID with a new load at
        // priority 1.
        soundMap[alias] = soundPool.load(path,1)
    }

    fun play(alias:String,url:String){
        debug("playSound >> alias=${alias}, url=${url}")
        val soundID = soundMap[alias]
        if(soundID==null){
            downloader?.download(listOf(IxmeRioSoundData(alias,url))) { a, path -> onDownloadComplete(a, path) }
        }else{
            // Plays at half volume on both channels, priority 1, no loop (0) and normal rate (1f).
            // The new stream ID replaces any earlier one for this alias, so stop reaches only the
            // latest stream.
            soundPool.play(soundID,0.5f,0.5f,1,0,1f).also { streamId ->
                streamIdMap[alias] = streamId
            }
        }
    }

    fun stop(alias:String){
        streamIdMap[alias]?.let { streamId ->
            soundPool.stop(streamId)
            streamIdMap.remove(alias)
        }
    }

    fun release(){
        soundPool.release()
    }
}
