/*
 * Pairs a preview bitmap with the filter command string applied to it.
 */
package cloud.ixmerio.sdk.editor.edit.filter

import android.graphics.Bitmap

import androidx.annotation.Keep

@Keep
data class IxmeRioFilterData(
    val bitmap: Bitmap,
    val command:String,
)
