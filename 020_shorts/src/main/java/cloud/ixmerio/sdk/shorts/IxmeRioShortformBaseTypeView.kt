/*
 * Abstract base for the shortform video list views: a ConstraintLayout that owns an
 * IxmeRioShortformAdapter and a lazily built IxmeRioShortformViewModel. Public setters write into
 * LiveData fields, and the adapter reads those fields through the listener object it is given. In
 * the other direction, adapter callbacks are pushed into one-shot IxmeRioSingleLiveData events, or
 * sent on to the handler and the view model. The first touch of viewModel needs a LifecycleOwner
 * context. Calls such as enableShuffle, disableShuffle and remove build it on demand.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray

import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver
import cloud.ixmerio.sdk.common.utils.IxmeRioSingleLiveData
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
abstract class IxmeRioShortformBaseTypeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    type: IxmeRioShortform.ViewType
) : ConstraintLayout(context, attrs, defStyleAttr), IxmeRioShortformSubmitListener,
    IxmeRioShortformPlayEnableListener, IxmeRioShortformScrollableListener, IxmeRioShortformScrollEnabledListener {

    /**
     * Built on first access, not at construction. The context must be a LifecycleOwner; otherwise
     * this logs and throws IxmeRioCommonError with REQUIRED_COMPONENT_ACTIVITY.
     */
    internal val viewModel by lazy {
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        if (lifecycle != null) {
            IxmeRioShortformViewModel(lifecycle, IxmeRioShortformServiceImpl())
        } else {
            val data = IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY
            Log.e("IxmeRioShortform", data.toString())
            throw IxmeRioCommonError(data)
        }
    }

    /**
     * The anonymous listener is the adapter's only link back to this view. Every property is a
     * getter, so each read returns the current value: replacing handler later still takes effect
     * for later clicks and errors. owner casts context without a check, so a context that is not a
     * LifecycleOwner throws ClassCastException here.
     */
    protected val adapter = IxmeRioShortformAdapter(object : IxmeRioShortformAdapterListener  {
        override val owner: LifecycleOwner
            get() = context as LifecycleOwner
        override val requestManager: RequestManager
            get() = Glide.with(this@IxmeRioShortformBaseTypeView)
        // Resolves to the constructor's type argument, captured by this object, rather than to a
        // field of the view.
        override val type: IxmeRioShortform.ViewType
            get() = type
        override val handler: IxmeRioShortformHandler
            get() = this@IxmeRioShortformBaseTypeView.handler
        override val onClickListener: (IxmeRioShortformData?, Int, String) -> Unit
            get() = { it, position, ixmerioSessionId ->
                if(it != null) {
                    // A click with a null item does nothing. For a real item the host handler gets
                    // COLLECTION_CLICK_ITEM first, with the item and its position as the payload,
                    // and then the same click is traced.
                    this@IxmeRioShortformBaseTypeView.handler.onEvent(
                        context = context,
                        messenger = null,
                        command = "COLLECTION_CLICK_ITEM",
                        payload = IxmeRioShortformMessageShortsInNative(shorts = it, position = position).toMap()
                    )
                    // srn is the view model's initializeSuccess srn, or null if initialization has
                    // not produced a value yet. values holds the clicked item's srn, or is empty
                    // when that srn is null.
                    viewModel.sendEventTrace(
                        srn = viewModel.initializeSuccess.value?.srn,
                        eventName = "COLLECTION_CLICK_ITEM",
                        eventType = "UI",
                        eventCategory = "COLLECTION",
                        ixmerioSessionId = ixmerioSessionId,
                        values = listOfNotNull(it.srn)
                    )
                }
            }
        // Only IxmeRioCommonError reaches the handler. Any other Throwable is only logged.
        override val videoErrorListener: (Throwable) -> Unit
            get() = {
                (it as? IxmeRioCommonError)?.let {
                    handler.onError(context, it)
                } ?: errorIxmeRioLog(it.toString())
            }
        // Each of these listeners does no work of its own. It turns an adapter callback into a
        // one-shot LiveData event for whatever observes this view.
        override val enableSwipeDownListener: (Boolean) -> Unit
            get() = { enableSwipeDownLiveData.value = it }
        override val showCommentInputListener: (Boolean) -> Unit
            get() = { showCommentInputLiveData.value = it }
        override val focusCommentInputListener: (Boolean) -> Unit
            get() = { focusCommentInputLiveData.value = it }
        override val writeCommentListener: (Boolean) -> Unit
            get() = { writeCommentLiveData.value = it }
        override val productDataListener: (IxmeRioShortformIdentifier, IxmeRioShortformProductData) -> Unit
            get() = {identifier, productData -> productDataLiveData.value = identifier to productData }
        override val bannerDataListener: (IxmeRioShortformIdentifier, String) -> Unit
            get() = { identifier, str -> bannerDataLiveData.value = identifier to str }
        override val onEventDataListener: (IxmeRioShortformOnEventData) -> Unit
            get() = { onEventLiveData.value = it }
        override val shareDataListener: (Context, IxmeRioShortformShareData) -> Unit
            get() = { context, share -> shareDataLiveData.value = context to share }
        override val shareUrlListener: (Context, String) -> Unit
            get() = { context, str -> shareUrlLiveData.value = context to str }
        override val onShortsAttachedListener: (IxmeRioShortformData) -> Unit
            get() = { onShortsAttachedLiveData.value = it }
        override val onShortsDetachedListener: (IxmeRioShortformData) -> Unit
            get() = { onShortsDetachedLiveData.value = it }
        // Does nothing until setVideoInitializedListener has stored a listener.
        override val videoInitializedListener: (IxmeRioShortformData) -> Unit
            get() = { this@IxmeRioShortformBaseTypeView.videoInitializedListener?.invoke(it) }
        // A removal reported by the adapter goes through the same remove path as a call from the
        // host, so the list is filtered and playback is re-enabled.
        override val shortsRemovedListener: (String?) -> Unit
            get() = {
                this@IxmeRioShortformBaseTypeView.remove(it)
            }
        // Reading this builds the view model if it does not exist yet, with the same
        // LifecycleOwner requirement.
        override val shortsCurrentIdLiveData: LiveData<String>
            get() = this@IxmeRioShortformBaseTypeView.viewModel.currentIdLiveData
        override val shortsCurrentListLiveData: LiveData<List<IxmeRioShortformData>>
            get() = this@IxmeRioShortformBaseTypeView.shortsCurrentListLiveData
        override val radiusLiveData: LiveData<Float>
            get() = this@IxmeRioShortformBaseTypeView.radiusLiveData
        override val playablePositionLiveData: LiveData<List<Int>>
            get() = this@IxmeRioShortformBaseTypeView.playablePositionLiveData
        override val visiblePositionLiveData: LiveData<List<Int>>
            get() = this@IxmeRioShortformBaseTypeView.visiblePositionLiveData
        override val visibleViewCountLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.visibleViewCountLiveData
        override val visibleProductCountLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.visibleProductCountLiveData
        override val visibleTitleLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.visibleTitleLiveData
        override val visibleDescriptionLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.visibleDescriptionLiveData
        override val visibleBrandLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.visibleBrandLiveData
        override val visibleBackButtonLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.visibleBackButtonLiveData
        override val backgroundColorLiveData: LiveData<Int>
            get() = this@IxmeRioShortformBaseTypeView.backgroundColorLiveData
        override val isShuffleLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.isShuffleLiveData
        override val commentLiveData: LiveData<String>
            get() = this@IxmeRioShortformBaseTypeView.commentLiveData
        override val shownCommentInputLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.shownCommentInputLiveData
        override val keyboardHeightLiveData: LiveData<Int>
            get() = this@IxmeRioShortformBaseTypeView.keyboardHeightLiveData
        override val commentInputHeightLiveData: LiveData<Int>
            get() = this@IxmeRioShortformBaseTypeView.commentInputHeightLiveData
        override val playOnlyWifiLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.playOnlyWifiLiveData
        override val volumeMuteLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.volumeMuteLiveData
        override val onBackPressedLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.onBackPressedLiveData
        override val configurationChangedLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.configurationChangedLiveData
        override val attachedToWindowLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.attachedToWindowLiveData
        override val detachedToWindowLiveData: LiveData<Boolean>
            get() = this@IxmeRioShortformBaseTypeView.detachedToWindowLiveData
        override val referrerLiveData: LiveData<String>
            get() = this@IxmeRioShortformBaseTypeView.referrerLiveData
    })

    /**
     * Stays null until setMaxCount is called. Nothing in this class reads it, so any limit it sets
     * is applied by subclasses.
     */
    protected var maxCount: Int? = null

    /**
     * MutableLiveData fields hold state that a new observer should receive. IxmeRioSingleLiveData
     * fields carry one-shot events.
     */
    protected val shortsCurrentListLiveData = MutableLiveData<List<IxmeRioShortformData>>(listOf())
    /**
     * Null means no radius has been set yet.
     */
    internal val radiusLiveData = MutableLiveData<Float>(null)
    protected val playablePositionLiveData = MutableLiveData<List<Int>>(listOf())
    protected val visiblePositionLiveData = MutableLiveData<List<Int>>(listOf())
    internal val visibleViewCountLiveData = MutableLiveData(true)
    internal val visibleProductCountLiveData = MutableLiveData(true)
    internal val visibleTitleLiveData = MutableLiveData(true)
    protected val visibleDescriptionLiveData = MutableLiveData(true)
    internal val visibleBrandLiveData = MutableLiveData(true)
    protected val visibleBackButtonLiveData = MutableLiveData(false)
    /**
     * The default card colour is parsed once, when the view is constructed.
     */
    internal val backgroundColorLiveData = MutableLiveData(Color.parseColor("#CBCBCB"))
    protected val isShuffleLiveData = MutableLiveData(false)
    protected val commentLiveData = MutableLiveData("")
    internal val shownCommentInputLiveData = IxmeRioSingleLiveData<Boolean>()
    protected val keyboardHeightLiveData = MutableLiveData(0)
    protected val commentInputHeightLiveData = MutableLiveData(0)
    internal val playOnlyWifiLiveData = MutableLiveData(false)
    protected val volumeMuteLiveData = IxmeRioSingleLiveData<Boolean>()
    protected val onBackPressedLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val configurationChangedLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val attachedToWindowLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val detachedToWindowLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val referrerLiveData = IxmeRioSingleLiveData<String>()
    internal val enableSwipeDownLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val showCommentInputLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val focusCommentInputLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val writeCommentLiveData = IxmeRioSingleLiveData<Boolean>()
    internal val productDataLiveData = IxmeRioSingleLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>>()
    internal val bannerDataLiveData = IxmeRioSingleLiveData<Pair<IxmeRioShortformIdentifier, String>>()
    internal val onEventLiveData = IxmeRioSingleLiveData<IxmeRioShortformOnEventData>()
    internal val shareDataLiveData = IxmeRioSingleLiveData<Pair<Context, IxmeRioShortformShareData>>()
    internal val shareUrlLiveData = IxmeRioSingleLiveData<Pair<Context, String>>()
    internal val onShortsAttachedLiveData = IxmeRioSingleLiveData<IxmeRioShortformData>()
    internal val onShortsDetachedLiveData = IxmeRioSingleLiveData<IxmeRioShortformData>()
    // the old full-type view's player commands from the page (003 IxmeRioShortformBaseTypeView)
    val shortsInitializedLiveData = MutableLiveData<IxmeRioShortformData?>(null)
    /**
     * These start as null, so a new observer sees no command until one has been posted.
     */
    val shortsPauseLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoPause?>(null)
    val shortsMuteLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoMute?>(null)
    val shortsSeekToLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoSeekTime?>(null)

    /**
     * Public and replaceable. The adapter listener reads this field on every event, so a new
     * handler applies from the next event on.
     */
    var handler = IxmeRioShortformHandler()
    /**
     * Only setHashTags changes this, and it keeps it in step with the adapter.
     */
    var hashTags: List<String>? = null
        private set
    var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
        private set
    /**
     * The field is stored first and then pushed to the adapter. Reading the property back
     * therefore always matches what the adapter was last given.
     */
    var shortsCollectionId : String? = null
        set(value) {
            field = value
            adapter.setShortsCollectionId(value)
        }
    /**
     * Gives Java callers getBrand in place of getBrands.
     */
    @get:JvmName("getBrand")
    var brands : List<String>? = null
        set(value) {
            field = value
            adapter.setBrand(value)
        }
    var skus : List<String>?= null
        set(value) {
            field = value
            adapter.setSkus(value)
        }
    private var videoInitializedListener : ((IxmeRioShortformData?) -> Unit)? = null

    /**
     * Read from the adapter at call time, so it tracks the list as it changes.
     */
    val count
        get() = adapter.itemCount
    val viewType
        get() = adapter.customViewType
    val viewTypeToString
        get() = adapter.customViewType?.name?.split("_")?.lastOrNull()

    fun setMaxCount(@IntRange(from = 1) size: Int) {
        maxCount = size
    }

    /**
     * Null is accepted and posted as the event value.
     */
    fun setReferrer(referrer: String?) {
        referrerLiveData.value = referrer
    }

    /**
     * These are plain methods, not the View attach and detach callbacks, so the host has to call
     * them. Each call posts true again, even if it repeats.
     */
    fun onViewAttachedToWindow() {
        attachedToWindowLiveData.value = true
    }

    fun onViewDetachedFromWindow() {
        detachedToWindowLiveData.value = true
    }

    fun shownCommentInputLiveData(isShown: Boolean) {
        shownCommentInputLiveData.value = isShown
    }

    fun setPlayOnlyWifi(isEnabled: Boolean) {
        playOnlyWifiLiveData.value = isEnabled
    }

    fun setRadius(@FloatRange(from = 0.0) radius: Float) {
        radiusLiveData.value = radius
    }

    @JvmOverloads
    fun setHashTags(hashTags: List<String>?, tagSearchOperator : IxmeRioShortformTagSearchOperator? = IxmeRioShortformTagSearchOperator.OR) {
        this.hashTags = hashTags
        adapter.setHashTags(hashTags)
        this.tagSearchOperator = tagSearchOperator
        adapter.setTagSearchOperator(tagSearchOperator)
    }

    fun setVisibleViewCount(visible: Boolean) {
        visibleViewCountLiveData.value = visible
    }

    fun setVisibleProductCount(visible: Boolean) {
        visibleProductCountLiveData.value = visible
    }

    fun setVisibleTitle(visible: Boolean) {
        visibleTitleLiveData.value = visible
    }

    fun setVisibleBrand(visible: Boolean) {
        visibleBrandLiveData.value = visible
    }

    fun setCardBackgroundColor(@ColorInt colorInt: Int) {
        backgroundColorLiveData.value = colorInt
    }

    /**
     * The LiveData flag is what the adapter sees, and viewModel.shuffle is what the view model
     * uses. Both are set, so the two stay in agreement. The first call builds the view model.
     */
    fun enableShuffle() {
        isShuffleLiveData.value = true
        viewModel.shuffle = true
    }

    fun disableShuffle() {
        isShuffleLiveData.value = false
        viewModel.shuffle = false
    }

    fun remove(shortsId: String?) {
        // Drops every item whose srn or shortsId equals the argument and submits the rest. For
        // example, with items A (srn a, shortsId 1) and B (srn b, shortsId 2), remove("2") leaves
        // only A. With null, only items whose srn or shortsId is itself null are dropped.
        viewModel.submitList(viewModel.currentList.mapNotNull { if (shortsId == it.srn || shortsId == it.shortsId) null else it })
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            delay(300)
            enablePlayVideos()
        }
    }

    /**
     * Only the visible and playable position lists are emptied. The shorts list itself is left as
     * it is.
     */
    fun clear() {
        visiblePositionLiveData.value = listOf()
        playablePositionLiveData.value = listOf()
    }

    /**
     * Keeps one listener at a time, and a new call replaces the old one.
     */
    internal fun setVideoInitializedListener(videoInitializedListener : (IxmeRioShortformData?) -> Unit) {
        this.videoInitializedListener = videoInitializedListener
    }

    /**
     * createdAt defaults to the time of each call, not to a fixed value. env and osType default to
     * SDK and a, and everything is handed unchanged to the view model.
     */
    internal fun sendEventTrace(srn: String?, eventName: String?, eventType: String?, eventCategory: String?, createdAt: Long = System.currentTimeMillis(), env: String? = "SDK", osType: String? = "a", ixmerioSessionId: String? = null, referrer: String? = null, values: List<String>? = null) {
        viewModel.sendEventTrace(
            srn,
            eventName,
            eventType,
            eventCategory,
            createdAt,
            env,
            osType,
            ixmerioSessionId,
            referrer,
            values
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Posted after the superclass has handled the change, so observers react to the new
        // configuration.
        configurationChangedLiveData.value = true
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        // The view hierarchy's state is saved first, and then IxmeRioDataSaver adds its own to the
        // same container. Restore below follows the same order.
        super.dispatchSaveInstanceState(container)
        IxmeRioDataSaver.dispatchSaveInstanceState(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        IxmeRioDataSaver.dispatchRestoreInstanceState(container)
    }

    override fun scrollToTop() {
        // super<...> is needed because more than one implemented interface can supply scrollToTop.
        // This picks the IxmeRioShortformScrollableListener default.
        super<IxmeRioShortformScrollableListener>.scrollToTop()
    }

}
