/*
 * Creates a new timestamped MP4 file in the cache directory, gets its FileProvider uri, and stores
 * both on the activity for encoding.
 */
package cloud.ixmerio.editor.edit

import androidx.core.content.FileProvider

import java.io.File

internal fun IxmeRioVideoEditActivity.prepareEncodeTarget() {
    val file = File("${cacheDir.path}/${System.currentTimeMillis()}.mp4")
    encodeUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", file)
    encodeFile = file
}
