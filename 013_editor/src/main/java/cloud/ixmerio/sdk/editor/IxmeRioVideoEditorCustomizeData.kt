package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * Look of the video editor, one part per screen: the main screen and the crop, filter, playback
 * speed and volume panels.
 */
@Keep
data class IxmeRioVideoEditorCustomizeData(
    @JvmField var mainData: IxmeRioVideoEditorCustomizeMainData = IxmeRioVideoEditorCustomizeMainData(),
    @JvmField var cropData: IxmeRioVideoEditorCustomizeCropData = IxmeRioVideoEditorCustomizeCropData(),
    @JvmField var filterData: IxmeRioVideoEditorCustomizeFilterData = IxmeRioVideoEditorCustomizeFilterData(),
    @JvmField var playbackSpeedData: IxmeRioVideoEditorCustomizePlaybackSpeedData = IxmeRioVideoEditorCustomizePlaybackSpeedData(),
    @JvmField var volumeData: IxmeRioVideoEditorCustomizeVolumeData = IxmeRioVideoEditorCustomizeVolumeData(),
)
