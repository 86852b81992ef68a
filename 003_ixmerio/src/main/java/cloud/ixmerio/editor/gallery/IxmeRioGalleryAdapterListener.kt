/*
 * Exposes an observable list of selected items, plus callbacks for camera and item selection.
 */
package cloud.ixmerio.editor.gallery

import androidx.lifecycle.LiveData

interface IxmeRioGalleryAdapterListener {
    val selectedLiveData: LiveData<List<IxmeRioGalleryData>>

    fun onCamera()
    fun onSelected(item: IxmeRioGalleryData)
}
