/*
 * Holds one trim thumbnail frame, and a null bitmap hides its view.
 */
package cloud.ixmerio.sdk.editor.edit.trim.model

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class IxmeRioVideoEditInfo(
    val bitmap: Bitmap?
)
