/*
 * Supplies a cover picker with a video source and uploads a chosen thumbnail, reporting each
 * outcome through LiveData. A source comes from a cached file, a fresh download or a given local
 * uri, and is published on fileLiveData. Source-loading failures set close, while thumbnail-upload
 * failures leave the picker open. In both cases only IxmeRioCommonError reaches
 * IxmeRioCoverPicker.handler. All LiveData writes use value inside viewModelScope, which runs on
 * the main thread.
 */
package cloud.ixmerio.sdk.editor.cover

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderService
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class IxmeRioCoverPickerViewModel(
    lifecycle: Lifecycle,
    private val downloaderService: IxmeRioNetworkDownloaderService,
    private val uploaderService: IxmeRioUploaderService
) : IxmeRioBaseViewModel(lifecycle) {
    private val _uriLiveData = MutableLiveData<Uri>()
    val fileLiveData: LiveData<Uri> get() = _uriLiveData
    private val _updateThumbnail = MutableLiveData<Pair<Uri, IxmeRioShortformData>>()
    val updateThumbnail: LiveData<Pair<Uri, IxmeRioShortformData>> get() = _updateThumbnail
    private val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> get() = _progress
    private val _close = MutableLiveData<Boolean>()
    val close: LiveData<Boolean> get() = _close
    /**
     * Holds only the most recent download, so after two downloadFile calls, cancelDownload stops
     * just the second.
     */
    private var downloadJob: Job? = null
    private val updateThumbnailLock = AtomicBoolean(false)
    fun downloadFile(context: Context, path: String) {
        downloadJob = viewModelScope.launch {
            try {
                val cacheDirectory = IxmeRioCommon.getCacheDirectory(context)
                val rootDirPath = cacheDirectory.absolutePath
                // With no last path segment, the name falls back to the current time in
                // milliseconds, so a later call will not find that cached copy again.
                val fileName = Uri.parse(path).lastPathSegment ?: System.currentTimeMillis().toString()
                val targetFile = File(rootDirPath, fileName)
                val targetUri = Uri.fromFile(targetFile)
                // Reuse the cached copy when it is already a playable video
                if (targetUri.isVideoFile(context) == true) {
                    _uriLiveData.value = Uri.fromFile(targetFile)
                } else {
                    // The published uri is the file the downloader returns, which need not be
                    // targetFile.
                    val downloadedFile = downloaderService.download(path)
                    _uriLiveData.value = Uri.fromFile(downloadedFile)
                }
            } catch (e: Exception) {
                // Catching Exception also catches the CancellationException from cancelDownload,
                // so cancelling closes the picker too. Only IxmeRioCommonError is passed to the
                // handler.
                _close.value = true
                IxmeRioCoverPicker.handler.run {
                    if (e is IxmeRioCommonError){
                        onError(context, e)
                    }
                }
            }
        }
    }

    /**
     * Publishes the given uri as the source without checking that it is a video.
     */
    fun getLocalFile(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                _uriLiveData.value = uri
            } catch (e: Exception) {
                _close.value = true
                IxmeRioCoverPicker.handler.run {
                    if (e is IxmeRioCommonError){
                        onError(context, e)
                    }
                }
            }
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
    }

    fun updateThumbnail(context: Context, thumbnailUri: Uri, shortsId: String) {
        // Ignore new requests while an update is still running
        if (updateThumbnailLock.getAndSet(true)) return
        uploaderService.init()
        _progress.value = true
        viewModelScope.launch {
            try {
                val accessKey = IxmeRioCommon.getAccessKey()
                // toFile accepts only file-scheme uris; any other scheme throws here, and that
                // error is swallowed because it is not an IxmeRioCommonError.
                val uriFile = thumbnailUri.toFile()
                val result = uploaderService.updateThumbnail(accessKey, uriFile, shortsId)
                _updateThumbnail.value = thumbnailUri to result
            } catch (e: Exception) {
                IxmeRioCoverPicker.handler.run {
                    if (e is IxmeRioCommonError){
                        onError(context, e)
                    }
                }
            } finally {
                // Released in finally so that a failed or cancelled upload still allows the next
                // request.
                updateThumbnailLock.set(false)
                _progress.value = false
            }
        }
    }
    fun refresh(){
        // Setting the same value again re-delivers the current source to observers, letting the
        // view reload it without a new download.
        _uriLiveData.value = _uriLiveData.value
    }

}
