package cloud.ixmerio.sdk.editor.edit.filter;

import androidx.lifecycle.LiveData;

/**
 * What the filter bottom sheet's adapter reads from the sheet: where a chosen filter goes and the
 * filter now selected.
 */
public interface IxmeRioFilterSelectAdapterListener {
    OnFilterSelectListener getOnFilterSelectListener();

    LiveData<String> getSelectedFilterLiveData();
}
