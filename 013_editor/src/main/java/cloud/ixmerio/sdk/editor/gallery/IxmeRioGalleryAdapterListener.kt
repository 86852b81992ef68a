package cloud.ixmerio.sdk.editor.gallery

import android.os.CancellationSignal
import androidx.lifecycle.LiveData

/**
 * The adapter reads selection state and limits through this listener.
 */
interface IxmeRioGalleryAdapterListener {
    fun onCamera()
    fun onSelected(item: IxmeRioGalleryData)

    /**
     * 선택된 아이템
     */
    fun getSelectedLiveData(): LiveData<List<IxmeRioGalleryData>>

    /**
     * 멀티 선택 여부
     */
    fun isMultiSelected(): Boolean

    /**
     * 선택 될 수 있는 비디오 최소 길이
     */
    fun getMinDuration(): Long

    fun getCancellationSignal(): CancellationSignal
}
