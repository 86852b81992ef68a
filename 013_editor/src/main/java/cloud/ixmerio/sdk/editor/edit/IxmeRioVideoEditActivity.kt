/*
 * Lets the user pick a time window of a video, preview it with mute, playback rate, filters and
 * crop, then encode it and either return the file or pass it to an upload screen. The video uri
 * from the intent goes to the view model and to a length extractor; that length drives a
 * horizontal thumbnail strip with a range seek bar laid over it. The strip's scroll offset
 * (scrollPos) plus the seek bar's selected values give the absolute leftProgress and rightProgress
 * in ms, which are mirrored into cropVideoView. During playback a ValueAnimator moves the
 * playPosition marker, and a coroutine timer checks once per second whether playback has passed
 * the right edge. Encoding state and results come back through view model LiveData observers
 * registered in onCreate.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import java.io.File
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorCameraData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorVideoData
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import cloud.ixmerio.sdk.editor.edit.filter.IxmeRioFilterSelectBottomSheet
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.edit.trim.view.IxmeRioRangeSeekBar
import cloud.ixmerio.sdk.editor.upload.IxmeRioVideoUploadActivity
import cloud.ixmerio.sdk.editor.views.IxmeRioProgressView
import com.arthenica.ffmpegkit.ReturnCode
import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the trim state shared by the scroll listener, the seek bar listener and playback.
 * leftProgress and rightProgress are absolute ms positions in the video, not seek bar values.
 */
class IxmeRioVideoEditActivity : IxmeRioEditorBaseActivity(){
    // bind view
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val backButton by lazy { findViewById<View>(R.id.backButton) }
    internal val cropVideoView by lazy { findViewById<IxmeRioCropVideoView>(R.id.cropVideoView) }
    private val thumbnailRecyclerView by lazy { findViewById<RecyclerView>(R.id.thumbnailRecyclerView) }
    internal val rangeSeekbarContainer by lazy {
        findViewById<FrameLayout>(
            R.id.rangeSeekBarContainer
        )
    }
    private val cutSecondText by lazy {
        findViewById<TextView>(R.id.cutSecondText)
    }
    private val playPosition by lazy { findViewById<ImageView>(R.id.playPosition) }
    /**
     * Disabled while encoding, and enabled again as soon as any encode result arrives.
     */
    internal val encordingButton by lazy { findViewById<Button>(R.id.nextButton) }

    private val filterButton by lazy {
        findViewById<View>(R.id.filterButton)
    }

    /**
     * Flipped by the mute button; onResume redraws the mute icon from this value.
     */
    internal var isMuted: Boolean = false
    private val muteButton by lazy {
        findViewById<ImageView>(R.id.muteButton)
    }

    // 배속 재생
    private val playbackRates = listOf(0.5f, 0.8f, 1.0f, 1.2f, 1.5f, 2.0f)
    /**
     * Must exactly equal an entry of playbackRates, or the rate button ignores clicks because
     * indexOf returns -1. It also divides the marker animation duration.
     */
    internal var currentPlaybackRate = 1.0f
    private val playbackRateButton by lazy {
        findViewById<View>(R.id.playbackRateButton)
    }
    private val playbackRateText by lazy {
        findViewById<TextView>(R.id.playbackRateText)
    }

