/*
 * Holds editor settings: minimum and maximum video duration limits, an aspect ratio and which text
 * fields are shown. The fields are public JVM fields that the setters write directly. The two
 * duration getters replace any value below 1 with its default.
 */
package cloud.ixmerio.editor

import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditorAspectRatio

@Keep
data class IxmeRioShortformEditorData (
    @JvmField
    var maxVideoDuration: Long = 60000L,

    @JvmField
    var minVideoDuration: Long = 1000L,

    @JvmField
    var aspectRatio: IxmeRioShortformEditorAspectRatio = IxmeRioShortformEditorAspectRatio(),
    @JvmField
    var visibleContentData: IxmeRioShortformEditorVisibleContentData = IxmeRioShortformEditorVisibleContentData(),
) {
    fun setMaxVideoDuration(@IntRange(from = 1) duration: Long) {
        maxVideoDuration = duration
    }

    // Falls back to the default when the stored value is below 1
    fun getMaxVideoDuration(): Long = if (maxVideoDuration < 1) 60000L else maxVideoDuration

    /**
     * The same holds here: setting 0 leaves 0 in the field, but getMinVideoDuration reports 1000.
     */
    fun setMinVideoDuration(@IntRange(from = 1) duration: Long) {
        minVideoDuration = duration
    }

    // Falls back to the default when the stored value is below 1
    fun getMinVideoDuration(): Long = if (minVideoDuration < 1) 1000L else minVideoDuration

    fun setAspectRatio(aspectRatio: IxmeRioShortformEditorAspectRatio) {
        this.aspectRatio = aspectRatio
    }

    fun setVisibleContentData(visibleContentData: IxmeRioShortformEditorVisibleContentData) {
        this.visibleContentData = visibleContentData
    }
}
