/*
 * Holds the video editor's settings in a mutable data class. Its fields start at defaults and can
 * be changed through the setters or directly through the JVM fields. Durations are in
 * milliseconds. Only the two duration getters filter what they return; every other field reads
 * back exactly as stored.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.IntRange
import androidx.annotation.Keep

@Keep
data class IxmeRioVideoEditorData(
    @JvmField var maxVideoDuration: Long = DEFAULT_MAX_MILLISECONDS,
    @JvmField var minVideoDuration: Long = DEFAULT_MIN_MILLISECONDS,
    @JvmField var isCreatedShortform: Boolean = true,
    @JvmField var outputVideoQuality: IxmeRioVideoEditorVideoQuality = IxmeRioVideoEditorVideoQuality.NORMAL,
    @JvmField var outputResolution: IxmeRioVideoEditorResolution = IxmeRioVideoEditorResolution.RESOLUTION_720,
    @JvmField var aspectRatio: IxmeRioShortformEditorAspectRatio = IxmeRioShortformEditorAspectRatio(),
    @JvmField var visibleActionButton: IxmeRioShortformEditorVisibleActionButton = IxmeRioShortformEditorVisibleActionButton(),
) {
    /**
     * Stores the value without checking it, because IntRange only informs lint. So
     * setMaxVideoDuration(0) keeps 0, and getMaxVideoDuration() then reports 60000.
     */
    fun setMaxVideoDuration(@IntRange(from = 1) duration: Long) {
        maxVideoDuration = duration
    }

    // Falls back to the default when a non-positive duration was set
    fun getMaxVideoDuration(): Long =
        if (maxVideoDuration < 1L) DEFAULT_MAX_MILLISECONDS else maxVideoDuration

    /**
     * Works the same way as the maximum: a stored -5 reads back as 1000 through
     * getMinVideoDuration(). Nothing here compares it with the maximum.
     */
    fun setMinVideoDuration(@IntRange(from = 1) duration: Long) {
        minVideoDuration = duration
    }

    // Falls back to the default when a non-positive duration was set
    fun getMinVideoDuration(): Long =
        if (minVideoDuration < 1L) DEFAULT_MIN_MILLISECONDS else minVideoDuration

    fun setCreatedShortform(isCreatedShortform: Boolean) {
        this.isCreatedShortform = isCreatedShortform
    }

    fun setOutputVideoQuality(videoQuality: IxmeRioVideoEditorVideoQuality) {
        outputVideoQuality = videoQuality
    }

    fun setOutputResolution(resolution: IxmeRioVideoEditorResolution) {
        outputResolution = resolution
    }

    fun setAspectRatio(aspectRatio: IxmeRioShortformEditorAspectRatio) {
        this.aspectRatio = aspectRatio
    }

    fun setVisibleActionButton(visibleActionButton: IxmeRioShortformEditorVisibleActionButton) {
        this.visibleActionButton = visibleActionButton
    }
}

/**
 * Default maximum of 60000 ms, which is 60 seconds. It is used both as the constructor default and
 * as the getter fallback.
 */
private const val DEFAULT_MAX_MILLISECONDS = 60000L
/**
 * Default minimum of 1000 ms, which is one second.
 */
private const val DEFAULT_MIN_MILLISECONDS = 1000L
