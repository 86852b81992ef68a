/*
 * Subclass of IxmeRioEditorBaseData that overrides its uri with a nullable, mutable property.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri

import androidx.annotation.Keep

@Keep
data class IxmeRioEditorCameraData(override var uri: Uri?) : IxmeRioEditorBaseData(uri)
