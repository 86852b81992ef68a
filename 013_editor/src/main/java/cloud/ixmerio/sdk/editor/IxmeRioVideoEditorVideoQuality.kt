package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * Output quality of an encode; the view model turns it into ffmpeg's -q:v value.
 */
@Keep
enum class IxmeRioVideoEditorVideoQuality {
    NORMAL, HIGH, MAX
}
