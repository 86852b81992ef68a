/*
 * Gives the pager adapter two views it changes and the LiveData streams its preview holder
 * observes while attached. It also gives one AtomicReference slot, which holds the preview on
 * attach and is cleared on detach.
 */
package cloud.ixmerio.sdk

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import java.util.concurrent.atomic.AtomicReference

internal interface IxmeRioSwipePreviewPagerProperty {
    val parent: View
    val pager: View
    val lifecycleOwnerLiveData: LiveData<LifecycleOwner>
    val startLiveData: LiveData<Triple<String?, String?, String?>>
    val releaseLiveData: LiveData<Boolean>
    val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener>
    val onClickListenerLiveData: LiveData<View.OnClickListener>
    val useCloseButtonLiveData: LiveData<Boolean>
    val preview: AtomicReference<IxmeRioPreview?>
}
