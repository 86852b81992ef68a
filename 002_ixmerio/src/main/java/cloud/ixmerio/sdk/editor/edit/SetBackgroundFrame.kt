/*
 * Reads the frame at time 0 on the IO dispatcher, then gives it to cropVideoView as the
 * background.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.getFrame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioVideoEditorActivity.setBackgroundFrame() {
    val frame = withContext(Dispatchers.IO) { videoUri.getFrame(this@setBackgroundFrame, 0L) }
    cropVideoView.setBackgroundView(frame)
}
