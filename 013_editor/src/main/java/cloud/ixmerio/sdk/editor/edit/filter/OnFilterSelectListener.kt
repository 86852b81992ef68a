package cloud.ixmerio.sdk.editor.edit.filter

/**
 * Hears the filter chosen in the filter bottom sheet, by its CGE config string ("" for none).
 */
fun interface OnFilterSelectListener {
    fun onSelect(command: String)
}
