/*
 * Suspending run() calls the given SoundDownloader's download() directly, exactly as
 * DownloadAction does.
 */
package cloud.ixmerio.sdk.utils

internal class StartAction(private val downloader: SoundDownloader) {
    suspend fun run() {
        downloader.download()
    }
}
