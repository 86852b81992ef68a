/*
 * Groups what a swipe preview pager exposes: its parent and pager views, LiveData streams for
 * lifecycle, start, release, listeners and display settings, and an atomic slot holding an
 * IxmeRioPreview.
 */
package cloud.ixmerio.sdk

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import java.util.concurrent.atomic.AtomicReference

interface IxmeRioSwipePreviewPagerProperty {
    val parent: View
    val pager: View

    val lifecycleOwnerLiveData: LiveData<LifecycleOwner>
    val startLiveData: LiveData<Triple<String?, String?, String?>>
    val releaseLiveData: LiveData<Boolean>
    val onCampaignListenerLiveData: LiveData<IxmeRioPreview.OnCampaignListener>
    val onBrandListenerLiveData: LiveData<IxmeRioPreview.OnBrandListener>
    val onInitializeListenerLiveData: LiveData<IxmeRioPreview.OnInitializeListener>
    val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener>
    val onRenderedFirstFrameListenerLiveData: LiveData<IxmeRioPreview.OnRenderedFirstFrameListener>
    val onClickListenerLiveData: LiveData<View.OnClickListener>
    val radiusLiveData: LiveData<Float>
    /**
     * Being a function rather than a property, this may hand back a different LiveData on each
     * call.
     */
    fun isMutedLiveData(): LiveData<Boolean>
    val useCloseButtonLiveData: LiveData<Boolean>
    /**
     * AtomicReference lets threads swap or read the held preview without locking.
     */
    val preview: AtomicReference<IxmeRioPreview>
}
