/*
 * Drives a media picker. After runtime permissions are granted, it queries the device MediaStore
 * through a LoaderManager cursor loader and hands non-empty cursors to loadGalleryItems on an IO
 * coroutine. It exposes folders, items, the user's selection and an upload verdict as LiveData.
 * The loader id doubles as the media filter (1 images, 2 videos, anything else both), so
 * initLoader must run before reload, which reuses the callback initLoader installs. A chosen file
 * can then be probed with FFprobe, whose stream codecs decide whether it may be uploaded.
 */
package cloud.ixmerio.editor.gallery

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.loader.app.LoaderManager
import androidx.loader.app.LoaderManager.LoaderCallbacks
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import cloud.ixmerio.sdk.permission.IxmeRioPermission
import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest
import cloud.ixmerio.sdk.permission.listener.multi.IxmeRioPermissionMultiplePermissionsListener
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel

import com.arthenica.ffmpegkit.FFprobeKit
import com.google.gson.annotations.SerializedName

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IxmeRioGalleryViewModel(lifecycle: Lifecycle, private val loaderManager: LoaderManager): IxmeRioBaseViewModel(lifecycle) {

    /**
     * Columns requested for every row the loader returns: title, add time, media type, MIME type,
     * id, file path and video duration.
     */
    companion object {
        // Media Store Data
        @JvmField
        internal val FILE_PROJECTION = arrayOf(
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Video.Media.DURATION
        )
    }
    // Loader Callback Data
    private var loaderCallback: LoaderCallbacks<Cursor>? = null

    // Permission State Data
    private val _mediaPermissionDenied = MutableLiveData<Boolean>()
    /**
     * Set to true only when a requested permission is reported permanently denied; nothing here
     * resets it.
     */
    val mediaPermissionDenied : LiveData<Boolean>
        get() = _mediaPermissionDenied

    // Gallery Data
    internal val _folderData = MutableLiveData<List<IxmeRioGalleryFolder>>()
    /**
     * Stays null until makeFolder runs, or becomes an empty list when the query returns no rows.
     */
    val folderData: LiveData<List<IxmeRioGalleryFolder>>
        get() = _folderData

    /**
     * Internal so the loading code can publish items; an empty query publishes a single
     * placeholder with id -1.
     */
    internal val _galleryData = MutableLiveData<List<IxmeRioGalleryData>>()
    val galleryData: LiveData<List<IxmeRioGalleryData>>
        get() = _galleryData

    /**
     * Ordered selection maintained by selectedItem; reset to empty by reload and
     * clearSelectedData.
     */
    private val _selectedData = MutableLiveData<List<IxmeRioGalleryData>>()

    val selectedData: LiveData<List<IxmeRioGalleryData>>
        get() = _selectedData
    /**
     * Holds the FFprobe verdict from the most recent checkUploadAvailability.
     */
    private val _isUploadAvailability = MutableLiveData<Boolean>()
    val isUploadAvailability: LiveData<Boolean>
        get() = _isUploadAvailability


    // Gallery Data Source Type
    private var selectMediaType = 0
    /**
     * An empty string means all folders; reload passes the path to the loader only when it is
     * non-empty.
     */
    private var _selectedFolderPath = ""
    val selectedFolderPath: String
        get() = _selectedFolderPath

    /**
     * Builds one callback object that captures context; the same object serves initLoader and
     * every later restartLoader.
     */
    private fun setLoaderCallback(context: Context) {
        loaderCallback = object : LoaderCallbacks<Cursor> {
            // Remembers the folder from the latest onCreateLoader args; null means no path filter.
            var selectedFolder: String? = null
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
                selectedFolder = args?.getString("folder")
                // With a folder, the clause gets a leading DATA like ? test. For example, folder
                // /DCIM/Camera with id 1 gives DATA like ? AND MEDIA_TYPE=MEDIA_TYPE_IMAGE, bound
                // to %/DCIM/Camera%, so any path containing that text matches.
                var selection = if (selectedFolder == null) "" else MediaStore.Images.Media.DATA + " like ? AND "
                // 1: images only, 2: videos only, otherwise both
                var wheres = when (id) {
                    1 -> selection + "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
                    2 ->  selection + "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
                    else ->selection + "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} " +
                            "OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
                }

                // Queries the shared Files table so images and videos arrive in one cursor, newest
                // first by DATE_ADDED.
                return CursorLoader(
                    context,
                    MediaStore.Files.getContentUri("external"),
                    FILE_PROJECTION,
                    wheres,
                    selectedFolder?.takeIf {
                        it.isNotEmpty()
                    }?.let{ arrayOf("%$it%")},
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
                )
            }

            @SuppressLint("Range")
            override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
                // A null cursor leaves all LiveData untouched.
                data ?: return

                if(data.count > 0) {
                    // Captured so the coroutine can refer to this callback.
                    val callbackData = this
                    // The cursor is read on the main thread, where the loader delivers it and
                    // closes it on a reload, so a reload can't close it while it is being read.
                    viewModelScope.launch {
                      loadGalleryItems(cursor = data, loaderCallback = callbackData, viewModel = this@IxmeRioGalleryViewModel, context = context)
                    }
                } else {
                    // No rows: publish no folders and one placeholder item with id -1, which
                    // makeFolder's positive-id filter would also exclude.
                    _folderData.value = emptyList()
                    _galleryData.value = listOf(IxmeRioGalleryData(-1, null, IxmeRioGallery.MediaTyPE.NONE, 0))
                }
            }

            override fun onLoaderReset(loader: Loader<Cursor>) {}
        }
    }


    fun setSelectedMediaType(type: Int) {
        selectMediaType = type
    }

    fun initLoader(context: Context, isVideoOnly: Boolean) {
        // On Android 13 and later, the granular media permissions replace storage access, but apps
        // still targeting below 13 also request READ_EXTERNAL_STORAGE. Camera is requested on
        // every version.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.CAMERA,
            ) + if (context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                emptyList()
            }
        } else {
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        IxmeRioPermission.withContext(context)
            .withPermissions(permissions)
            .withListener(object : IxmeRioPermissionMultiplePermissionsListener {
                override fun onPermissionsChecked(report: IxmeRioPermissionMultiplePermissionsReport?) {
                    // Permanent denial takes precedence. A partial grant that is not permanent
                    // does nothing, so the loader is not initialised.
                    if(report?.isAnyPermissionPermanentlyDenied() == true) {
                        _mediaPermissionDenied.value = true
                    } else if(report?.areAllPermissionsGranted() == true) {
                        setLoaderCallback(context)
                        // Loader id 2 restricts the query to videos; id 0 loads both images and
                        // videos.
                        loaderManager.initLoader(if(isVideoOnly) 2 else 0,null, loaderCallback ?: return)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<IxmeRioPermissionRequest>?,
                    token: IxmeRioPermissionToken?,
                ) {
                    // Continues straight to the system prompt without showing any rationale.
                    token?.continuePermissionRequest()
                }

            })
            .check()
    }

    /**
     * Clears the selection, then restarts the loader with type as its id so onCreateLoader picks
     * the matching media filter. If initLoader never installed a callback, it returns after
     * clearing.
     */
    fun reload(type: Int = selectMediaType){
        clearSelectedData()
        selectMediaType = type
        val args = try {
            if(selectedFolderPath.isNotEmpty()) {
                Bundle().apply {
                    putString("folder",selectedFolderPath)
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        loaderManager.restartLoader(selectMediaType, args, loaderCallback ?: return)
    }

    /**
     * Builds the folder list once; later calls return early while folderData holds a non-empty list. A
     * synthetic All folder with an empty path is prepended. It starts with the placeholder, then
     * every item with a positive id from each folder in order. For example, folders with 3 and 2
     * real items give All 6 entries.
     */
    internal fun makeFolder(context: Context, data: List<IxmeRioGalleryFolder>) {
        if(!_folderData.value.isNullOrEmpty()) return

        val allItems = mutableListOf<IxmeRioGalleryData>()
        allItems.add(IxmeRioGalleryData(-1, null, IxmeRioGallery.MediaTyPE.NONE, 0))
        val folders = data.toMutableList().apply {
            add(0, IxmeRioGalleryFolder(context.getString(R.string.ixmerio_folder_all), "", allItems))
        }
        data.map {
            val filteredItems = it.files.filter { item -> item.id > 0 }
            allItems.addAll(filteredItems)
        }
        _folderData.value = folders
    }

    fun setSelectedFolderPath(path: String) {
        _selectedFolderPath = path
    }

    fun clearSelectedData(){
        _selectedData.value = emptyList()
    }

    /**
     * Toggles item by id: an existing match is removed, otherwise the item is appended only while
     * fewer than count are selected. For example, with count 3 and 3 already selected, a new item
     * is ignored. A fresh list is always posted, so observers see the change.
     */
    fun selectedItem(item: IxmeRioGalleryData, count: Int){
       _selectedData.value = (selectedData.value?.toMutableList() ?: mutableListOf()).let {
           val index = it.firstOrNull { select -> item.id == select.id }
           index?.let { find ->
               it.remove(find)
           } ?: run {
               if(it.size < count) {
                   it.add(item)
               }
           }
           it
       }
    }

    fun getSelectedList(): List<IxmeRioGalleryData>? {
       return _selectedData.value
    }

    /**
     * Collects the non-null uris of the selection in selection order; the list is empty when
     * nothing is selected.
     */
    fun getSelectedListUri(): ArrayList<Uri> {
        return arrayListOf<Uri>().also { o ->
            _selectedData.value?.map {
                if(it.uri != null) {
                    o.add(it.uri)
                }
            }
        }
    }


    /**
     * Destroys the loader whose id equals the current media type.
     */
    fun destroyLoader() {
        loaderManager.destroyLoader(selectMediaType)
    }


    /**
     * Shape of FFprobe's JSON output; only the streams array is read.
     */
    @Keep
    data class MediaData(
        val streams: List<StreamData>?
    )

    @Keep
    data class StreamData (
        @SerializedName("codec_name") val codecName: String?,
        @SerializedName("tags") val tags: TagsData?
    ) {
        /**
         * True when the codec name contains 264, 265, vid.stab or vidcore, or contains hevc while
         * the lowercased encoder tag does not. For example, h264 passes; hevc whose encoder tag
         * names hevc fails; hevc with no tags passes, because hevc does not contain 265.
         */
        fun isEncodingAvailable(): Boolean {
            return if(codecName != null) {
                if((codecName.contains(EncodingCodec.X264.value) || codecName.contains(EncodingCodec.X265.value) || codecName.contains(EncodingCodec.VID_STAB.value) || codecName .contains(EncodingCodec.XVIDCORE.value))
                    || (codecName.contains(EncodingCodec.HEVC.value) && tags?.encoder?.lowercase()?.contains(EncodingCodec.HEVC.value) != true)){
                    return true
                } else false
            } else false
        }


        enum class EncodingCodec(val value: String) {
            X264("264"),
            X265("265"),
            VID_STAB("vid.stab"),
            XVIDCORE("vidcore"),
            HEVC("hevc")
        }
    }

    @Keep
    data class TagsData(
        val encoder: String?
    )


    /**
     * Bridges FFprobe's asynchronous run into a suspend call; encodingAvailableTaskCallback
     * receives the continuation so it can resume it.
     */
    private suspend fun encodingAvailableTask(path: String): Boolean = suspendCoroutine { continuation ->
        // Arguments are passed separately so quotes in the file path cannot break the command
        val args = arrayOf("-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", "-i", path)
        FFprobeKit.executeWithArgumentsAsync(args, encodingAvailableTaskCallback(continuation))
    }


    /**
     * Resolves the uri to a file path on IO, then probes that path and publishes the verdict.
     */
    fun checkUploadAvailability(context: Context, uri: Uri) {
        viewModelScope.launch{
            val path = withContext(Dispatchers.IO) {
                resolveUploadPath(context, uri)
            }
            _isUploadAvailability.value = encodingAvailableTask(path)
        }
    }
}
