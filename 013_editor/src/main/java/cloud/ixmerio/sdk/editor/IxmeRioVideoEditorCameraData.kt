package cloud.ixmerio.sdk.editor

import android.net.Uri

import androidx.annotation.Keep

/**
 * A video just recorded with the camera, given by its uri (the camera twin of
 * IxmeRioVideoEditorVideoData).
 */
@Keep
data class IxmeRioVideoEditorCameraData(override val uri: Uri?) : IxmeRioVideoEditorBaseData(uri = uri)
