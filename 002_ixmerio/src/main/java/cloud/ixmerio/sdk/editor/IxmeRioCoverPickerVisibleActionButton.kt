/*
 * Holds one parcelable, mutable flag for the crop button, defaulting to false; the setter just
 * overwrites it.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

import android.os.Parcelable

@Parcelize
@Keep
data class IxmeRioCoverPickerVisibleActionButton(
    @JvmField
    var isUsedCropButton: Boolean = false
): Parcelable {

    fun setUsedCropButton(isUsed: Boolean) {
        isUsedCropButton = isUsed
    }
}
