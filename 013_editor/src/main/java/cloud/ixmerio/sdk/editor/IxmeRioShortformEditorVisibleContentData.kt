/*
 * Parcelable flags that decide whether the description and tag fields show in the shortform
 * editor. Both start as visible and can be changed through the fields or the setters.
 */
package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Controls whether the description and tags are visible in the shortform editor.
 */
@Parcelize
@Keep
data class IxmeRioShortformEditorVisibleContentData(
    @JvmField
    var isDescriptionVisible: Boolean = true,
    @JvmField
    var isTagsVisible: Boolean = true
) : Parcelable {
    fun setDescriptionVisible(isVisible: Boolean) {
        isDescriptionVisible = isVisible
    }

    fun setTagsVisible(isVisible: Boolean) {
        isTagsVisible = isVisible
    }
}
