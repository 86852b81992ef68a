package cloud.ixmerio.sdk.editor.views

/**
 * Hears the filter chosen in the filter picker, by its CGE config string ("" for none).
 */
fun interface OnFilterSelectListener {
    fun onSelect(command: String)
}
