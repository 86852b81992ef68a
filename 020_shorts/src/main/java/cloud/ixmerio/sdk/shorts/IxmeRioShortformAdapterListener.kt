/*
 * Consists only of read-only properties: the function-typed ones carry calls from the holders up
 * to the list or detail view, and the LiveData ones carry the view's state down to the holders.
 * The streams are typed as LiveData, not a mutable kind, so holders can observe them but cannot
 * set them through this interface. Because each is a property, an implementation has to return the
 * same instance on every read; otherwise a holder observing an earlier instance would miss later
 * values.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import com.bumptech.glide.RequestManager

/**
 * What a shortform list or detail view gives its IxmeRioShortformAdapter: the view type, Glide,
 * the lifecycle owner and handler, relays the holders call back into, and the view's LiveData
 * streams the holders observe. (The 003 Java interface of this name has the older getter form.)
 */
internal interface IxmeRioShortformAdapterListener {
    val owner: LifecycleOwner
    val requestManager: RequestManager
    val type: IxmeRioShortform.ViewType
    val handler: IxmeRioShortformHandler
    /**
     * Three values per click, handed on unchanged to whatever the view does with a click.
     */
    val onClickListener: (IxmeRioShortformData?, Int, String) -> Unit
    val videoErrorListener: (Throwable) -> Unit
    val enableSwipeDownListener: (Boolean) -> Unit
    val showCommentInputListener: (Boolean) -> Unit
    val focusCommentInputListener: (Boolean) -> Unit
    val writeCommentListener: (Boolean) -> Unit
    val productDataListener: (IxmeRioShortformIdentifier, IxmeRioShortformProductData) -> Unit
    val bannerDataListener: (IxmeRioShortformIdentifier, String) -> Unit
    val onEventDataListener: (IxmeRioShortformOnEventData) -> Unit
    val shareDataListener: (Context, IxmeRioShortformShareData) -> Unit
    val shareUrlListener: (Context, String) -> Unit
    val onShortsAttachedListener: (IxmeRioShortformData) -> Unit
    val onShortsDetachedListener: (IxmeRioShortformData) -> Unit
    val videoInitializedListener: (IxmeRioShortformData) -> Unit
    val shortsRemovedListener: (String?) -> Unit
    /**
     * The holders compare their own item against this value and against the list below to find
     * their place in the feed.
     */
    val shortsCurrentIdLiveData: LiveData<String>
    val shortsCurrentListLiveData: LiveData<List<IxmeRioShortformData>>
    val radiusLiveData: LiveData<Float>
    val playablePositionLiveData: LiveData<List<Int>>
    val visiblePositionLiveData: LiveData<List<Int>>
    val visibleViewCountLiveData: LiveData<Boolean>
    val visibleProductCountLiveData: LiveData<Boolean>
    val visibleTitleLiveData: LiveData<Boolean>
    val visibleDescriptionLiveData: LiveData<Boolean>
    val visibleBrandLiveData: LiveData<Boolean>
    val visibleBackButtonLiveData: LiveData<Boolean>
    val backgroundColorLiveData: LiveData<Int>
    val isShuffleLiveData: LiveData<Boolean>
    val commentLiveData: LiveData<String>
    val shownCommentInputLiveData: LiveData<Boolean>
    val keyboardHeightLiveData: LiveData<Int>
    val commentInputHeightLiveData: LiveData<Int>
    val playOnlyWifiLiveData: LiveData<Boolean>
    val volumeMuteLiveData: LiveData<Boolean>
    val onBackPressedLiveData: LiveData<Boolean>
    val configurationChangedLiveData: LiveData<Boolean>
    val attachedToWindowLiveData: LiveData<Boolean>
    /**
     * Paired with attachedToWindowLiveData: the holders get the view's window attach and detach as
     * two separate Boolean streams.
     */
    val detachedToWindowLiveData: LiveData<Boolean>
    val referrerLiveData: LiveData<String>
}
