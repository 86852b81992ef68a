/*
 * Carries the cover picker request: an optional shorts id, the aspect ratio, and which action
 * buttons are visible, with the last two defaulting to fresh instances. Because the constructor is
 * internal, outside code adjusts an existing instance through the setters or the public fields.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
data class IxmeRioCoverPickerData internal constructor(
    @JvmField var shortsId: String? = null,
    @JvmField var aspectRatio: IxmeRioShortformEditorAspectRatio = IxmeRioShortformEditorAspectRatio(),
    @JvmField var visibleActionButton: IxmeRioCoverPickerVisibleActionButton = IxmeRioCoverPickerVisibleActionButton(),
) {
    fun setShortsId(shortsId: String?) {
        this.shortsId = shortsId
    }

    fun setAspectRatio(aspectRatio: IxmeRioShortformEditorAspectRatio) {
        this.aspectRatio = aspectRatio
    }

    fun setVisibleActionButton(visibleActionButton: IxmeRioCoverPickerVisibleActionButton) {
        this.visibleActionButton = visibleActionButton
    }
}
