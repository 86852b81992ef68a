package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * Clicks on the cover picker screen, sent by name to the handler's onEvent.
 */
@Keep
enum class IxmeRioCoverPickerEvent {
    COVER_PICKER_CLICK_CAMERA_ROLL,
    COVER_PICKER_CLICK_CLOSE,
    COVER_PICKER_CLICK_CONFIRM,
}
