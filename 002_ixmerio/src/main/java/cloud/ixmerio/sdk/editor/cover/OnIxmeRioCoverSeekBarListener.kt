package cloud.ixmerio.sdk.editor.cover

/**
 * Hears the cover seek bar's thumb position as a ratio of its width (0 at the left edge, 1 at the
 * right; not clamped).
 */
fun interface OnIxmeRioCoverSeekBarListener {
    fun onProgress(ratio: Float)
}
