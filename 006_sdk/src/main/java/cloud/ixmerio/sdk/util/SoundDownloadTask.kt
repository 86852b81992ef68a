package cloud.ixmerio.sdk.util

import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the sound download of the given downloader
class SoundDownloadTask(private val downloader: SoundDownloader) {
    /**
     * Runs downloadSounds in the caller's coroutine and returns when that call returns.
     */
    suspend fun download(scope: CoroutineScope) {
        downloader.downloadSounds()
    }
}
