/*
 * Flags choosing whether the editor shows the description and tag fields; both default to visible,
 * and the setters write the public fields directly.
 */
package cloud.ixmerio.editor

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformEditorVisibleContentData(
    @JvmField
    var isDescriptionVisible: Boolean = true,
    @JvmField
    var isTagsVisible: Boolean = true,
) {
    fun setDescriptionVisible(isVisible: Boolean) {
        isDescriptionVisible = isVisible
    }

    fun setTagsVisible(isVisible: Boolean) {
        isTagsVisible = isVisible
    }
}
