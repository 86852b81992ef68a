/*
 * Runs the video editing screen. It reads a video Uri from the launching Intent, measures the
 * video's length and builds a horizontally scrolling thumbnail strip with a range seek bar on top,
 * so the user can pick the time window to keep. The window is held as absolute milliseconds in
 * leftProgress and rightProgress, which are also pushed into cropVideoView. Seek bar values are
 * relative to the strip's scroll offset, scrollPos, so every conversion adds or subtracts it.
 * Playback loops inside the window: videoPlay starts the video and a ValueAnimator that slides the
 * playPosition marker, while a 100 ms polling coroutine rewinds once playback passes the window's
 * end. The view model's state (TRIM, CROP, VOLUME, FILTER, SPEED) decides which tool panel and
 * toolbar are shown, and its encoding progress and results are forwarded to the editor handler.
 */
package cloud.ixmerio.sdk.editor.edit

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog
import cloud.ixmerio.sdk.common.view.IxmeRioCustomToast
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.IxmeRioEditorCameraData
import cloud.ixmerio.sdk.editor.IxmeRioEditorLocalData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorState.CROP
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorState.FILTER
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorState.SPEED
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorState.TRIM
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorState.VOLUME
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.edit.trim.view.IxmeRioRangeSeekBar
import cloud.ixmerio.sdk.editor.views.IxmeRioCropSelectView
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterSelectView
import cloud.ixmerio.sdk.editor.views.IxmeRioPlaybackSelectView
import cloud.ixmerio.sdk.editor.views.IxmeRioVolumeSelectView
import com.arthenica.ffmpegkit.ReturnCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.round

@SuppressLint("ClickableViewAccessibility")
class IxmeRioVideoEditorActivity : IxmeRioEditorBaseActivity() {