    private val leftDim by lazy { findViewById<View>(R.id.leftDim) }
    private val rightDim by lazy { findViewById<View>(R.id.rightDim) }
    /**
     * The strip's left inset in px. playPosition margins are offset by it, and a scroll distance
     * of -margin is treated as the strip's start.
     */
    internal val margin by lazy {
        resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) +
                resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_thumb_width)
    }
    /**
     * Pixel width that represents the whole selectable span: maxVideoDuration for long videos, or
     * the full duration otherwise.
     */
    private val maxWidth: Int by lazy {
         this.screenWidth() - margin * 2
    }
    /**
     * One thumbnail per 90 px, using integer division; for example, a maxWidth of 990 gives 11.
     */
    internal val thumbnailItemCount by lazy { maxWidth / 90 }
    /**
     * Each thumbnail is maxWidth / thumbnailItemCount px wide, for example 990 / 11 = 90.
     */
    private val thumbnailAdapter by lazy {
        IxmeRioTrimThumbnailAdapter(
            maxWidth / thumbnailItemCount,
        )
    }
    internal val encodingProgressView by lazy {
        findViewById<IxmeRioProgressView>(
            R.id.encodingProgress
        )
    }

    /**
     * Created and added to rangeSeekbarContainer in initRangeSeekbar, and null before then.
     */
    internal var rangeSeekBar: IxmeRioRangeSeekBar? = null

    /**
     * Read from the "uri" extra, using the typed getParcelableExtra on API 33 and above.
     */
    private val videoUri: Uri? by lazy {
        intent?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableExtra("uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelableExtra("uri")
            }
        }
    }
    /**
     * When true, onResume skips the file-existence check.
     */
    private val isCamera by lazy {
        intent?.getBooleanExtra(CONST_IS_CAMERA, false) ?: false
    }

    /**
     * When true, a successful encode returns the uri directly instead of opening the upload
     * screen.
     */
    private val isOnlyEditor by lazy {
        intent?.getBooleanExtra(CONST_IS_ONLY_EDITOR, false) ?: false
    }

    /**
     * Becomes null if construction throws; onCreate then reports the video as removed.
     */
    private val extractVideoInfo by lazy {
        try {
            IxmeRioExtractVideoInfoUtil(this, videoUri)

        } catch (e: Exception) {
            null
        }
    }

    /**
     * Video length in ms, truncated down to whole seconds: 12,345 ms gives 12.345, then 12, then
     * 12,000. It is 0 when the info is missing.
     */
    private val duration by lazy {
        val value = extractVideoInfo?.videoLength?.toLong() ?: 0L

        val result = BigDecimal((value / 1000.0f).toLong())
        (result.setScale(0).toInt() * 1000).toLong()
    }

    internal val viewModel by lazy {
        IxmeRioVideoEditViewModelInitializer(this)()
    }

    // 스크롤 관련 변수
    private var isOverScaledTouchSlop = false
    private var lastScrollX: Int = 0
    private var mScaledTouchSlop = 0
    /**
     * Ms per px across the whole thumbnail strip, set in initRangeSeekbar and used to turn scroll
     * px into scrollPos.
     */
    private var averageMsPx = 0F //每px所占用的ms毫秒
    /**
     * Px per ms of the visible selection, set at the end of initRangeSeekbar and 0 before then. It
     * positions the marker and the cut guide.
     */
    private var averagePxMs = 0F //每毫秒所占的px
    internal var leftProgress: Long = 0 //视频缩略图轴当前左边刻度
    internal var rightProgress: Long = 0 //视频右边刻度
    /**
     * Ms offset of the strip's scroll, added to the seek bar's selected values to get absolute
     * positions.
     */
    private var scrollPos: Long = 0
    /**
     * Moves the playPosition marker; any old animator is cancelled before a new one starts.
     */
    private var animator: ValueAnimator? = null

    /**
     * Read from the global editor config on every access.
     */
    private val maxVideoDuration
        get() = IxmeRioShortformEditor.data.maxVideoDuration

    private val minVideoDuration
        get() = IxmeRioShortformEditor.data.minVideoDuration

    /**
     * Read when an encode succeeds; if it is still null at that point, FAILED_ENCODING is
     * reported.
     */
    var encodeUri: Uri? = null
    /**
     * Holds the data the upload screen returned without RESULT_OK, and is passed into the next
     * upload intent.
     */
    private var cancelIntent: Intent? = null

    /**
     * An OK result whose const_upload_result is true is forwarded as this activity's result and
     * the activity finishes. An OK result without that flag does nothing, and any other code
     * stores its data as cancelIntent. The launcher is registered at construction, as the Activity
     * Result API requires it be done before the activity starts.
     */
    private val uploadLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.let {
                if (it.getBooleanExtra("const_upload_result", false)) {
                    setResult(Activity.RESULT_OK, it)
                    finish()
                }
            }
        } else {
            cancelIntent = it.data
        }
    }

    /**
     * Update through these setters so the crop view's copy and the activity's copy stay equal.
     */
    private fun setLeftProgress(progress: Long) {
        cropVideoView.leftProgress = progress
        leftProgress = progress
    }

    private fun setRightProgress(progress: Long) {
        cropVideoView.rightProgress = progress
        rightProgress = progress
    }

    /**
     * While encoding, this asks for confirmation: "yes" stops the progress view and the encode but
     * keeps the screen open, and "no" only dismisses the dialog. Otherwise it returns
     * RESULT_CANCELED with the launching intent and finishes.
     */
    private fun cancel() {
        if (viewModel.isEncoding()) {
            // 인코딩중 취소 시노출 dialog
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.ixmerio_alert_encoding_now))
            builder.setPositiveButton(
                getString(R.string.ixmerio_bt_yes)
            ) { dialog, _ ->
                encodingProgressView.cancel()
                viewModel.cancelEncoding()
            }
            builder.setNegativeButton(
                getString(R.string.ixmerio_bt_no)
            ) { dialog, _ ->

            }
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            // 인코딩중 나아닐 시 바로 엑티비티 종료
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
    }

    /**
     * Derives the scroll px from the first visible item, assuming equal item widths: item 3, 90 px
     * wide, left at -20 gives 270 + 20 = 290. With no visible child, width and left are 0, so the
     * result is 0. A first child sitting at left = margin gives -margin.
     */
    private fun getScrollXDistance(): Int {
        val layoutManager = thumbnailRecyclerView.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleChildView = layoutManager.findViewByPosition(position)
        val itemWidth = firstVisibleChildView?.width ?: 0
        return position * itemWidth - (firstVisibleChildView?.left ?: 0)
    }

    // leftPos, rightPos: x positions (px) of the selected range edges on the seek bar
    private fun refreshCutSec(leftPos: Float = 0F, rightPos: Float = 0F) {

        if(averagePxMs > 0) {
            val layoutParams = cutTimeGuide.layoutParams as ConstraintLayout.LayoutParams

            layoutParams.leftMargin = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + leftPos.toInt()
            layoutParams.rightMargin = this.screenWidth() - resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - rightPos.toInt()

            cutTimeGuide.layoutParams = layoutParams
        }

        cutSecondText.text = getString(
            R.string.ixmerio_trim_cut_sec,
            Math.rint(((rightProgress - leftProgress) / 1000f).toDouble()).toInt()
        )
    }

    /**
     * For videos longer than maxVideoDuration, the strip gets proportionally more thumbnails so
     * that maxWidth still covers maxVideoDuration, and scrolling moves that window. For example,
     * 60,000 ms with a 15,000 ms max and 11 items gives 4 × 11 = 44 thumbnails.
     */
    private fun initRangeSeekbar() {

        // This local shadows the property; this.thumbnailItemCount still holds the per-screen
        // count used for the item width below.
        var thumbnailItemCount = thumbnailItemCount
        val duration = duration

        var isMax = false

        if( duration > maxVideoDuration ) {
            isMax = true
            thumbnailItemCount = Math.rint(( ( (duration * 1.0F) / (maxVideoDuration * 1.0F) ) * thumbnailItemCount ).toDouble()).toInt()

        }

        thumbnailRecyclerView.run {

            // Horizontal scrolling is refused while encoding, which freezes scrollPos.
            layoutManager = object : LinearLayoutManager(this@IxmeRioVideoEditActivity, LinearLayoutManager.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return !viewModel.isEncoding()
                }
            }
            addItemDecoration(
                ThumbnailItemDecoration(
                    this@IxmeRioVideoEditActivity,
                    thumbnailItemCount
                )
            )
        }

        // The seek bar spans only the selectable window, so its values are relative to scrollPos.
        if(isMax) {
            rangeSeekBar = IxmeRioRangeSeekBar(
                    context = this,
                    minValue = 0L,
                    maxValue = maxVideoDuration
            ).apply {
                setSelectedMinValue(0L)
                setSelectedMaxValue(maxVideoDuration)
            }
        } else {
            rangeSeekBar = IxmeRioRangeSeekBar(
                    context = this,
                    minValue = 0L,
                    maxValue = duration
            ).apply {
                setSelectedMinValue(0L)
                setSelectedMaxValue(duration)
            }

        }
        rangeSeekBar?.apply {
            setMinCutTime(minVideoDuration)
            setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener)
        }

        rangeSeekbarContainer.addView(rangeSeekBar)
        // At this point averagePxMs is still 0, so the marker lands exactly at the left margin.
        seekToCurrentPositionVideoProgress()
        // Duration divided by the full strip width (item width × local count). For example, 60,000
        // ms over 90 × 44 = 3,960 px is about 15.15 ms/px.
        averageMsPx = duration * 1.0f / (maxWidth / this.thumbnailItemCount * thumbnailItemCount) * 1.0f

        // Thumbnails are taken over the whole video, matching the strip's item count.
        viewModel.getThumbnails(
            context = this,
            startPosition = 0L,
            endPosition = duration,
            thumbnailsCount = thumbnailItemCount,
        )
        setLeftProgress(0L)
        setRightProgress(if (isMax) maxVideoDuration else duration)
        refreshCutSec(0f, 0f)
        // Must run after the progress setters. For example, 990 px / 15,000 ms is 0.066 px/ms.
        averagePxMs = maxWidth * 1.0f / (rightProgress - leftProgress)

    }

    /**
     * Starts from the current position if it lies inside the selection with at least 300 ms left,
     * and from leftProgress otherwise. For example, position 3,000, right edge 9,000, scrollPos 0
     * and 0.066 px/ms give a start at 198 px and 6,000 ms remaining, which becomes 4,000 ms at
     * 1.5x.
     */
    private fun startVideoProgress() {
        playPosition.visibility = View.VISIBLE
        val videoPlayProgress =
            if (cropVideoView.getCurrentPosition() >= leftProgress && rightProgress - cropVideoView.getCurrentPosition() >= 300) {
                cropVideoView.getCurrentPosition()
            } else {
                leftProgress
            }
        val layoutParams = playPosition.layoutParams as ConstraintLayout.LayoutParams
        val start = (videoPlayProgress - scrollPos) * averagePxMs
        val end = (rightProgress - scrollPos) * averagePxMs - playPosition.width

        val duration = rightProgress - videoPlayProgress

        animator?.cancel()
        animator = ValueAnimator.ofFloat(start, end).apply {
            // A negative remaining time is clamped to 0, so the animator jumps straight to its end
            // value.
            val originalDuration = if (duration >= 0) duration else 0L
            val adjustedDuration = (originalDuration / currentPlaybackRate).toLong()
            setDuration(adjustedDuration)
            setInterpolator(LinearInterpolator())
            addUpdateListener { valueAnimator ->
                layoutParams.leftMargin = ceil(
                    margin + (valueAnimator.animatedValue as Float)
                ).toInt()
                layoutParams.rightMargin = margin
                playPosition.layoutParams = layoutParams
            }
        }.also {
            it.start()
        }
    }

    /**
     * Places the marker without animation, using the same start-position rule as
     * startVideoProgress.
     */
    private fun seekToCurrentPositionVideoProgress() {
        playPosition.visibility = View.VISIBLE
        val videoPlayProgress =
            if (cropVideoView.getCurrentPosition() >= leftProgress && rightProgress - cropVideoView.getCurrentPosition() >= 300) {
                cropVideoView.getCurrentPosition()
            } else {
                leftProgress
            }

        val layoutParams = playPosition.layoutParams as ConstraintLayout.LayoutParams

        layoutParams.leftMargin =
            ceil((videoPlayProgress - scrollPos) * averagePxMs).toInt() + margin

        layoutParams.rightMargin = margin

        playPosition.layoutParams = layoutParams
    }

    private var progressResetTimer: Job? = null

    // returns the current timer job, or a new one that is not yet started
    private val progressResetTimerJob: Job
        get() = progressResetTimer?.takeIf { !it.isCancelled && !it.isCompleted }
            ?: lifecycleScope.launch(start = CoroutineStart.LAZY) {
            if (!isActive) {
                cancel()
                return@launch
            }
            try {
                repeat(Int.MAX_VALUE) {
                    val currentState = lifecycle.currentState
                    if (cropVideoView.isPlaying && currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        videoProgressReset()
                    } else {
                        cancel()
                    }
                    delay(1000)
                }
            } catch (e: Exception) {
                // the timer ends quietly on cancellation or failure
            }
        }.also { progressResetTimer = it }

    /**
     * Playback within 300 ms of the right edge restarts from leftProgress, so a play at the end
     * loops back to the selection start.
     */
    private fun videoPlay() {
        if (rightProgress - cropVideoView.getCurrentPosition() < 300) {
            cropVideoView.seekTo(leftProgress)
        }

        cropVideoView.playVideo()
        animator?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        startVideoProgress()
        progressResetTimerJob.cancel()
        // After the cancel, the getter returns a new job that is not yet started, and `start()`
        // begins the once-per-second check.
        progressResetTimerJob.start()
    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {

        // Dims the trim padding on the left. It is hidden at the strip start; for any scrollX ≤ 0,
        // it is shifted right by |scrollX| and narrowed. For example, with padding 16 and scrollX
        // -10, x is 10 and width is 6, with a floor of 0.
        fun calculateLeftDim(scrollX: Int) {

            if (scrollX == -margin) {
                leftDim.visibility = View.GONE
            } else {
                leftDim.visibility = View.VISIBLE
            }
            if (scrollX <= 0) {
                leftDim.x = abs(scrollX).toFloat()

                leftDim.layoutParams =
                    leftDim.layoutParams.apply {
                        width =
                            (resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(scrollX)).coerceAtLeast(0)
                    }
            } else {
                leftDim.x = 0F

                leftDim.layoutParams =
                    leftDim.layoutParams.apply {
                        width =
                            resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
                    }
            }
        }

        fun calculateRightDim(recyclerView: RecyclerView, scrollX: Int) {
            // Px of strip still to the right of the visible area: negative once the strip's end
            // has scrolled inside the RecyclerView.
            val remaining =
                (maxWidth / thumbnailItemCount * thumbnailAdapter.currentList.size) - (scrollX + recyclerView.width)
            // Hidden once the end is a full padding inside the view. Between that and zero, the
            // width shrinks; for example, padding 16 and remaining -5 give 11.
            if (remaining <= -resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)) {
                rightDim.visibility = View.GONE
            } else if (remaining < 0 && remaining >= -resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)) {
                rightDim.visibility = View.VISIBLE
                rightDim.layoutParams =
                    rightDim.layoutParams.apply {
                        width =
                            resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(
                                remaining
                            )
                    }
            } else {
                rightDim.visibility = View.VISIBLE
                rightDim.layoutParams =
                    rightDim.layoutParams.apply {
                        width =
                            resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
                    }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Pauses only for a drag that moved beyond touch slop, not while the scroll is
            // settling to idle.
            if (newState != RecyclerView.SCROLL_STATE_IDLE && isOverScaledTouchSlop) {
                videoPause()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val scrollX = getScrollXDistance()
            isOverScaledTouchSlop = abs(lastScrollX - scrollX) >= mScaledTouchSlop
            if (scrollX == -margin) {
                scrollPos = 0
            }
            lastScrollX = scrollX
            videoPause()
            // Converts scroll px to ms. At the start, margin + scrollX is 0; a scrollX of 290 with
            // margin 40 gives 330 px × 15.15 ≈ 5,000 ms.
            scrollPos = (averageMsPx * (margin + scrollX)).toLong()
            rangeSeekBar?.let {
                setLeftProgress(scrollPos + it.selectedMinValue)
                setRightProgress(scrollPos + it.selectedMaxValue)
                // A selection past the end is shifted left and keeps its length. For example,
                // duration 60,000, scrollPos 46,000 and selection 0–15,000 give 61,000, which is
                // shifted to 45,000–60,000.
                if (rightProgress > duration) {
                    setLeftProgress(leftProgress - (rightProgress - duration))
                    setRightProgress(duration)
                }
            }

            // Shows the new start frame while scrolling.
            cropVideoView.seekTo(leftProgress)

            calculateLeftDim(scrollX)
            calculateRightDim(recyclerView, scrollX)

        }
    }

    /**
     * Maps seek bar values to absolute ms with the same end clamp as onScrolled. On down it pauses
     * and hides the marker. On move it seeks to the dragged thumb for a live preview and updates
     * the guide and text. On up it seeks, then shows and places the marker.
     */
    private val onRangeSeekBarChangeListener =
        IxmeRioRangeSeekBar.OnRangeSeekBarChangeListener { _, minValue, maxValue, action, isMin, pressedThumb, leftPos, rightPos ->

            setLeftProgress(scrollPos + minValue)

            setRightProgress(scrollPos + maxValue)


            if (rightProgress > duration) {
                setLeftProgress(leftProgress - (rightProgress - duration))
                setRightProgress(duration)
            }

            when (action) {

                MotionEvent.ACTION_DOWN -> {
                    videoPause()
                    playPosition.visibility = View.GONE
                }

                MotionEvent.ACTION_UP -> {
                    cropVideoView.seekTo(if (pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                    playPosition.visibility = View.VISIBLE
                    seekToCurrentPositionVideoProgress()
                }

                MotionEvent.ACTION_MOVE -> {
                    cropVideoView.seekTo(if (pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                    refreshCutSec(leftPos, rightPos)
                }

            }
        }

    /**
     * Nullable; a filter button click does nothing when the provider returns null.
     */
    private val filterBottomSheet: IxmeRioFilterSelectBottomSheet? by lazy {
        FilterBottomSheetProvider(this)()
    }

    /**
     * Stops the timer, the player and the marker animation together. Scrolling, seek bar touches,
     * onPause and onProgress all route through here.
     */
    internal fun videoPause() {
        progressResetTimerJob.cancel()
        if (cropVideoView.isPlaying()) {
            cropVideoView.pauseVideo()
        }
        animator?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
    }

    /**
     * Called from the timer. Once playback passes the right edge (capped at duration), it pauses,
     * rewinds to leftProgress and redraws the marker at that position.
     */
    private fun videoProgressReset() {
        val currentPosition = cropVideoView.getCurrentPosition()
        val adjustedDuration = if (rightProgress > duration) duration else rightProgress

        if (currentPosition > adjustedDuration) {
            videoPause()
            cropVideoView.seekTo(leftProgress)
            animator?.let {
                if (it.isRunning) {
                    it.cancel()
                }
            }
            seekToCurrentPositionVideoProgress()
            progressResetTimerJob.cancel()
        }
    }

    private val cutTimeGuide by lazy {
        findViewById<View>(
            R.id.cutTimeGuide
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_edit_ixmerio)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        title = ""

        mScaledTouchSlop = ViewConfiguration.get(this).scaledTouchSlop

        // The view model gets the uri before the observers below are registered.
        viewModel.setVideoUri(this, videoUri)

        viewModel.thumbnailData.observe(this) { bitmaps ->

            thumbnailAdapter.submitList(bitmaps)
        }

        // The crop view receives the uri and the frame bounds only after the view model publishes
        // the video info.
        viewModel.videoInfo.observe(this) {
            cropVideoView.setVideoUri(videoUri)
            cropVideoView.initBounds(it.width, it.height, it.rotationDegrees)
        }

        // A missing file reports REMOVED_VIDEO and then calls cancel, which finishes the activity
        // unless encoding is running.
        viewModel.videoExist.observe(this) { exist ->
            if (!exist) {
                IxmeRioShortformEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO))
                cancel()
            }
        }
        // CANCEL ends silently; any code other than SUCCESS or CANCEL reports FAILED_ENCODING.
        viewModel.encodeResult.observe(this) { (result, info) ->
            encordingButton.isEnabled = true

            if (result == ReturnCode.SUCCESS) {
                val encodeUri = encodeUri
                if (encodeUri == null) {
                    IxmeRioShortformEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                } else {
                    if (isOnlyEditor) {
                        setResult(
                            Activity.RESULT_OK,
                            Intent().apply {
                                // The caller receives the encoded uri under "const_edit_result".
                                putExtra("const_edit_result", encodeUri)
                            }
                        )
                        finish()
                    } else {
                        // In upload mode a success without `info` does nothing further. The upload
                        // screen takes the encoded file and its first frame as an editor result; the
                        // output has the crop's size.
                        if( info != null) {
                            val cropArea = cropVideoView.cropArea
                            val editorResult = IxmeRioEditorResultData(
                                null, Uri.fromFile(File(info.videoPath ?: "")), Uri.fromFile(File(info.thumbnailPath ?: "")),
                                null, null, cropArea.width - cropArea.width % 2, cropArea.height - cropArea.height % 2, info.duration.toLong()
                            )
                            uploadLauncher.launch(
                                IxmeRioVideoUploadActivity.intent(this, editorResult, cancelIntent)
                            )
                        }

                    }
                }
            } else if (result != ReturnCode.CANCEL) {
                IxmeRioShortformEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
            }
        }
        viewModel.encodingProgress.observe(this) {
            encodingProgressView.setProgress(it)
        }
        // True locks the seek bar, the encode button and the play button, and shows the progress
        // view. False hands control back to enableControlsAfterDelay on lifecycleScope.
        viewModel.isEncoding.observe(this) {
            if (it) {
                rangeSeekbarContainer.isEnabled = false
                rangeSeekBar?.isEnabled = false
                encordingButton.isEnabled = false
                encodingProgressView.visibility = View.VISIBLE
                cropVideoView.getPlayButtonView().visibility = View.INVISIBLE
            }

            else {
                // isEncoding이 false로 바뀌었을때 처리할것들
                lifecycleScope.launch {
                    enableControlsAfterDelay()
                }


            }
        }

        // Runs after the observers are set up and before the adapter is attached, and reads
        // duration, which forces the length extraction.
        initRangeSeekbar()

        thumbnailRecyclerView.itemAnimator = null
        thumbnailRecyclerView.adapter = thumbnailAdapter
        thumbnailRecyclerView.addOnScrollListener(onScrollListener)
        thumbnailAdapter.submitList(emptyList())

        backButton.setOnClickListener {
            cancel()
        }

        // The crop view's play and pause callbacks route through videoPlay and videoPause, so the
        // marker and the timer follow the player. onProgress pauses once playback reaches
        // rightProgress.
        cropVideoView.setListener(
            object : IxmeRioCropVideoView.Listener {
                override fun onPrepare() {
                    lifecycleScope.launch {
                        applyPreparedState()
                    }
                }

                override fun onProgress(progress: Long) {
                    if(progress >= rightProgress) {
                        videoPause()
                    }
                }

                override fun onPauseVideo() {

                    videoPause()
                }

                override fun onPlayVideo() {
                    videoPlay()
                }
                override fun onComplete() {
                    playPosition.visibility = View.GONE
                }

            }
        )



        if (IxmeRioShortformEditor.data.visibleActionButton.isUsedMuteButton) {
            muteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.GONE
        }
        muteButton.setOnClickListener {
            isMuted = !isMuted
            if (isMuted) {
                cropVideoView.setVolume(0.0f)
                muteButton.setImageResource(R.drawable.ic_editor_mute_ixmerio)
            } else {
                cropVideoView.setVolume(1.0f)
                muteButton.setImageResource(R.drawable.ic_editor_unmute_ixmerio)
            }
        }

        if (IxmeRioShortformEditor.data.visibleActionButton.isUsedPlaybackRateButton) {
            playbackRateButton.visibility = View.VISIBLE
        } else {
            playbackRateButton.visibility = View.GONE
        }
        // Cycles to the next rate, wrapping around: 2.0 is at index 5, (5 + 1) % 6 = 0, which
        // gives 0.5. videoPlay then restarts the marker animation so its duration uses the new
        // rate.
        playbackRateButton.setOnClickListener {
            val currentIndex = playbackRates.indexOf(currentPlaybackRate)
            if (currentIndex < 0) return@setOnClickListener
            var nextIndex = (currentIndex + 1) % playbackRates.size
            val nextPlaybackRate = playbackRates.getOrNull(nextIndex) ?: return@setOnClickListener
            currentPlaybackRate = nextPlaybackRate
            playbackRateText.text =
                getString(R.string.ixmerio_editor_playback_rate_unit, currentPlaybackRate)
            cropVideoView.playVideo()
            cropVideoView.setPlaybackRate(currentPlaybackRate)
            videoPlay()
        }

        if (IxmeRioShortformEditor.data.visibleActionButton.isUsedFilterButton) {
            filterButton.visibility = View.VISIBLE
        } else {
            filterButton.visibility = View.GONE
        }


        filterButton.setOnClickListener {
            filterBottomSheet?.show()
        }

        encordingButton.setOnClickListener {
            lifecycleScope.launch {
                encodeCurrentCrop()
            }
        }

        // This check on the filter list runs after the config check, so it decides the filter
        // button's final visibility.
        if (IxmeRioVideoEditor.getFilters().isNotEmpty()) {
            filterButton.visibility = View.VISIBLE
        } else {
            filterButton.visibility = View.GONE
        }


        // Missing video info is reported to the view model as a removed video.
        if(extractVideoInfo == null) {
            viewModel.setVideoRemoved()
        }
    }

    /**
     * Non-camera videos are rechecked for existence on every resume. The rate text and mute icon
     * are redrawn from the stored state.
     */
    override fun onResume() {
        super.onResume()

        if (!isCamera) {
            viewModel.checkFileExist(this@IxmeRioVideoEditActivity)
        }

        cropVideoView.getVideoView().onResume()
        playbackRateText.text =
            getString(R.string.ixmerio_editor_playback_rate_unit, currentPlaybackRate)
        if(isMuted){
            muteButton.setImageResource(R.drawable.ic_editor_mute_ixmerio)
        }else{
            muteButton.setImageResource(R.drawable.ic_editor_unmute_ixmerio)
        }
    }

    /**
     * Routes to cancel without calling super, so during encoding a back press asks before
     * stopping, and the activity finishes only through cancel.
     */
    override fun onBackPressed() {
        cancel()
    }

    /**
     * The player is released on pause; onResume resumes the video view again.
     */
    override fun onPause() {
        super.onPause()
        videoPause()
        cropVideoView.getVideoView().release()
        cropVideoView.getVideoView().onPause()
    }


    /**
     * Both builders differ only in the camera flag. CLEAR_TOP together with SINGLE_TOP reuses an
     * existing instance at the top of the task instead of stacking a new one.
     */
    companion object {
        private const val CONST_IS_ONLY_EDITOR = "const_is_only_editor"
        private const val CONST_IS_CAMERA = "const_is_camera"

        fun intent(context: Context, data: IxmeRioVideoEditorVideoData, isOnlyEditor: Boolean = false) =
            Intent(context, IxmeRioVideoEditActivity::class.java).apply {
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("uri", data.uri)
                putExtra(CONST_IS_CAMERA, false)
                putExtra(CONST_IS_ONLY_EDITOR, isOnlyEditor)
            }

        fun intent(context: Context, data: IxmeRioVideoEditorCameraData, isOnlyEditor: Boolean = false) =
            Intent(context, IxmeRioVideoEditActivity::class.java).apply {
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("uri", data.uri)
                putExtra(CONST_IS_CAMERA, true)
                putExtra(CONST_IS_ONLY_EDITOR, isOnlyEditor)
            }
    }
}
