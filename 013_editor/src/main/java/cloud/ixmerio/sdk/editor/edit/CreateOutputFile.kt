/*
 * Creates an empty mp4 named by timestamp in the cache directory as an encode target, and records
 * its content URI.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.core.content.FileProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import java.io.File

fun IxmeRioVideoEditorActivity.createOutputFile(): File{
    val file = File(IxmeRioCommon.getCacheDirectory(this),"/${System.currentTimeMillis()}.mp4").apply {
        createNewFile()
    }
    // The authority is the app package name followed by ".provider".
    encodeUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", file)

    return file
}
