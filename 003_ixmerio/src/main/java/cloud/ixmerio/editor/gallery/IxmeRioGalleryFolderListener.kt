/*
 * Callback interface that reports which gallery folder the user selected.
 */
package cloud.ixmerio.editor.gallery

interface IxmeRioGalleryFolderListener {
    fun onSelected(item:IxmeRioGalleryFolder)
}
