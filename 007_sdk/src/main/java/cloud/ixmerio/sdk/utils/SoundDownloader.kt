/*
 * Fetches sound files in parallel into the SDK file directory and reports each local path back by
 * alias. Work only starts when the context is a LifecycleOwner. Each sound gets its own IO
 * coroutine. The callback runs for successful sounds only after every download has finished, in
 * the order of the input list.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal class SoundDownloader(
    private val context: Context,
    private val service: IxmeRioNetworkDownloaderService
) {
    fun download(
        sounds: List<IxmeRioSoundData>,
        callback: (alias: String, localPath: String) -> Unit
    ) {
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            val fileDirectory = IxmeRioCommon.getFileDirectory(context)

            val jobs = sounds.map { sound ->
                debugIxmeRioLog("sound=${sound}")
                val soundUrl = sound.url
                // The alias becomes the file name with slashes flattened, so "ui/click" is stored
                // as "ui_click".
                val fileName = sound.alias.replace("/", "_")
                val downloadAsync = async(Dispatchers.IO) {
                    try {
                        val destFile = File(fileDirectory, fileName)
                        // Reuse a previously downloaded file
                        if (destFile.exists()) {
                            // The cache is matched by file name only, and the URL is not compared.
                            return@async Pair(sound.alias, destFile.path)
                        }
                        // A null result from the service, or any exception, yields null, so that
                        // sound is skipped without failing the others.
                        Pair(sound.alias, service.download(soundUrl, destFile)?.path ?: return@async null)
                    } catch (e: Exception) {
                        errorIxmeRioLog(e)
                        return@async null
                    }
                }
                downloadAsync
            }
            // awaitAll resumes on the lifecycle scope's dispatcher, so callbacks run there rather
            // than on IO.
            jobs.awaitAll().forEach {
                it?.let {
                    callback(it.first, it.second)
                }
            }

        }
    }
}
