package cloud.ixmerio.sdk.editor

import android.net.Uri

import androidx.annotation.Keep

/**
 * With a null uri, IxmeRioImageEditor.start shows nothing.
 */
@Keep
data class IxmeRioEditorLocalData(override var uri: Uri?) : IxmeRioEditorBaseData(uri)
