/*
 * Holds the settings for making a shortform from an image: whether a shortform is created, the
 * output resolution and the video length in milliseconds.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.IntRange
import androidx.annotation.Keep

@Keep
data class IxmeRioImageEditorData (
    @JvmField var isCreatedShortform: Boolean = true,
    @JvmField var resolution: IxmeRioVideoEditorResolution = IxmeRioVideoEditorResolution.RESOLUTION_720,
    @JvmField var videoDuration: Long = 10000L
) {
    fun setCreatedShortform(isCreatedShortform: Boolean) {
        this.isCreatedShortform = isCreatedShortform
    }

    fun setResolution(resolution: IxmeRioVideoEditorResolution) {
        this.resolution = resolution
    }

    fun setVideoDuration(@IntRange(from = 1) duration: Long) {
        videoDuration = duration
    }

    /**
     * Falls back to the default duration when the stored value is below 1.
     */
    fun getVideoDuration(): Long {
        return if (videoDuration < 1L) 10000L else videoDuration
    }
}
