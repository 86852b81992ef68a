/*
 * Holds one filter's display title, preview bitmap and command string.
 */
package cloud.ixmerio.sdk.editor.views

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class IxmeRioFilterData(
    val title: String,
    val bitmap : Bitmap,
    val command : String
)
