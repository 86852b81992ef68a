/*
 * Hosts a shortform list as a ConstraintLayout base that builds its own adapter and passes view
 * state to it as LiveData. The adapter's listener forwards each property to a field of this view,
 * so the adapter reads the same LiveData objects that the setters here write. Some setters store a
 * lasting value (radius, referrer, Wi-Fi flag); others fire a one-shot pulse of a value followed
 * by null. The ViewModel and the Glide request manager are both tied to the hosting context and
 * view.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.res.Configuration
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

@Keep
abstract class IxmeRioShortformBaseTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    type: IxmeRioShortform.ViewType
) : ConstraintLayout(context, attrs, defStyleAttr), IxmeRioShortformSubmitListener, IxmeRioShortformPlayEnableListener, IxmeRioShortformScrollableListener {

    /**
     * Created on first access. The context must implement ViewModelStoreOwner or the cast throws,
     * and the model is shared by everything that uses the same owner.
     */
    val viewModel: IxmeRioShortformViewModel by lazy {
        ViewModelProvider(context as ViewModelStoreOwner)[IxmeRioShortformViewModel::class.java]
    }
    /**
     * The listener captures the view type once, but its getters read this view's fields at call
     * time, so each access returns the current object.
     */
    val adapter = IxmeRioShortformAdapter(type.let { viewType ->
        object : IxmeRioShortformAdapterListener {
            // Casts the context on every read, so a context that is not a LifecycleOwner throws
            // ClassCastException.
            override val owner: LifecycleOwner
                get() = context as LifecycleOwner
            // Glide.with on a View binds requests to the lifecycle of the hosting fragment or
            // activity.
            override val requestManager: RequestManager
                get() = Glide.with(this@IxmeRioShortformBaseTypeView)
            override val type: IxmeRioShortform.ViewType
                get() = viewType
            // Calls createVideoErrorListener on every read instead of caching the result.
            override val videoErrorListener: (Throwable) -> Unit
                get() = createVideoErrorListener(this@IxmeRioShortformBaseTypeView)
            override val shortsInitializedLiveData: LiveData<IxmeRioShortformData?>
                get() = this@IxmeRioShortformBaseTypeView.shortsInitializedLiveData
            override val shortsPauseLiveData: LiveData<IxmeRioShortformReceiveSetVideoPause?>
                get() = this@IxmeRioShortformBaseTypeView.shortsPauseLiveData
            override val shortsMuteLiveData: LiveData<IxmeRioShortformReceiveSetVideoMute?>
                get() = this@IxmeRioShortformBaseTypeView.shortsMuteLiveData
            override val shortsSeekToLiveData: LiveData<IxmeRioShortformReceiveSetVideoSeekTime?>
                get() = this@IxmeRioShortformBaseTypeView.shortsSeekToLiveData
            override val radiusLiveData: LiveData<Float?>
                get() = this@IxmeRioShortformBaseTypeView.radiusLiveData
            override val playablePositionLiveData: LiveData<List<Int>>
                get() = this@IxmeRioShortformBaseTypeView.playablePositionLiveData
            override val visiblePositionLiveData: LiveData<List<Int>>
                get() = this@IxmeRioShortformBaseTypeView.visiblePositionLiveData
            override val commentLiveData: LiveData<String>
                get() = this@IxmeRioShortformBaseTypeView.commentLiveData
            override val shownCommentInputLiveData: LiveData<Boolean?>
                get() = this@IxmeRioShortformBaseTypeView.shownCommentInputLiveData
            override val keyboardHeightLiveData: LiveData<Int>
                get() = this@IxmeRioShortformBaseTypeView.keyboardHeightLiveData
            override val commentInputHeightLiveData: LiveData<Int>
                get() = this@IxmeRioShortformBaseTypeView.commentInputHeightLiveData
            override val playOnlyWifiLiveData: LiveData<Boolean>
                get() = this@IxmeRioShortformBaseTypeView.playOnlyWifiLiveData
            override val onBackPressedLiveData: LiveData<Boolean?>
                get() = this@IxmeRioShortformBaseTypeView.onBackPressedLiveData
            override val configurationChangedLiveData: LiveData<Boolean?>
                get() = this@IxmeRioShortformBaseTypeView.configurationChangedLiveData
            override val attachedToWindowLiveData: LiveData<Boolean?>
                get() = this@IxmeRioShortformBaseTypeView.attachedToWindowLiveData
            override val detachedToWindowLiveData: LiveData<Boolean?>
                get() = this@IxmeRioShortformBaseTypeView.detachedToWindowLiveData
            override val referrerLiveData: LiveData<String?>
                get() = this@IxmeRioShortformBaseTypeView.referrerLiveData
        }
    })

    /**
     * Nullable event fields start as null, so observers receive null before any command is set.
     */
    val shortsInitializedLiveData = MutableLiveData<IxmeRioShortformData?>(null)
    val shortsPauseLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoPause?>(null)
    val shortsMuteLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoMute?>(null)
    val shortsSeekToLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoSeekTime?>(null)
    /**
     * Private fields change only through the setters below, and the adapter sees them read-only
     * through its listener.
     */
    private val radiusLiveData = MutableLiveData<Float?>(null)
    /**
     * Both position lists start as [0], so the first item is marked before any scroll update
     * arrives.
     */
    val playablePositionLiveData = MutableLiveData(listOf(0))
    val visiblePositionLiveData = MutableLiveData(listOf(0))
    val commentLiveData = MutableLiveData("")
    private val shownCommentInputLiveData = MutableLiveData<Boolean?>(null)
    val keyboardHeightLiveData = MutableLiveData(0)
    val commentInputHeightLiveData = MutableLiveData(0)
    private val playOnlyWifiLiveData = MutableLiveData(false)
    val onBackPressedLiveData = MutableLiveData<Boolean?>(null)
    private val configurationChangedLiveData = MutableLiveData<Boolean?>(null)
    private val attachedToWindowLiveData = MutableLiveData<Boolean?>(null)
    private val detachedToWindowLiveData = MutableLiveData<Boolean?>(null)
    private val referrerLiveData = MutableLiveData<String?>(null)


    var handler: IxmeRioShortformBaseTypeHandler = IxmeRioShortformBaseTypeHandler()

    var maxSize: Int? = null
    fun setMaxSize(@IntRange(from = 1)size: Int) {
        maxSize = size
    }

    /**
     * Reads the adapter's item count at call time, so it follows changes to the adapter's list.
     */
    val size: Int get() = adapter.itemCount
    fun setReferrer(value: String?) {
        referrerLiveData.value = value
    }

    /**
     * Setting true and then null in the same call delivers true synchronously to active observers
     * and then resets. An observer that becomes active later sees only null and does not replay
     * the event. This must run on the main thread, as LiveData.setValue requires.
     */
    fun onViewAttachedToWindow() {
        attachedToWindowLiveData.value = true
        attachedToWindowLiveData.value = null
    }

    fun onViewDetachedFromWindow() {
        detachedToWindowLiveData.value = true
        detachedToWindowLiveData.value = null
    }

    /**
     * Uses the same pulse as the attach event: the value passed, true or false, reaches active
     * observers before the reset to null.
     */
    fun shownCommentInputLiveData(value: Boolean) {
        shownCommentInputLiveData.value = value
        shownCommentInputLiveData.value = null
    }

    /**
     * Unlike the pulse methods, this keeps its value, so observers that attach later still receive
     * the current flag.
     */
    fun setPlayOnlyWifi(value: Boolean) {
        playOnlyWifiLiveData.value = value
    }
    fun setRadius(value: Float) {
        radiusLiveData.value = value
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // super runs first, and then observers get the true-then-null pulse.
        configurationChangedLiveData.value = true
        configurationChangedLiveData.value = null
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchSaveInstanceState(container)
        // Runs after the framework has saved this view's hierarchy state into the same container.
        IxmeRioDataSaver.dispatchSaveInstanceState(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        // Mirrors the save order: framework state is restored first, and then IxmeRioDataSaver
        // reads from the same container.
        IxmeRioDataSaver.dispatchRestoreInstanceState(container)
    }
}
