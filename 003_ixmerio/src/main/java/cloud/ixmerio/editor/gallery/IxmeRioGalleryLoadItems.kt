/*
 * The gallery view model's work off the main thread: turning the MediaStore cursor into gallery
 * items and folders, finding a file ffprobe can read for a picked uri, and reading ffprobe's JSON
 * verdict on whether the picked video can be encoded for upload.
 */
package cloud.ixmerio.editor.gallery

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.loader.app.LoaderManager
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Reads every row (images and videos, newest first) into a gallery item with its content uri and
 * publishes them behind the camera placeholder. On the first load it also builds the folders: one
 * per parent directory, each list headed by the placeholder as makeFolder expects.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun loadGalleryItems(
    cursor: Cursor,
    loaderCallback: LoaderManager.LoaderCallbacks<Cursor>,
    viewModel: IxmeRioGalleryViewModel,
    context: Context,
) {
    val placeholder = IxmeRioGalleryData(-1, null, IxmeRioGallery.MediaTyPE.NONE, 0)
    val items = mutableListOf<IxmeRioGalleryData>()
    val folders = linkedMapOf<String, MutableList<IxmeRioGalleryData>>()
    cursor.moveToPosition(-1)
    while (cursor.moveToNext()) {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
        val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: continue
        val isVideo = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)) ==
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        val item = IxmeRioGalleryData(
            id,
            ContentUris.withAppendedId(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
            if (isVideo) IxmeRioGallery.MediaTyPE.VIDEO else IxmeRioGallery.MediaTyPE.IMAGE,
            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)),
        )
        items.add(item)
        File(path).parent?.let { folders.getOrPut(it) { mutableListOf(placeholder) }.add(item) }
    }
    withContext(Dispatchers.Main) {
        viewModel.makeFolder(context, folders.map { (path, files) -> IxmeRioGalleryFolder(File(path).name, path, files) })
        viewModel._galleryData.value = listOf(placeholder) + items
    }
}

/** A path ffprobe can open for the picked uri (a content uri is read through ffmpeg-kit's SAF parameter). */
internal fun resolveUploadPath(context: Context, uri: Uri): String = FFmpegKitConfig.getSafParameterForRead(context, uri)

/** Resumes with true when one of the probed streams has a codec the upload can take. */
internal fun encodingAvailableTaskCallback(continuation: Continuation<Boolean>) = FFprobeSessionCompleteCallback { session ->
    val data = runCatching { Gson().fromJson(session.output, IxmeRioGalleryViewModel.MediaData::class.java) }.getOrNull()
    continuation.resume(data?.streams?.any { it.isEncodingAvailable() } == true)
}
