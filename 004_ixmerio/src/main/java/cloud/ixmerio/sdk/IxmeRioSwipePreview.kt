/*
 * A ConstraintLayout around a three-page ViewPager2 whose middle page, index 1, is the resting
 * position. The pages come from IxmeRioSwipePreviewPager, which reads its whole configuration
 * through an object that forwards to this view's LiveData fields and its AtomicReference. The
 * public setters, start and release only write those values, and the pages react to them. A swipe
 * that moves more than half a page leaves the pager on the new page. A shorter swipe animates back
 * to index 1. start clears the release flag before it publishes the keys, and release sets the
 * flag before it publishes the nulls.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import cloud.ixmerio.sdk.common.extension.toDp
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

@Keep
class IxmeRioSwipePreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val view:View by lazy {
        inflate(context, R.layout.view_preview_swipe_ixmerio,this)
    }

    /**
     * Each getter reads this view's field when called, so the pager sees the same LiveData
     * instances that the setters below write.
     */
    private val adapter: IxmeRioSwipePreviewPager by lazy {
        IxmeRioSwipePreviewPager(object : IxmeRioSwipePreviewPagerProperty{
            override val parent: View
                get() = this@IxmeRioSwipePreview
            override val pager: View
                get() = this@IxmeRioSwipePreview.pager
            override val lifecycleOwnerLiveData: LiveData<LifecycleOwner>
                get() = this@IxmeRioSwipePreview.lifecycleOwnerLiveData
            override val startLiveData: LiveData<Triple<String?, String?,String?>>
                get() = this@IxmeRioSwipePreview.startLiveData
            override val releaseLiveData: LiveData<Boolean>
                get() = this@IxmeRioSwipePreview.releaseLiveData
            override val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener>
                get() = this@IxmeRioSwipePreview.onCloseListenerLiveData
            override val onClickListenerLiveData: LiveData<OnClickListener>
                get() = this@IxmeRioSwipePreview.onClickListenerLiveData
            override val useCloseButtonLiveData: LiveData<Boolean>
                get() = this@IxmeRioSwipePreview.useCloseButtonLiveData
            override val onCampaignListenerLiveData: LiveData<IxmeRioPreview.OnCampaignListener>
                get() = this@IxmeRioSwipePreview.onCampaignListenerLiveData
            override val onBrandListenerLiveData: LiveData<IxmeRioPreview.OnBrandListener>
                get() = this@IxmeRioSwipePreview.onBrandListenerLiveData
            override val onInitializeListenerLiveData: LiveData<IxmeRioPreview.OnInitializeListener>
                get() = this@IxmeRioSwipePreview.onInitializeListenerLiveData
            override val onRenderedFirstFrameListenerLiveData: LiveData<IxmeRioPreview.OnRenderedFirstFrameListener>
                get() = this@IxmeRioSwipePreview.onRenderedFirstFrameListenerLiveData
            override val radiusLiveData: LiveData<Float>
                get() = this@IxmeRioSwipePreview.radiusLiveData
            override fun isMutedLiveData(): LiveData<Boolean> = this@IxmeRioSwipePreview.isMutedLiveData
            // Hands over the reference itself, so whatever is stored in it is what the preview
            // property returns.
            override val preview: AtomicReference<IxmeRioPreview>
                get() = this@IxmeRioSwipePreview._preview
        })
    }

    internal val pager: ViewPager2 by lazy { view.findViewById(R.id.viewPreviewSwipePreviewPager) }
    internal val lifecycleOwnerLiveData = MutableLiveData<LifecycleOwner>()
    internal val startLiveData = MutableLiveData<Triple<String?, String?, String?>>()
    internal val releaseLiveData = MutableLiveData<Boolean>()
    internal val onCloseListenerLiveData = MutableLiveData<IxmeRioPreview.OnCloseListener>()
    internal val onClickListenerLiveData = MutableLiveData<OnClickListener>()
    internal val _preview = AtomicReference<IxmeRioPreview>()
    /**
     * Reads false until useCloseButton stores a value after its height check.
     */
    internal  val useCloseButtonLiveData = MutableLiveData<Boolean>(false)
    /**
     * Required by IxmeRioSwipePreviewPagerProperty; this view sets none of them, so they stay empty.
     */
    internal val onCampaignListenerLiveData = MutableLiveData<IxmeRioPreview.OnCampaignListener>()
    internal val onBrandListenerLiveData = MutableLiveData<IxmeRioPreview.OnBrandListener>()
    internal val onInitializeListenerLiveData = MutableLiveData<IxmeRioPreview.OnInitializeListener>()
    internal val onRenderedFirstFrameListenerLiveData = MutableLiveData<IxmeRioPreview.OnRenderedFirstFrameListener>()
    internal val radiusLiveData = MutableLiveData<Float>()
    internal val isMutedLiveData = MutableLiveData<Boolean>()

    /**
     * Returns null until something sets the shared reference.
     */
    val preview get() =  _preview.get()

    fun setOnCloseListener(listener: IxmeRioPreview.OnCloseListener){
        onCloseListenerLiveData.value = listener
    }

    fun setOnPreviewClickListener(listener: OnClickListener){
        onClickListenerLiveData.value = listener
    }

    fun setLifecycleObserver(owner: LifecycleOwner){
        lifecycleOwnerLiveData.value = owner
    }

    @JvmOverloads
    fun start(campaignKey: String?, accessKey: String?, action: String? = null){
        pager.setCurrentItem(1,false)
        visibility = View.VISIBLE
        releaseLiveData.value = false
        startLiveData.value = Triple(campaignKey,accessKey,action)
    }

    fun release(){
        // Posts true first, then a Triple of three nulls, and hides the view with GONE so it takes
        // no layout space.
        releaseLiveData.value = true
        startLiveData.value = Triple(null,null,null)
        visibility = View.GONE
    }

    /**
     * Does nothing when the context is not a LifecycleOwner. Each call adds its own one-shot
     * layout listener.
     */
    fun useCloseButton(canUse: Boolean){
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // A height under 10 px keeps the listener waiting for a later layout pass.
                    if(height<10) return
                    // A height of at least 10 px but below 60.toDp(context) removes the listener
                    // without storing canUse, so the request is dropped.
                    if(height.toFloat()< 60.toDp(context)) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        return
                    }
                    useCloseButtonLiveData.value = canUse
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Kotlin runs initializers in declaration order, and this block comes after every field, so
     * the LiveData and the AtomicReference already exist when the adapter is built below.
     */
    init {
        // Snaps back to the middle page unless the swipe went past the threshold
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            // Half a page: a drag must pass this fraction for the new page to stay.
            val threshold = 0.5f
            var canRestore = true

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                when(position){
                    // Position 0 means the pager sits between pages 0 and 1, with the offset
                    // falling from 1 as the drag moves toward page 0. At 0.7 the pager restores;
                    // at 0.3 page 0 stays. For position 1 the rule is mirrored, restoring while
                    // the offset is under 0.5.
                    0 -> canRestore = positionOffset > 1 - threshold
                    1 -> canRestore = positionOffset < threshold
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Uses the value from the last scroll callback, so a short drag that still selects
                // a side page is animated back to index 1.
                if(canRestore){
                    pager.setCurrentItem(1,true)
                }
            }
        })
        pager.setPageTransformer { page, position ->
            val MIN_SCALE = 0.80f
            val MIN_ALPHA = 0.95f
            val pageWidth = page.width
            val pageHeight = page.height


            // Pages wholly off screen get alpha 0. A NaN position also fails the second test and
            // lands here.
            if (position < -1 || !(position <= 1)){
                page.alpha = 0f
            }
            else {
                // Example for a 1000x2000 page at position 0.1: the scale is 0.9, so vertMargin is
                // 100 and horzMargin is 50. translationX is 50 + 100/2 = 100. The normalized value
                // is 0.5, giving alpha 0.975. Positions beyond ±0.2 clamp to scale 0.8 and alpha
                // 0.95.
                val scaleFactor = (1 - abs(position)).coerceAtLeast(MIN_SCALE)
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2

                page.translationX = if (position < 0) {
                    horzMargin - vertMargin / 2
                } else {
                    horzMargin + vertMargin / 2
                }
                page.scaleX = scaleFactor
                page.scaleY = scaleFactor
                val normalizedValue = (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)
                page.alpha =  (MIN_ALPHA + (1 - MIN_ALPHA) * normalizedValue)
            }
        }
        pager.adapter = adapter
        // Three Unit placeholders give exactly pages 0 to 2. The callback runs once the list is
        // committed, which lands the pager on the middle page.
        adapter.submitList(listOf(Unit,Unit,Unit)){
            pager.setCurrentItem(1,false)
        }
    }
}
