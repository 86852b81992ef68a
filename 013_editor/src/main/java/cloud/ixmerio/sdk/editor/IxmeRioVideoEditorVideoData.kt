/*
 * Carries a video's nullable Uri into the shared editor base data.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri

import androidx.annotation.Keep

/**
 * Keeps this class from removal or renaming during code shrinking.
 */
@Keep
data class IxmeRioVideoEditorVideoData(override val uri: Uri?) : IxmeRioVideoEditorBaseData(uri = uri)
