/*
 * Saves the 0 ms frame of the video at path as a JPEG in the shared cache directory, and returns
 * null when no frame is read.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.common.extension.saveToJpeg

import java.io.File

internal suspend fun saveFirstFrame(path: String, context: Context): File? {
    return path.getFrame(
        millisecond = 0,
    )?.saveToJpeg(IxmeRioCommon.getCacheDirectory(context))
}
