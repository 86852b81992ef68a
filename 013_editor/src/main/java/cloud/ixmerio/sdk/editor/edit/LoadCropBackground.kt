/*
 * Shows the video's frame at time zero as the crop view's background.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.getFrame

suspend fun IxmeRioVideoEditorActivity.loadCropBackground(){
    val frameBitmap = videoUri.getFrame(this , 0L)
    cropVideoView.setBackgroundView(frameBitmap)
}
