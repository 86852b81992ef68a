package cloud.ixmerio.sdk.editor

/**
 * Where the cover picker's current cover comes from: a frame of the video or a camera-roll image.
 */
internal enum class IxmeRioCoverPickerStateEvent {
    VIDEO, CAMERA_ROLL
}
