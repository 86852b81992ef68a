/*
 * Wraps one optional thumbnail bitmap shown by the thumbnail adapter.
 */
package cloud.ixmerio.editor.edit.trim.model

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class IxmeRioVideoEditInfo(
    val bitmap: Bitmap?,
)
