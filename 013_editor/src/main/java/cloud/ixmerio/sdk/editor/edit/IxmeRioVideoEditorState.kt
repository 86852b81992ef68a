package cloud.ixmerio.sdk.editor.edit

/**
 * The tool the video editor screen is showing: the trim bar, or one of the crop, filter,
 * playback speed and volume panels.
 */
internal enum class IxmeRioVideoEditorState {
    TRIM, CROP, FILTER, SPEED, VOLUME
}
