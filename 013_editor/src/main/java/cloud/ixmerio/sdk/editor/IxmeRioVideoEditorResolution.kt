package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * Output size of an encode: value is the pixel count of the side the encoder pins (the width of a
 * portrait crop, else the height), as it goes into ffmpeg's scale filter.
 */
@Keep
enum class IxmeRioVideoEditorResolution(val value: String) {
    RESOLUTION_1080("1080"),
    RESOLUTION_720("720"),
    RESOLUTION_480("480"),
    RESOLUTION_360("360"),
}
