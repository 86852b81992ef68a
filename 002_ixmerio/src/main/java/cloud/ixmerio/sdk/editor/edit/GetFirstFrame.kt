/*
 * Saves the video's frame at time zero as a JPEG in the common cache directory, or returns null
 * when no frame is obtained.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import java.io.File

internal suspend fun String.getFirstFrame(context: Context): File? {
    return getFrame(0)?.saveToJpeg(IxmeRioCommon.getCacheDirectory(context))
}
