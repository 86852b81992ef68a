/*
 * Wraps a SoundDownloader so that one suspending run() call hands off to its download().
 */
package cloud.ixmerio.sdk.utils

internal class DownloadAction(private val downloader: SoundDownloader) {
    suspend fun run() {
        downloader.download()
    }
}
