/*
 * Decodes a picked image into an upright ARGB_8888 bitmap. The EXIF orientation is read from the
 * file path, the activity converts it to degrees, and the activity rotates the decoded bitmap.
 * When the Uri has no absolute path, or any step throws, it falls back to uri.getBitmap, which
 * skips the EXIF rotation.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import cloud.ixmerio.sdk.common.extension.getBitmap
import cloud.ixmerio.sdk.common.extension.toAbsolutePath

internal class IxmeRioCoverPickerDecodeBitmapCoroutine(
    private val uri: Uri,
    private val activity: IxmeRioCoverPickerActivity,
) {

    suspend fun execute(): Bitmap? {
        return try {
            val path = uri.toAbsolutePath(activity) ?: return uri.getBitmap(activity)
            val imageFile = ExifInterface(path)
            // An image with no orientation tag counts as ORIENTATION_NORMAL.
            val orientation = imageFile.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val degree: Int = activity.exifOrientationToDegrees(orientation)
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bitmap = BitmapFactory.decodeFile(path, options)
            activity.rotateBitmap(bitmap, degree)
        } catch (e: Exception) {
            uri.getBitmap(activity)
        }
    }

}
