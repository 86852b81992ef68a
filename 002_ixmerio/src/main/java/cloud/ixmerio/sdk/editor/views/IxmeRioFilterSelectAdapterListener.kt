package cloud.ixmerio.sdk.editor.views

import androidx.lifecycle.LiveData

/**
 * What the filter picker's adapter reads from its view: where a chosen filter goes, the filter now
 * selected and the picker's visibility.
 */
interface IxmeRioFilterSelectAdapterListener {
    val onFilterSelectListener: OnFilterSelectListener
    val selectedFilterLiveData: LiveData<String>?
    val visibilityLiveData: LiveData<Int>
}