    /**
     * Holds the Intent factories and a close signal shared by every instance of this screen.
     */
    companion object {
        /**
         * Extra keys written by both intent() overloads and read back by the lazy videoUri and
         * isCamera properties.
         */
        private const val CONST_IS_CAMERA = "const_is_camera"
        private const val CONST_URI = "const_uri"

        /**
         * Static, so a value set through finish() reaches any live instance that is observing it
         * in onCreate.
         */
        @SuppressLint("StaticFieldLeak")
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()

        /**
         * Builds the Intent for a local video. CLEAR_TOP with SINGLE_TOP reuses an instance
         * already on top of the task instead of stacking a new one. isCamera is false here, so
         * onResume checks that the file still exists.
         */
        fun intent(context: Context, data: IxmeRioEditorLocalData): Intent {
            return Intent(context, IxmeRioVideoEditorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(CONST_URI, data.uri)
                putExtra(CONST_IS_CAMERA, false)
            }
        }

        /**
         * Builds the Intent for a camera recording. isCamera is true, which makes onResume skip
         * the file-existence check.
         */
        fun intent(context: Context, data: IxmeRioEditorCameraData): Intent {
            return Intent(context, IxmeRioVideoEditorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(CONST_URI, data.uri)
                putExtra(CONST_IS_CAMERA, true)
            }
        }

        /**
         * Closes any open editor screen from any thread. LiveData's setValue may only run on the
         * main thread, so other threads use postValue, which delivers the value later on the main
         * thread.
         */
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            } else {
                closeLiveData.postValue(true)
            }
        }
    }

    /**
     * Both limits are getters, so they read the editor data again on every access instead of
     * caching the value.
     */
    private val maxVideoDuration: Long
        get() = IxmeRioVideoEditor.data.getMaxVideoDuration()
    private val minVideoDuration: Long
        get() = IxmeRioVideoEditor.data.getMinVideoDuration()

    private val trimToolbar by lazy { findViewById<View>(R.id.toolbar) }
    private val titleView by lazy { findViewById<TextView>(R.id.title_view) }
    private val backButton by lazy { findViewById<ImageView>(R.id.back_button) }
    internal val cropVideoView by lazy { findViewById<IxmeRioCropVideoView>(R.id.crop_video_view) }
    private val thumbnailRecyclerView by lazy { findViewById<RecyclerView>(R.id.thumbnail_recycler_view) }
    /**
     * Blocks horizontal scrolling of the thumbnail strip while the view model reports encoding, so
     * scrollPos and the trim window cannot shift during an encode. A null isEncoding value counts
     * as not encoding.
     */
    private val layoutManager: LinearLayoutManager =
        object : LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return !(viewModel.isEncoding.value ?: false)
            }
        }
    internal val rangeSeekbarContainer by lazy { findViewById<FrameLayout>(R.id.container_range_seekbar) }
    private val cutSecondText: TextView by lazy { findViewById(R.id.cut_second_text) }
    private val trimmingView by lazy { findViewById<View>(R.id.trimming_view) }
    private val cropSelectView by lazy { findViewById<IxmeRioCropSelectView>(R.id.crop_select_view) }
    internal val volumeSelectView by lazy { findViewById<IxmeRioVolumeSelectView>(R.id.volume_select_view) }
    internal val filterSelectView by lazy { findViewById<IxmeRioFilterSelectView>(R.id.filter_seledctor) }
    internal val playbackSelectView by lazy { findViewById<IxmeRioPlaybackSelectView>(R.id.playback_seledctor) }
    private val cropToolbar by lazy { findViewById<IxmeRioFilterBaseToolbar>(R.id.crop_toolbar) }
    private val volumeToolbar by lazy { findViewById<IxmeRioFilterBaseToolbar>(R.id.volume_toolbar) }
    private val filterToolbar by lazy { findViewById<IxmeRioFilterBaseToolbar>(R.id.filter_toolbar) }
    private val playbackToolbar by lazy { findViewById<IxmeRioFilterBaseToolbar>(R.id.playback_toolbar) }
    internal val playPosition by lazy { findViewById<View>(R.id.video_progress) }
    internal val buttonMultiContainer by lazy { findViewById<View>(R.id.button_multi_container) }
    internal val buttonSingleContainer by lazy { findViewById<View>(R.id.button_single_container) }
    /**
     * Picks the layout for the tool buttons. A negative count gives null, 0 or 1 gives the
     * single-button container, and more than 1 gives the multi container. buttonTotalCount starts
     * at -1 until setupFilterView counts the buttons, so callers go through ?. .
     */
    private val buttonContainer: View?
        get() {
            return when {
                buttonTotalCount < 0 -> null
                buttonTotalCount <= 1 -> buttonSingleContainer
                else -> buttonMultiContainer
            }
        }
    internal val encodingButton: TextView by lazy { findViewById(R.id.btn_encoding) }
    private val playbackRateMultiButton: ImageView by lazy { findViewById(R.id.btn_playback_rate_multi) }
    private val playbackRateSingleButton: ImageView by lazy { findViewById(R.id.btn_playback_rate_single) }
    /**
     * A negative count or a count above 1 picks the multi-layout button, and 0 or 1 picks the
     * single one. volumeButton, cropButton and filterButton follow the same rule.
     */
    internal val playbackRateButton: ImageView
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) playbackRateMultiButton
            else playbackRateSingleButton
        }
    private val volumeMultiButton: ImageView by lazy { findViewById(R.id.btn_volume_multi) }
    private val volumeSingleButton: ImageView by lazy { findViewById(R.id.btn_volume_single) }
    private val cropMultiButton: ImageView by lazy { findViewById(R.id.btn_crop_multi) }
    private val cropSingleButton: ImageView by lazy { findViewById(R.id.btn_crop_single) }

    /**
     * True only when the volume is exactly 0.
     */
    private val isMuted get() = volumeRate == 0F

    /**
     * Divides the window length for the seconds label and the marker animation's duration. The
     * speed button resets it to 1 when it is deselected.
     */
    internal var currentPlaybackRate: Float = 1F

    /**
     * Set by the volume panel's change callback and handed to the volume toolbar when that panel
     * opens.
     */
    internal var volumeRate: Float = 1F
        set(value) {
            field = value
        }

    /**
     * Whether the crop overlay is active. The isEncoding observer restores the crop view to this
     * value when encoding ends, instead of simply enabling it.
     */
    internal var isEnabledCrop = false

    internal val volumeButton: ImageView
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) volumeMultiButton
            else volumeSingleButton
        }

    internal val cropButton: ImageView
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) cropMultiButton
            else cropSingleButton
        }

    private val filterMultiButton: ImageView by lazy { findViewById(R.id.btn_filter_multi) }
    private val filterSingleButton: ImageView by lazy { findViewById(R.id.btn_filter_single) }
    internal val filterButton: ImageView
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) filterMultiButton
            else filterSingleButton
        }
    /**
     * Both dims are raised 4 dp so they draw above views at the default elevation.
     */
    internal val leftDim by lazy { findViewById<View>(R.id.left_dim).apply { elevation = 4.toDp(context).toFloat() } }
    internal val rightDim by lazy { findViewById<View>(R.id.right_dim).apply { elevation = 4.toDp(context).toFloat() } }
    internal val margin by lazy { resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) }
    /**
     * Pixel width of the strip area that represents the visible trim window: screen width minus
     * the trim padding on both sides.
     */
    internal val maxWidth by lazy {
        this.screenWidth() - this.margin * 2
    }
    /**
     * Number of 46 dp thumbnails that fit in maxWidth, using integer division. For example, 966 px
     * with 46 dp at 3x density (138 px) gives 7.
     */
    internal val thumbnailItemCount by lazy { (maxWidth / 46.toDp(this)).toInt() }
    internal val thumbnailAdapter by lazy {
        IxmeRioTrimThumbnailAdapter(maxWidth / thumbnailItemCount)
    }
    internal val encodingProgressView by lazy { findViewById<IxmeRioEditorProgressView>(R.id.view_encoding_progress) }

    internal var buttonTotalCount: Int = -1

    /**
     * Created and added to rangeSeekbarContainer by initRangeSeekbar. It stays null before that,
     * which is why every use goes through ?. .
     */
    internal var rangeSeekBar: IxmeRioRangeSeekBar? = null

    internal val customToast by lazy { IxmeRioCustomToast(this, this) }
    /**
     * On API 33 and above, the typed getParcelableExtra overload is used. Older versions use the
     * untyped call. A missing extra gives null, and onCreate then marks the video as removed.
     */
    internal val videoUri: Uri? by lazy {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra<Uri>(CONST_URI)
        } else {
            intent.getParcelableExtra(CONST_URI, Uri::class.java)
        }
    }
    private val isCamera by lazy { intent.getBooleanExtra(CONST_IS_CAMERA, false) }

    /**
     * Video length in milliseconds, computed once on first access. A missing or unparseable value,
     * or any exception from the retriever, gives 0. The retriever is released in every case.
     */
    internal val duration by lazy {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, videoUri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }
    /**
     * The view model is built by IxmeRioVideoEditorViewModelProvider, bound to this activity's
     * lifecycle.
     */
    internal val viewModel: IxmeRioVideoEditorViewModel by lazy { IxmeRioVideoEditorViewModelProvider(this)() }

    /**
     * Choosing yes stops encoding in a coroutine. Choosing no only closes the dialog.
     */
    private val encodingCancelDialog by lazy {
        EncodingCancelDialogProvider(this)()
    }
    /**
     * Milliseconds per pixel of strip scroll, used to turn the scroll distance into scrollPos.
     * averagePxMs is the inverse scale, pixels per millisecond of the visible window, used to
     * place the marker. Both are set in initRangeSeekbar.
     */
    internal var averageMsPx = 0f
    private var averagePxMs = 0f
    /**
     * Each setter also copies the value into cropVideoView, so the view's trim bounds always match
     * these fields.
     */
    internal var leftProgress: Long = 0
        set(value) {
            cropVideoView.leftProgress = value
            field = value
        }
    internal var rightProgress: Long = 0L
        set(value) {
            cropVideoView.rightProgress = value
            field = value
        }
    /**
     * Milliseconds hidden to the left by the strip's scroll. An absolute time equals a seek bar
     * value plus scrollPos.
     */
    internal var scrollPos = 0L
    private var animator: ValueAnimator? = null
    /**
     * Must be non-null when an encode reports SUCCESS, or the encodeResult observer reports a
     * failure instead.
     */
    internal var encodeUri: Uri? = null

    /**
     * Computes the strip's horizontal scroll in pixels as index times width of the first visible
     * item, minus its left edge, which is zero or negative. For example, index 3, width 138 and
     * left -40 give 414 + 40 = 454. This assumes all items share one width, which the zero item
     * decoration supports. With no visible child the result is 0.
     */
    internal fun getScrollXDistance(): Int {
        val layoutManager = thumbnailRecyclerView.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleChildView = layoutManager.findViewByPosition(position)
        val itemWidth = firstVisibleChildView?.width ?: 0
        return (position * itemWidth) - (firstVisibleChildView?.left ?: 0)
    }

    private var progressResetTimerJob: Job? = null

    // Stops the previous loop and starts a new one that rewinds playback once it passes the trim end
    private fun getProgressResetTimerJob(): Job = lifecycleScope.launch {
        // Loops every 100 ms until the coroutine is cancelled. Cancellation either fails the
        // isActive check or interrupts the delay.
        do {
            if (isActive.not()) break
            videoProgressReset()
            kotlinx.coroutines.delay(100)
        } while (true)
    }.also {
        progressResetTimerJob?.cancel()
        progressResetTimerJob = it
    }

    /**
     * Holds at most one pending delayed play. Every site cancels the old job before assigning a
     * new one, so two delayed plays never race. delayVisiblePositionJob follows the same rule for
     * showing the marker again.
     */
    internal var delayPlayJob: Job? = null
    private var delayVisiblePositionJob : Job? = null

    private val cutTimeGuide by lazy { findViewById<View>(R.id.cut_time_guide) }

    /**
     * When the strip stops scrolling, recomputes scrollPos and moves the absolute trim window so
     * it stays under the same seek bar handles.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // For example, 50 ms/px times 454 px gives scrollPos 22700.
                scrollPos = (averageMsPx * getScrollXDistance()).toLong()
                // The elvis operator binds looser than the minus sign, so with no seek bar this
                // falls back to the current window start, made relative to the new scroll.
                val minValue = rangeSeekBar?.selectedMinValue ?: leftProgress - scrollPos
                val maxValue = rangeSeekBar?.selectedMaxValue ?: rightProgress - scrollPos
                rangeSeekBar?.setSelectedMinValue(minValue)
                rangeSeekBar?.setSelectedMaxValue(maxValue)
                leftProgress = minValue + scrollPos
                cropVideoView.seekTo(leftProgress)
                rightProgress = maxValue + scrollPos
                // Keeps the window inside the video while preserving its length. For example,
                // duration 30000, right 31000 and left 16000 become left 15000 and right 30000.
                if (rightProgress > duration) {
                    leftProgress -= rightProgress - duration
                    rightProgress = duration
                }
                seekToCurrentPositionVideoProgress()
                delayPlayJob?.cancel()
                // Pauses, seeks to the new window start and starts the rewind polling loop.
                // Playback is not resumed here.
                delayPlayJob = lifecycleScope.launch {
                    videoPause()
                    cropVideoView.seekTo(leftProgress)
                    getProgressResetTimerJob()
                }
                refreshCutSecondText()
            }
        }
    }

    /**
     * Converts the seek bar's relative values into absolute leftProgress and rightProgress,
     * clamped to the video end the same way as after a scroll. Then it reacts to the touch phase.
     */
    private val onRangeSeekBarChangeListener = IxmeRioRangeSeekBar.OnRangeSeekBarChangeListener { bar, minValue, maxValue, action, isMin, pressedThumb, pressedValueX, pressedValueY ->
        leftProgress = minValue + scrollPos
        rightProgress = maxValue + scrollPos
        if (rightProgress > duration) {
            leftProgress -= rightProgress - duration
            rightProgress = duration
        }
        when (action) {
            // On touch down, playback pauses and the marker hides. Both are restored only after a
            // pause of one long-press timeout, and each new event restarts that wait.
            MotionEvent.ACTION_DOWN -> {
                videoPause()
                playPosition.isGone = true
                delayVisiblePositionJob?.cancel()
                delayVisiblePositionJob = lifecycleScope.launch {
                    kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                    playPosition.isInvisible = false
                }
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                    videoPlay()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // While dragging, seeks to the dragged thumb's edge so that frame is shown, and
                // moves the cut-time guide between the two handles.
                cropVideoView.seekTo(if (pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                refreshCutSecondLayout(pressedValueX, pressedValueY)
                playPosition.isGone = true
                delayVisiblePositionJob?.cancel()
                delayVisiblePositionJob = lifecycleScope.launch {
                    kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                    playPosition.isInvisible = false
                }
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                    videoPlay()
                }
            }
            // On release, the marker shows at once. The video returns to the window start and
            // replays after one long-press timeout.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cropVideoView.seekTo(if (pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                playPosition.isInvisible = false
                delayVisiblePositionJob?.cancel()
                seekToCurrentPositionVideoProgress()
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    videoPause()
                    cropVideoView.seekTo(leftProgress)
                    kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                    videoPlay()
                }
            }
        }
    }

    /**
     * Playhead scrubbing: the seek bar's relative position plus scrollPos gives the absolute seek
     * time. On release, playback restarts after one long-press timeout without returning to the
     * window start.
     */
    private val onCurrentSeekBarChangeListener = IxmeRioRangeSeekBar.OnCurrentSeekBarChangeListener { action, currentPosition ->
        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                cropVideoView.seekTo(currentPosition + scrollPos)
                seekToCurrentPositionVideoProgress()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cropVideoView.seekTo(currentPosition + scrollPos)
                seekToCurrentPositionVideoProgress()
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                    videoPlay()
                }
            }
        }
    }

    /**
     * Places the cut-time guide with its left edge at pressedValueX and its right edge at
     * pressedValueY, both offset by the trim padding. Placement is skipped until averagePxMs is
     * set, so the first call from initRangeSeekbar only refreshes the text.
     */
    private fun refreshCutSecondLayout(pressedValueX: Float = 0f, pressedValueY: Float = 0f) {
        if (averagePxMs > 0F) {
            val layoutParams = cutTimeGuide.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.leftMargin = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + pressedValueX.toInt()
            layoutParams.rightMargin = this@IxmeRioVideoEditorActivity.screenWidth() - resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - pressedValueY.toInt()
            cutTimeGuide.layoutParams = layoutParams
        }
        refreshCutSecondText()
    }

    /**
     * Sends the raw window length in milliseconds to the speed panel. The label shows seconds
     * adjusted for speed: 9500 ms at 1.5x gives 6333.3 ms, which is 6.33 s and rounds to 6.
     */
    internal fun refreshCutSecondText() {
        val trimDuration = (rightProgress - leftProgress)
        playbackSelectView.setCurrentMillis(trimDuration)
        cutSecondText.text = getString(R.string.editor_trim_cut_sec_ixmerio, ((round(trimDuration / currentPlaybackRate / 1000)).toInt()))
    }

    /**
     * If the video fits within the maximum length, the strip is one screen of thumbnails and the
     * seek bar covers the whole video. Otherwise the strip gets proportionally more thumbnails and
     * the seek bar covers only maxVideoDuration. For example, 120000 ms against a maximum of 60000
     * ms with 7 items per screen gives round(2.0 × 7) = 14 items.
     */
    private fun initRangeSeekbar() {
        var duration = duration
        var progress = 0
        var durationTrimWidth = 0
        if (duration <= maxVideoDuration) {
            durationTrimWidth = thumbnailItemCount
        } else {
            progress = 1
            durationTrimWidth = round((duration * 1F / (maxVideoDuration * 1F) * thumbnailItemCount)).toInt()
        }

        thumbnailRecyclerView.layoutManager = layoutManager
        // Zero horizontal offsets keep the thumbnails touching, which getScrollXDistance's
        // index-times-width formula depends on.
        thumbnailRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)

                outRect.left = 0
                outRect.right = 0
            }
        })
        if (progress == 0) {
            this.rangeSeekBar = IxmeRioRangeSeekBar(this, 0, duration).apply {
                setSelectedMinValue(0)
                setSelectedMaxValue(duration)
            }
        } else {
            this.rangeSeekBar = IxmeRioRangeSeekBar(this, 0, maxVideoDuration).apply {
                setSelectedMinValue(0)
                setSelectedMaxValue(maxVideoDuration)
            }
        }
        rangeSeekBar?.apply {
            setTrimColor(IxmeRioVideoEditor.customizeData.mainData.trimColor)
            setHandleColor(IxmeRioVideoEditor.customizeData.mainData.trimHandleColor)
            setMinCutTime(minVideoDuration)
            setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener)
            setOnCurrentSeekBarChangeListener(onCurrentSeekBarChangeListener)
        }
        // Runs while averagePxMs is still 0, so seekToCurrentPositionVideoProgress puts the marker
        // at the left padding.
        rangeSeekbarContainer.addView(this.rangeSeekBar)
        seekToCurrentPositionVideoProgress()
        // Video length divided by the strip's total pixel width, where item width is maxWidth
        // divided by item count using integer division. For example, 120000 ms over 14 × 138 =
        // 1932 px gives about 62.1 ms/px.
        averageMsPx = (duration * 1f / ((maxWidth / thumbnailItemCount) * durationTrimWidth) * 1f)

        // Requests durationTrimWidth thumbnails spread across the whole video. They arrive through
        // the thumbnailData observer.
        viewModel.getThumbnails(
            this,
            0L,
            duration,
            durationTrimWidth
        )

        // The initial window is the whole video, or its first maxVideoDuration milliseconds when
        // the video is longer.
        leftProgress = 0
        rightProgress = if (progress == 0) {
            duration
        } else {
            maxVideoDuration
        }
        refreshCutSecondLayout()
        // Computed after the window is set, because it divides by the window length. For example,
        // 966 px over 60000 ms gives about 0.0161 px/ms.
        averagePxMs = (maxWidth * 1f / (rightProgress - leftProgress))
    }

    /**
     * Animates the marker from the current position to the window end. If the current position is
     * before the window or less than 300 ms from its end, the animation starts from the window
     * start instead. Times are made relative to scrollPos before being scaled to pixels.
     */
    private fun startVideoProgress() {
        playPosition.isInvisible = false

        val startDuration = if (cropVideoView.currentPosition >= leftProgress && (rightProgress - cropVideoView.currentPosition) >= 300) {
            cropVideoView.currentPosition
        } else {
            leftProgress
        } - scrollPos

        val endDuration = rightProgress - scrollPos

        val params = playPosition.layoutParams as ConstraintLayout.LayoutParams

        val start = startDuration * averagePxMs
        // Subtracts the marker's own width so the marker stops inside the window's right edge.
        val end = endDuration * averagePxMs - playPosition.width

        val duration = endDuration - playPosition.width - startDuration

        animator?.cancel()

        animator = ValueAnimator.ofFloat(start, end).apply {
            // A negative span gives a zero-length animation. Otherwise the span is divided by the
            // playback rate, so the marker keeps pace at 2x.
            this.duration = if (duration < 0) {
                0
            } else {
                (duration / currentPlaybackRate).toLong()
            }
            interpolator = LinearInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                // The trim padding is added because the margin is measured from the screen edge,
                // not from the strip.
                params.leftMargin = ceil(value + margin).toInt()
                params.rightMargin = margin
                playPosition.layoutParams = params
            }
            start()
        }
    }

    /**
     * Places the marker without animation, choosing the start point by the same 300 ms rule as
     * startVideoProgress. For example, at 5000 ms with scrollPos 0 and 0.0161 px/ms, the left
     * margin is ceil(80.5) = 81 plus the padding.
     */
    internal fun seekToCurrentPositionVideoProgress() {
        playPosition.isInvisible = false
        val currentTime = if (cropVideoView.currentPosition >= leftProgress && (rightProgress - cropVideoView.currentPosition) >= 300) {
            cropVideoView.currentPosition
        } else {
            leftProgress
        } - scrollPos
        val params = playPosition.layoutParams as ConstraintLayout.LayoutParams
        params.leftMargin = ceil(currentTime * averagePxMs).toInt() + margin
        params.rightMargin = margin
        playPosition.layoutParams = params
    }

    // Video Func
    internal fun videoPlay(isReset: Boolean = false) {
        // With less than 500 ms of the window left, playback restarts from the window start, so it
        // does not begin just before the rewind check fires.
        if ((rightProgress - cropVideoView.currentPosition) < 500) cropVideoView.seekTo(leftProgress)

        cropVideoView.playVideo(isReset)
        animator?.cancel()
        seekToCurrentPositionVideoProgress()
        startVideoProgress()

        getProgressResetTimerJob().cancel()
        getProgressResetTimerJob().start()

        // All four tool panels are told that playback is running, so their play controls match.
        playbackSelectView.setPlayMode(true)
        cropSelectView.setPlayMode(true)
        filterSelectView.setPlayMode(true)
        volumeSelectView.setPlayMode(true)
    }

    /**
     * Pauses the video only if it is playing. The marker animation is cancelled, leaving the
     * marker where it stopped.
     */
    internal fun videoPause(isReset: Boolean = false) {
        getProgressResetTimerJob().cancel()
        if (cropVideoView.isPlaying) cropVideoView.pauseVideo(isReset)

        animator?.cancel()

        // All four tool panels are told that playback has stopped.
        playbackSelectView.setPlayMode(false)
        cropSelectView.setPlayMode(false)
        filterSelectView.setPlayMode(false)
        volumeSelectView.setPlayMode(false)
    }

    /**
     * Called by the polling loop and when playback ends. The end bound is capped at the video
     * length. Once playback passes it, the video pauses with reset, rewinds to the window start,
     * and replays after one long-press timeout, which makes the window loop.
     */
    internal fun videoProgressReset() {
        val currentPos = cropVideoView.currentPosition
        val rightProgressTemp = if (rightProgress > duration) duration else rightProgress
        if (currentPos > rightProgressTemp) {
            videoPause(isReset = true)
            cropVideoView.seekTo(leftProgress)
            animator?.cancel()
            seekToCurrentPositionVideoProgress()
            getProgressResetTimerJob().cancel()
            delayPlayJob?.cancel()
            delayPlayJob = lifecycleScope.launch {
                kotlinx.coroutines.delay(ViewConfiguration.getLongPressTimeout().toLong())
                videoPlay(isReset = true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_video_edit_ixmerio)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        setTitle("")

        // The Uri goes to the view model before the observers below are registered. Those
        // observers react to what it loads.
        viewModel.setVideoUri(this, videoUri)
        viewModel.thumbnailData.observe(this) {
            thumbnailAdapter.submitList(it)
        }
        // Once video info arrives, the crop view gets the Uri and sets its bounds from width,
        // height and rotation.
        viewModel.videoInfo.observe(this) {
            cropVideoView.setVideoUri(videoUri)
            cropVideoView.initBounds(it.width, it.height, it.rotationDegrees)
        }
        // A missing video is reported as an error, a cancelled result is set, and the screen
        // closes.
        viewModel.videoExist.observe(this) {
            if (it.not()) {
                IxmeRioVideoEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO))
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }
        // Results without editResult are ignored. SUCCESS also requires encodeUri, and a cancelled
        // encode is ignored silently. On success the result is set under "const_edit_result", but
        // this screen is not finished here.
        viewModel.encodeResult.observe(this) { (code, editResult) ->
            if (editResult == null) {
                return@observe
            }
            when (code) {
                ReturnCode.SUCCESS -> {
                    if(encodeUri == null) {
                        IxmeRioVideoEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                    } else {
                        if (encodingCancelDialog.isShowing) encodingCancelDialog.dismiss()
                        setResult(RESULT_OK, Intent().putExtra("const_edit_result", editResult))
                        IxmeRioVideoEditor.handler.onSuccess(this, editResult)
                    }
                }
                ReturnCode.CANCEL -> { }
                else -> {
                    IxmeRioVideoEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                }
            }
        }
        viewModel.encodingProgress.observe(this) {
            encodingProgressView.setProgress(it)
        }
        // While encoding, every edit control is disabled and progress is shown. Afterwards
        // controls are re-enabled and the crop view returns to isEnabledCrop. The progress value
        // is reset to 0 200 ms after the progress view is hidden.
        viewModel.isEncoding.observe(this) {
            if(it) {
                rangeSeekbarContainer.isEnabled = false
                rangeSeekBar?.isEnabled = false
                encodingButton.isEnabled = false
                playbackRateButton.isEnabled = false
                volumeButton.isEnabled = false
                cropButton.isEnabled = false
                filterButton.isEnabled = false
                cropVideoView.setCropViewEnabled(false)
                encodingProgressView.isVisible = true
            } else {
                lifecycleScope.launch {
                    rangeSeekbarContainer.isEnabled = true
                    rangeSeekBar?.isEnabled = true
                    encodingButton.isEnabled = true
                    playbackRateButton.isEnabled = true
                    volumeButton.isEnabled = true
                    cropButton.isEnabled = true
                    filterButton.isEnabled = true
                    cropVideoView.setCropViewEnabled(isEnabledCrop)
                    encodingProgressView.isVisible = false
                    kotlinx.coroutines.delay(200)
                    encodingProgressView.setProgress(0)
                }
            }
        }
        // The first-frame bitmap is set, and the filter picker set up with it, inside a lifecycle
        // coroutine.
        viewModel.firstFrameBitmap.observe(this) {
            lifecycleScope.launch {
                cropVideoView.setBackgroundView(it)
                setupFilterView(it)
            }
        }
        // The intensity seeker and the filter button's selected state both follow whether a filter
        // name is set. A null or empty name counts as no filter.
        viewModel.selectedFilterLiveData.observe(this) {

            filterSelectView.setVisibilitySeeker(
                if (it.isNullOrEmpty()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            )

            filterButton.isSelected = it.isNullOrEmpty().not()
        }
        // Every state first hides all panels and toolbars and disables cropping, then shows only
        // what it needs. Tool states return early, so the trimming view and trim toolbar appear
        // only for TRIM and any other state. Each tool toolbar's close action returns to TRIM.
        viewModel.state.observe(this) {
            buttonContainer?.isInvisible = true
            trimmingView.isInvisible = true
            cropSelectView.isGone = true
            volumeSelectView.isGone = true
            filterSelectView.isGone = true
            playbackSelectView.isGone = true
            trimToolbar.isGone = true
            cropToolbar.isGone = true
            volumeToolbar.isGone = true
            filterToolbar.isGone = true
            playbackToolbar.isGone = true
            cropVideoView.setCropViewEnabled(false)
            when(it) {
                TRIM -> {
                    buttonContainer?.isInvisible = false
                }
                // CROP is the only state that turns crop editing back on.
                CROP -> {
                    cropSelectView.isVisible = true
                    cropToolbar.isVisible = true
                    cropVideoView.setCropViewEnabled(true)
                    cropToolbar.initialize(R.string.editor_header_headline_crop_ixmerio, null) {
                        viewModel.setState(TRIM)
                    }
                    cropToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.cropData.titleTextRes)
                    cropToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.cropData.titleTextColor)
                    cropToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.cropData.getTitleTextSize())
                    return@observe
                }
                VOLUME -> {
                    volumeSelectView.isVisible = true
                    volumeToolbar.isVisible = true
                    volumeToolbar.initialize(R.string.editor_header_headline_volume_ixmerio, volumeRate) {
                        viewModel.setState(TRIM)
                    }
                    volumeToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.volumeData.titleTextRes)
                    volumeToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.volumeData.titleTextColor)
                    volumeToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.volumeData.getTitleTextSize())
                    return@observe
                }
                FILTER -> {
                    filterSelectView.isVisible = true
                    filterToolbar.isVisible = true
                    filterToolbar.initialize(R.string.editor_header_headline_filter_ixmerio, viewModel.selectedFilter to viewModel.selectedIntensity) {
                        viewModel.setState(TRIM)
                    }
                    filterToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.filterData.titleTextRes)
                    filterToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.filterData.titleTextColor)
                    filterToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.filterData.getTitleTextSize())
                    return@observe
                }
                SPEED -> {
                    playbackSelectView.isVisible = true
                    playbackToolbar.isVisible = true
                    playbackToolbar.initialize(R.string.editor_header_headline_playback_ixmerio, currentPlaybackRate) {
                        viewModel.setState(TRIM)
                    }
                    playbackToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextRes)
                    playbackToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextColor)
                    playbackToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.playbackSpeedData.getTitleTextSize())
                    return@observe
                }
                else -> {}
            }
            trimmingView.isInvisible = false
            trimToolbar.isVisible = true
        }

        // A close signal from the companion's finish() closes this screen.
        closeLiveData.observeForStatic(this, 50L) {
            finish()
        }

        // Button images and click listeners are applied inside a lifecycle coroutine. Both use
        // whichever button variant buttonTotalCount selects.
        lifecycleScope.launch {
            setButtonResource()
            setButtonClickListener()
        }

        // The range seek bar and scales are set up before the adapter and scroll listener are
        // attached. The scroll listener relies on averageMsPx.
        initRangeSeekbar()

        thumbnailRecyclerView.itemAnimator = null
        thumbnailRecyclerView.adapter = thumbnailAdapter
        thumbnailRecyclerView.addOnScrollListener(onScrollListener)
        thumbnailAdapter.submitList(listOf())
        // In each tool panel, the play button toggles play and pause. Confirming reports the
        // panel's event to the handler and returns to TRIM.
        cropSelectView.initialize(
            onPlayListener = {
                if (cropVideoView.isPlaying) videoPause() else videoPlay()
            },
            onCloseListener = {
                IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CROP_CONFIRM.name)
                viewModel.setState(TRIM)
            }
        )
        volumeSelectView.initialize(
            volume = volumeRate,
            onSeekBarChangeListener = VolumeSeekBarListener(this),
            onPlayListener = {
                if (cropVideoView.isPlaying) videoPause() else videoPlay()
            },
            onCloseListener = {
                IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_VOLUME_CONFIRM.name)
                viewModel.setState(TRIM)
            }
        )
        playbackSelectView.initialize(
            currentPlaybackRate = currentPlaybackRate,
            onSeekBarChangeListener = PlaybackRateSeekBarListener(this),
            onPlayListener = {
                if (cropVideoView.isPlaying) videoPause() else videoPlay()
            },
            onCloseListener = {
                IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CONFIRM.name)
                viewModel.setState(TRIM)
            }
        )

        titleView.setText(IxmeRioVideoEditor.customizeData.mainData.titleTextRes)
        titleView.setTextColor(IxmeRioVideoEditor.customizeData.mainData.titleTextColor)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.mainData.getTitleTextSize())
        backButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.backButtonRes)
        backButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.backButtonBackgroundRes)
        // The back button goes through cancel, the same path as the system back press.
        backButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CLOSE.name)
            cancel()
        }

        playPosition.setCornerRounded(2.toDp(this))
        playPosition.setBackgroundColor(IxmeRioVideoEditor.customizeData.mainData.trimColor)
        cropVideoView.setListener(object : IxmeRioCropVideoViewListener {
            override fun onDleftProgress(progress: Long) {

            }

            override fun onLeftRightArrowHideStatusChanged(isHide: Boolean) {

            }

            // When playback reaches the end, the video seeks back to the window start before the
            // rewind check runs.
            override fun onPlaybackStateEnded() {
                cropVideoView.seekTo(leftProgress)
                videoProgressReset()
            }
        })
        cropVideoView.setCropColor(IxmeRioVideoEditor.customizeData.cropData.cropColor)
        cropVideoView.setCropViewEnabled(isEnabledCrop)
        cropVideoView.setCropViewVisible(isEnabledCrop)
        encodingButton.setText(IxmeRioVideoEditor.customizeData.mainData.confirmButtonTextRes)
        encodingButton.setTextColor(IxmeRioVideoEditor.customizeData.mainData.confirmButtonTextColor)
        encodingButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.confirmButtonBackgroundRes)
        // Checks the window length against the limits, re-read at click time. The toast states the
        // limit in whole seconds using integer division. Encoding starts only when the length is
        // within both limits.
        encodingButton.setOnClickListener {

            IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CONFIRM.name)
            if (rightProgress - leftProgress > IxmeRioVideoEditor.data.getMaxVideoDuration()) {
                customToast.setText(getString(R.string.editor_alert_max_duration_ixmerio, IxmeRioVideoEditor.data.getMaxVideoDuration() / 1000))
                customToast.show()
            } else if (rightProgress - leftProgress < IxmeRioVideoEditor.data.getMinVideoDuration()) {
                customToast.setText(getString(R.string.editor_alert_min_duration_ixmerio, IxmeRioVideoEditor.data.getMinVideoDuration() / 1000))
                customToast.show()
            } else {
                lifecycleScope.launch {
                    encodeVideo()
                }
            }
        }


        // A Uri that could not be read takes the removed-video path through the videoExist
        // observer.
        if (videoUri == null) viewModel.setVideoRemoved()
    }

    override fun onResume() {
        super.onResume()
        // Only local files are checked again on every resume. Camera recordings skip the check.
        if (!isCamera) viewModel.checkFileExist(this)
        // The player is resumed here after onPause paused and released it, and the crop overlay is
        // reset.
        cropVideoView.videoView.onResume()
        cropVideoView.resetCropOverlayView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the marker animation and any pending delayed play when the screen is destroyed.
        animator?.cancel()
        delayPlayJob?.cancel()
    }

    override fun onBackPressed() {
        cancel()
    }

    /**
     * Pauses with reset and releases the player whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        videoPause(isReset = true)
        cropVideoView.videoView.onPause()
        cropVideoView.videoView.release()
    }

    /**
     * For each tool button, a selected state means that effect is applied. Clicking a selected
     * button resets the effect. Otherwise the click toggles between that tool's panel and TRIM.
     */
    internal fun setButtonClickListener() {
        volumeButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_VOLUME.name)
            if (volumeButton.isSelected) {
                volumeSelectView.initialize()
                cropVideoView.initializeVolume()
                volumeButton.isSelected = false
            } else {
                if(viewModel.state.value == VOLUME) {
                    viewModel.setState(TRIM)
                } else {
                    viewModel.setState(VOLUME)
                }
            }
        }

        playbackRateButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_PLAYBACK_SPEED.name)
            // Deselecting speed resets the player, the panel and currentPlaybackRate back to 1x.
            if (playbackRateButton.isSelected) {
                cropVideoView.initializePlaybackRate()
                playbackSelectView.initialize()
                currentPlaybackRate = 1F
                playbackRateButton.isSelected = false
            } else {
                if(viewModel.state.value == SPEED) {
                    viewModel.setState(TRIM)
                } else {
                    viewModel.setState(SPEED)
                }
            }
        }

        cropButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CROP.name)
            // Deselecting crop leaves the CROP panel if it is open, then turns off and resets the
            // crop overlay. Selecting it toggles the panel and turns cropping on.
            if (cropButton.isSelected) {
                if(viewModel.state.value == CROP) {
                    viewModel.setState(TRIM)
                }
                isEnabledCrop = false
                cropVideoView.setCropViewEnabled(isEnabledCrop)
                cropVideoView.setCropViewVisible(isEnabledCrop)
                cropVideoView.resetCropOverlayView()
                cropButton.isSelected = false
            } else {
                if(viewModel.state.value == CROP) {
                    viewModel.setState(TRIM)
                } else {
                    viewModel.setState(CROP)
                }
                isEnabledCrop = true
                cropVideoView.setCropViewEnabled(isEnabledCrop)
                cropVideoView.setCropViewVisible(isEnabledCrop)
                cropButton.isSelected = isEnabledCrop
            }
        }

        filterButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_FILTER.name)
            // Deselecting filter clears it in both the view model and the player.
            if (filterButton.isSelected) {
                resetFilter()
                filterButton.isSelected = false
            } else {
                if(viewModel.state.value == FILTER) {
                    viewModel.setState(TRIM)
                } else {
                    viewModel.setState(FILTER)
                }
            }
        }
    }

    /**
     * The images and backgrounds come from the editor's customization data.
     */
    internal fun setButtonResource() {
        playbackRateButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoPlaybackSpeedButtonRes)
        playbackRateButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoPlaybackSpeedButtonBackgroundRes)
        cropButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoCropButtonRes)
        cropButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoCropButtonBackgroundRes)
        volumeButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoVolumeButtonRes)
        volumeButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoVolumeButtonBackgroundRes)
        filterButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoFilterButtonRes)
        filterButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoFilterButtonBackgroundRes)
    }

    /**
     * Back has three levels. While encoding, it shows the cancel dialog, dismissing any open one
     * first so only one is visible. With a tool panel open, it returns to TRIM. Otherwise it sets
     * a cancelled result and closes.
     */
    private fun cancel() {
        if (viewModel.isEncodingActive) {
            if (encodingCancelDialog.isShowing) encodingCancelDialog.dismiss()
            encodingCancelDialog.show()
        } else if (viewModel.state.value != TRIM) {
            viewModel.setState(TRIM)
        } else {
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }

    /**
     * The filter is cleared in both the view model's selection and the player's rendering.
     */
    private fun resetFilter() {
        viewModel.resetFilter()
        cropVideoView.initializeFilter()
    }
}
