/*
 * A ConstraintLayout panel for choosing a video filter from a horizontal row of preview items,
 * with an intensity slider, a play/pause button and a confirm button. Styling is applied from
 * IxmeRioVideoEditor.customizeData during construction, and the host must then call initialize to
 * store the preview bitmap and selection LiveData, build the adapter, wire the listeners and
 * submit the filter list. The adapter reads the selection and panel visibility through LiveData
 * handed over by an anonymous listener object. setVisibility pushes every visibility change into
 * that LiveData, and changeProgress and setPlayMode let the host keep the slider and play button
 * in step with playback.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilter
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterType

internal class IxmeRioFilterSelectView @JvmOverloads constructor(
    private val context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * inflate attaches the layout to this view and returns it, and every lazy child lookup below
     * goes through this property, so the first child access inflates the layout.
     */
    private val view by lazy {
        inflate(context, R.layout.view_editor_filter_select_ixmerio, this)
    }
    private val seekerContainer by lazy {
        view.findViewById<View>(R.id.seekbarContainer)
    }
    private val seeker by lazy {
        view.findViewById<SeekBar>(R.id.seekbar)
    }
    private val seekerProgress by lazy {
        view.findViewById<TextView>(R.id.seekbarProgress)
    }
    private val recyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)
    }
    private var bitmap: Bitmap? = null
    private var selectedFilterLiveData: LiveData<String>? = null
    /**
     * Seeded with the view's visibility at construction and then updated only by the setVisibility
     * override.
     */
    private val visibilityLiveData: MutableLiveData<Int> = MutableLiveData(visibility)
    private val playButton by lazy {
        view.findViewById<ImageView>(R.id.playButton)
    }
    private val done by lazy {
        view.findViewById<TextView>(R.id.done)
    }
    private var onFilterSelectListener: OnFilterSelectListener? = null
    private var adapter: IxmeRioFilterSelectAdapter? = null
    /**
     * Gives the first item 16dp on the left and 4dp on the right, the last item 4dp and 16dp, and
     * the rest 4dp on each side. With 3 items: position 0 gets 16/4, position 1 gets 4/4 and
     * position 2 gets 4/16. A single item takes the first branch only, so it gets 16/4. With no
     * adapter the count is 0, and -1 matches no real position.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val count = parent.adapter?.itemCount ?: 0
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = 16.toDp(view.context).toInt()
                outRect.right = 4.toDp(view.context).toInt()
            } else if (parent.getChildAdapterPosition(view) == count - 1) {
                outRect.left = 4.toDp(view.context).toInt()
                outRect.right = 16.toDp(view.context).toInt()
            } else {
                outRect.left = 4.toDp(view.context).toInt()
                outRect.right = 4.toDp(view.context).toInt()
            }
        }
    }

    /**
     * Reading done here triggers the lazy inflation, so the layout exists as soon as the
     * constructor finishes.
     */
    init {
        done.setText(IxmeRioVideoEditor.customizeData.filterData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.filterData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.confirmButtonBackgroundRes)
        seekerContainer.setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.sliderBackgroundRes)
    }

    fun initialize(
        bitmap: Bitmap, filters: List<IxmeRioShortformFilter>, selectedFilterLiveData: LiveData<String>, onFilterSelectListener: OnFilterSelectListener,
        onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener,
        onPlayListener: OnClickListener,
        onCloseListener: OnClickListener
    ) {
        // bitmap must be stored before submit runs, since each IxmeRioFilterData is built from
        // it.
        this.bitmap = bitmap
        this.selectedFilterLiveData = selectedFilterLiveData
        this.onFilterSelectListener = onFilterSelectListener
        // Each read of onFilterSelectListener builds a new wrapper that first forwards to the
        // stored listener and then moves the slider to 70. When that changes the value, the slider
        // listener set below runs with fromUser false.
        adapter = IxmeRioFilterSelectAdapter(object : IxmeRioFilterSelectAdapterListener {
            override val onFilterSelectListener: OnFilterSelectListener
                get() = OnFilterSelectListener { filterData ->
                    this@IxmeRioFilterSelectView.onFilterSelectListener?.onSelect(filterData)

                    seeker.progress = 70
                }
            override val selectedFilterLiveData: LiveData<String>?
                get() = this@IxmeRioFilterSelectView.selectedFilterLiveData
            override val visibilityLiveData: LiveData<Int>
                get() = this@IxmeRioFilterSelectView.visibilityLiveData
        })
        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@IxmeRioFilterSelectView.context, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(itemDecoration)
            adapter = this@IxmeRioFilterSelectView.adapter
        }
        // Updates the numeric label before forwarding, so the label follows both user drags and
        // programmatic progress changes.
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekerProgress.text = "$progress"
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStartTrackingTouch(seekBar)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            }
        })
        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
        // filter
        submit(filters)
    }

    /**
     * Keeps only CGE filters and drops any filter whose title or content is null. The bitmap check
     * returns from submit itself rather than from the lambda, so a null bitmap leaves the
     * adapter's list unchanged.
     */
    private fun submit(filters: List<IxmeRioShortformFilter>) {
        adapter?.submitList(filters.filter { it.type == IxmeRioShortformFilterType.CGE }.mapNotNull { filter ->
            val title = filter.title ?: return@mapNotNull null
            IxmeRioFilterData(title, bitmap ?: return, filter.content ?: return@mapNotNull null)
        })
    }

    /**
     * Hides or shows only the slider row and leaves the filter list and buttons as they are.
     */
    fun setVisibilitySeeker(visibility: Int) {
        seekerContainer.visibility = visibility
    }

    /**
     * Scales intensity by 100 and truncates, so 0.456 becomes 45 and 0.999 becomes 99. The
     * returned number is the computed one, even where SeekBar clamps the shown progress to its own
     * range.
     */
    fun changeProgress(intensity: Float): Int {
        val progress = (intensity * 100).toInt()
        seeker.progress = progress
        return progress
    }

    /**
     * LiveData.setValue must run on the main thread, so visibility changes are expected from the
     * UI thread.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        visibilityLiveData.value = visibility
    }

    /**
     * Swaps both the icon and the background of the single play button between the configured
     * pause and play resources.
     */
    fun setPlayMode(isPlaying: Boolean) {
        if(isPlaying){
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.filterData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.pauseButtonBackgroundRes)
        } else {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.filterData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.playButtonBackgroundRes)
        }
    }
}
