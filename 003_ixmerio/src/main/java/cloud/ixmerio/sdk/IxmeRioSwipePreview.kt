/*
 * Hosts a three-page ViewPager2 that normally rests on the middle page, and passes start, release,
 * listener, lifecycle and close-button state to IxmeRioSwipePreviewPager through shared LiveData
 * fields and a preview reference. The public setters and start/release write those fields, and the
 * adapter reads them through the property object built here. A page-change callback returns the
 * pager to the middle page unless a swipe was released past halfway, and a page transformer scales
 * and fades neighbouring pages. start should be called before release for a visible preview.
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
class IxmeRioSwipePreview @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,defStyleAttr : Int = 0) : ConstraintLayout(context,attributeSet,defStyleAttr) {

    /**
     * Inflating with this as the root attaches the layout to this view, so later findViewById
     * calls resolve inside it.
     */
    private val view: View by lazy { View.inflate(context, R.layout.view_preview_swipe_ixmerio, this) }
    internal val pager: ViewPager2 by lazy { view.findViewById(R.id.viewPreviewSwipePreviewPager) }
    internal val lifecycleOwnerLiveData = MutableLiveData<LifecycleOwner>()
    internal val startLiveData  = MutableLiveData<Triple<String?,String?, String?>>()
    internal val releaseLiveData  = MutableLiveData<Boolean>()
    internal val onCloseListenerLiveData   = MutableLiveData<IxmeRioPreview.OnCloseListener>()
    internal val onClickListenerLiveData   = MutableLiveData<OnClickListener>()
    /**
     * Filled elsewhere, so it may hold null until a preview exists; getPreview returns whatever it
     * holds at call time.
     */
    internal val _preview = AtomicReference<IxmeRioPreview?>()
    internal val useCloseButtonLiveData : MutableLiveData<Boolean> = MutableLiveData(false)
    private val adapter : IxmeRioSwipePreviewPager by lazy {
        // This object hands the adapter read-only LiveData views plus the shared preview
        // reference.
        val swipe = object : IxmeRioSwipePreviewPagerProperty {
            override val parent: View
                get() =  this@IxmeRioSwipePreview
            override val pager: View
                get() =  this@IxmeRioSwipePreview.pager
            override val lifecycleOwnerLiveData: LiveData<LifecycleOwner>
                get() =  this@IxmeRioSwipePreview.lifecycleOwnerLiveData
            override val startLiveData: LiveData<Triple<String?, String?, String?>>
                get() =  this@IxmeRioSwipePreview.startLiveData
            override val releaseLiveData: LiveData<Boolean>
                get() =  this@IxmeRioSwipePreview.releaseLiveData
            override val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener>
                get() =  this@IxmeRioSwipePreview.onCloseListenerLiveData
            override val onClickListenerLiveData: LiveData<OnClickListener>
                get() =  this@IxmeRioSwipePreview.onClickListenerLiveData
            override val useCloseButtonLiveData: LiveData<Boolean>
                get() = this@IxmeRioSwipePreview.useCloseButtonLiveData

            override val preview: AtomicReference<IxmeRioPreview?>
                get() = this@IxmeRioSwipePreview._preview
        }
        IxmeRioSwipePreviewPager(swipe)
    }

    init {
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            private val threshold = 0.5F
            private var canRestore = true

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Records whether the drag is still nearer the middle page. For position 0 an
                // offset of 0.7 is past the 0.5 threshold toward page 1, so canRestore becomes
                // true. For position 1 an offset of 0.3 also gives true. Any other position keeps
                // the previous value.
                canRestore = when(position){
                    0 -> positionOffset > 1F-threshold
                    1 -> positionOffset < threshold
                    else -> return
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // A swipe released less than halfway selects page 1 again with animation, so only
                // a swipe past halfway leaves page 0 or 2 selected.
                if(canRestore) pager.setCurrentItem(1, true)
            }
        })
        pager.setPageTransformer { page, position ->
            val minScale = 0.8f
            val maxScale = 1f
            val width = page.width
            val height = page.height

            // Pages more than one page away from the centre are hidden completely.
            if (position < -1.0f || position > 1.0f){
                page.alpha = 0F
            }
            else{
                // Calc sacle value
                val scaleFactor = (maxScale - abs(position)).coerceAtLeast(minScale)
                // Example: position 0.1, width 1000 and height 600 give scale 0.9, extraWidth 50
                // and extraSpace 30, so translationX is 50 + 15 = 65.
                val extraSpace = ((maxScale - scaleFactor) * height / 2)
                val extraWidth = ((maxScale - scaleFactor) * width / 2)
                val horizontalMargin = if (position < 0F) {
                    extraWidth - (extraSpace / 2)
                } else {
                    extraWidth + (extraSpace / 2)
                }
                page.translationX = horizontalMargin
                // Scale the page down (between MIN_SCALE and 1)
                page.scaleX = scaleFactor
                page.scaleY = scaleFactor
                // Fade the page relative to its size.
                val minAlpha = 0.95f
                // Maps scale 0.8–1.0 linearly onto alpha 0.95–1.0, so scale 0.9 gives 0.975.
                val a = ((maxScale - minAlpha) * ((scaleFactor - minScale) / (maxScale - minScale))) + minAlpha
                page.alpha = a
            }
        }
        // The adapter is attached after the callback and transformer are set up. The three Unit
        // items are placeholders, and page 1 is selected only once the list is committed.
        pager.adapter = adapter
        adapter.submitList(listOf(Unit,Unit,Unit)){
            pager.setCurrentItem(1,false)
        }
    }

    fun getPreview () = _preview.get()

    fun setOnCloseListener(listener: IxmeRioPreview.OnCloseListener) {
        this.onCloseListenerLiveData.value = listener
    }
    fun setOnPreviewClickListener(listener: OnClickListener) {
        this.onClickListenerLiveData.value = listener
    }

    fun setLifecycleObserver(owner: LifecycleOwner) {
        this.lifecycleOwnerLiveData.value = owner
    }

    @JvmOverloads
    fun start(accessKey:String?,campaignKey:String?, referrer : String? = null) {
        // Jumps back to the middle page without animation before the release flag is cleared and
        // the new keys are published.
        pager.setCurrentItem(1,false)
        visibility = View.VISIBLE
        releaseLiveData.value = false
        startLiveData.value = Triple(accessKey,campaignKey, referrer)
    }
    fun release() {
        releaseLiveData.value = true
        // Clears the keys with nulls after the release flag is set.
        startLiveData.value = Triple(null,null, null)
        visibility = View.GONE
    }


    /**
     * 닫기 버튼 노출 여부 설정
     */
    fun useCloseButton(canUse : Boolean){
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            this@IxmeRioSwipePreview.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Layouts under 10 px are skipped while the listener stays registered. A later
                    // layout of at least 60 dp applies the setting, and one between those sizes
                    // removes the listener without changing it.
                    if (this@IxmeRioSwipePreview.height < 10) return
                    if(this@IxmeRioSwipePreview.height < 60.toDp(context)){
                        this@IxmeRioSwipePreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        return
                    }
                    this@IxmeRioSwipePreview.useCloseButtonLiveData.value = canUse
                    this@IxmeRioSwipePreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

    }

}
