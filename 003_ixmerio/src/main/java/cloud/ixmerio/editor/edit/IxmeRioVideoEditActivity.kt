/*
 * Runs the video trim screen. It loads a picked or recorded video into a crop view and shows a
 * scrolling thumbnail strip under a range seek bar. It turns the strip's scroll offset and the two
 * thumb positions into leftProgress and rightProgress in milliseconds: averageMsPx maps pixels to
 * time and averagePxMs maps time back to pixels for the playhead marker and cut guide. Playback
 * stays inside the selected window through a playhead animation and a polling job that runs once a
 * second. Next prepares an output file and asks the view model to encode, and a successful encode
 * opens the upload screen, whose successful result is passed back to this screen's caller.
 */
package cloud.ixmerio.editor.edit

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import cloud.ixmerio.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.edit.trim.view.IxmeRioRangeSeekBar
import cloud.ixmerio.editor.upload.IxmeRioVideoUploadActivity
import cloud.ixmerio.editor.views.IxmeRioProgressView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode
import cloud.ixmerio.sdk.editor.edit.IxmeRioExtractVideoInfoUtil
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.throttleFirst

import com.arthenica.ffmpegkit.ReturnCode

import java.io.File
import java.math.BigDecimal

import kotlin.math.abs
import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IxmeRioVideoEditActivity : IxmeRioBaseActivity() {
    companion object {
        private const val MIN_CUT_DURATION = 1000L//최소 트림 1초
        private const val MAX_CUT_DURATION = 60000L//최대 트림 60초
        private const val MAX_COUNT_RANGE = 6
        /**
         * The uri and the parcelable are always stored, even when null, but shootFilePath is only
         * added when present, so shootPath reads null when no recorded file was given.
         */
        private fun build(context: Context, uri: Uri?, shootFilePath: String?, parcelable: Parcelable?, flags: Int): Intent {
            val intent = Intent(context, IxmeRioVideoEditActivity::class.java)
            intent.flags = flags
            intent.putExtra("uri", uri)
            if (shootFilePath != null)intent.putExtra("shootFilePath", shootFilePath)
            intent.putExtra("gallery_parcelable", parcelable)
            return intent
        }

        /**
         * CLEAR_TOP with SINGLE_TOP reuses a running instance of this screen instead of stacking a
         * second one on top of it.
         */
        fun buildIntent(context: Context, uri: Uri?, shootFilePath: String?, parcelable: Parcelable?): Intent {
            return build(context, uri, shootFilePath, parcelable, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        /**
         * NEW_TASK lets callers start this screen from a context that is not an Activity.
         */
        fun buildNewTaskIntent(context: Context, uri: Uri?, shootFilePath: String?, parcelable: Parcelable?): Intent {
            return build(context, uri, shootFilePath, parcelable,Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) } //액션바 역할을 명시적으로 지정
    private val btBack: View by lazy { findViewById(R.id.btBack) }
    private val videoViewContainer: View by lazy { findViewById(R.id.videoViewContainer) }
    val cropVideoView: IxmeRioCropVideoView by lazy { findViewById(R.id.cropVideoView) }
    private val thumbnailRecyclerView: RecyclerView by lazy { findViewById(R.id.thumbnailRecyclerView)}
    private val rangeSeekbarContainer: FrameLayout by lazy { findViewById(R.id.rangeSeekBarContainer) } //레이아웃 컨테이너
    private val tvCutSec by lazy { findViewById<TextView>(R.id.tvCutSec) } //트림할 길이
    private val ivPlayPosition by lazy { findViewById<ImageView>(R.id.ivPlayPosition) } //재생 위치
    val btNext by lazy { findViewById<Button>(R.id.btNext) }
    private val leftDim by lazy { findViewById<View>(R.id.leftDim) }
    private val rightDim by lazy { findViewById<View>(R.id.rightDim) }
    /**
     * Pixel inset on each side of the trim area: trim padding plus thumb width. The first and last
     * thumbnails get it as their outer offset, and every scroll-to-time step subtracts it.
     */
    val margin: Int by lazy {
        resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_thumb_width)
    }
    private val maxWidth: Int by lazy { screenWidth() - margin * 2 }//트림 가능한 최대범위
    /**
     * Integer division, so with maxWidth 900 this gives 10 thumbnails, and the adapter below gets
     * 900 / 10 = 90 px per item.
     */
    val thumbnailItemCount: Int by lazy { maxWidth / 90 } // 썸네일 개수
    private val thumbnailAdapter: IxmeRioTrimThumbnailAdapter by lazy { IxmeRioTrimThumbnailAdapter(maxWidth / thumbnailItemCount) }

    val encodingProgressView: IxmeRioProgressView by lazy { findViewById(R.id.encodingProgress) }
    private var rangeSeekBar: IxmeRioRangeSeekBar? = null //트림 범위를 선택하는 좌우끝
    /**
     * On API 33 and newer, the typed getParcelableExtra overload is used.
     */
    private val videoUri: Uri? by lazy { intent?.let { if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getParcelableExtra("uri", Uri::class.java) else it.getParcelableExtra("uri") } }
    private val shootPath: String? by lazy { intent?.getStringExtra("shootFilePath") }


    /**
     * A recorded file path takes priority over the uri. Any exception while building the util
     * yields null, and onCreate then marks the video as removed.
     */
    private val extractVideoInfo: IxmeRioExtractVideoInfoUtil? by lazy {
        //비디오 편집에 필요한 정보(길이 등)를 추출합니다
       try{
           if (!shootPath.isNullOrEmpty()) IxmeRioExtractVideoInfoUtil(this, Uri.fromFile(File(shootPath)))
           else IxmeRioExtractVideoInfoUtil(this, videoUri)
       } catch(e : Exception) {
           null
       }

    }
    /**
     * Truncates the length down to whole seconds. Example: 12345 ms becomes 12.345, then 12, then
     * 12000. A null util gives a duration of 0.
     */
    private val duration: Long by lazy { (BigDecimal(((extractVideoInfo?.videoLength?.toLong() ?: 0L) / 1000f).toLong()).setScale(0).toInt() * 1000).toLong() }

    val viewModel: IxmeRioVideoEditViewModel by lazy { IxmeRioVideoEditViewModel(lifecycle) }


    /**
     * True when the last scroll step moved at least the system touch slop. Only then does a
     * starting drag pause playback.
     */
    private var isOverScaledTouchSlop: Boolean = false
    private var lastScrollX = 0
    private var mScaledTouchSlop = 0

    /**
     * Milliseconds per strip pixel, set in initRangeSeekbar from the full video length over the
     * full strip width.
     */
    private var averageMsPx = 0f//Time per pixel

    /**
     * Pixels per millisecond inside the trim window, used to place the playhead marker and the cut
     * guide.
     */
    private var averagePxMs = 0f//每豪秒所占的像素

    //로컬 동영상을 자르는 데 필요한 시작 및 끝 시간을 지정
    var leftProgress = 0L
    var rightProgress = 0L

    private var isSeeking = false

    /**
     * Time offset in ms added to both seek bar values, so that scrolling the strip slides the trim
     * window through a video longer than 60 s.
     */
    private var scrollPos = 0L


    private var animator: ValueAnimator? = null
    private var progressResetTimerJob: Job? = null

    var encodeUri: Uri? = null //인코딩 결과 uri
    var encodeFile: File? = null //인코딩 결과 file

    /**
     * Data from the last upload screen that closed without success. It is handed to the next
     * upload launch.
     */
    private var cancelIntent:Intent? = null


    /**
     * The screen only closes with RESULT_OK when the upload screen reports uploadResult true, and
     * its data is forwarded unchanged. Any other OK result is ignored, so the user stays here.
     */
    private val uploadLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null && data.getBooleanExtra("uploadResult", false)) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else {
            cancelIntent = result.data
        }
    }


    private val cutTimeGuide by lazy { findViewById<View>(R.id.cutTimeGuide) }

    /**
     * Keeps the trim bounds, the seek position and the edge dims in step with the horizontal
     * scroll of the thumbnail strip.
     */
    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isSeeking = false
            } else {
                isSeeking = true
                if (isOverScaledTouchSlop) {
                    videoPause()
                }
            }
        }

        fun calculateLeftDim(scrollX:Int) {
            // -margin is the resting scroll value, because the first item is offset by margin.
            // There the left dim is hidden, and it narrows as the strip scrolls toward zero.
            if (scrollX == -margin) {
                leftDim.visibility = View.GONE
            } else {
                leftDim.visibility = View.VISIBLE
            }
            if (scrollX <= 0) {
                leftDim.x = abs(scrollX).toFloat()
                val param = leftDim.layoutParams
                param.width = (resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(scrollX)).coerceAtLeast(0)
                leftDim.layoutParams = param
            } else {
                leftDim.x = 0f
                val param = leftDim.layoutParams
                param.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
                leftDim.layoutParams = param
            }
        }
        fun calculateRightDim(recyclerView: RecyclerView,scrollX:Int) {
            // Width of the strip that lies beyond the visible right edge, ignoring the end offset.
            // Once it drops to minus the trim padding the dim is hidden; between that and zero the
            // dim shrinks by that amount.
            val space = maxWidth / thumbnailItemCount * thumbnailAdapter.currentList.size - (scrollX + recyclerView.width)
            if (space <= resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1) {
                rightDim.visibility = View.GONE
            } else if (space < 0 && space >= resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1) {
                rightDim.visibility = View.VISIBLE
                val param = rightDim.layoutParams
                param.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(space)
                rightDim.layoutParams = param
            } else {
                rightDim.visibility = View.VISIBLE
                val param = rightDim.layoutParams
                param.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
                rightDim.layoutParams = param
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // At rest scrollX is -margin, so margin + scrollX is 0 and scrollPos is 0. Example:
            // with averageMsPx 66.7, a 300 px scroll shifts both bounds by about 20000 ms.
            val scrollX = getScrollXDistance()
            isOverScaledTouchSlop = abs(lastScrollX - scrollX) >= mScaledTouchSlop
            if (scrollX == -margin) {
                scrollPos = 0
            }
            lastScrollX = scrollX
            videoPause()
            isSeeking = true
            scrollPos = (averageMsPx * (margin + scrollX)).toLong()
            rangeSeekBar?.let {
                leftProgress = it.selectedMinValue + scrollPos
                rightProgress = it.selectedMaxValue + scrollPos
                // Clamps the window to the video end by sliding it left, which keeps its length.
                // Example: 50000 to 110000 with a 100000 duration becomes 40000 to 100000.
                if (rightProgress > duration) {
                    leftProgress -= (rightProgress - duration)
                    rightProgress = duration
                }
            }
            // Previews the new start of the window while scrolling.
            cropVideoView.seekTo(leftProgress)
            calculateLeftDim(scrollX)
            calculateRightDim(recyclerView,scrollX)
        }
    }


    /**
     * The label shows the rounded right seconds minus the rounded left seconds. Example: 15600 and
     * 2400 give 16 - 2 = 14. The guide margins are skipped until averagePxMs has been set.
     */
    private fun refreshCutSec(leftPos: Float = 0f, rightPos: Float = 0f) {
        if (averagePxMs > 0) {
            val cutTimeGuideParam = cutTimeGuide.layoutParams as ConstraintLayout.LayoutParams
            cutTimeGuideParam.leftMargin = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + (leftPos).toInt()
            cutTimeGuideParam.rightMargin = screenWidth() - resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - (rightPos).toInt()
            cutTimeGuide.layoutParams = cutTimeGuideParam
        }
        tvCutSec.text = getString(R.string.ixmerio_trim_cut_sec, (round((rightProgress / 1000f).toDouble()).toFloat().toInt() - round((leftProgress / 1000f).toDouble()).toFloat()).toInt())
    }

    /**
     * Seek bar values are relative to the visible window, so scrollPos is added and the result is
     * clamped to duration exactly as in onScrolled.
     */
    private val onRangeSeekBarChangeListener = IxmeRioRangeSeekBar.OnRangeSeekBarChangeListener { bar, minVal, maxVal, action, isMin, pressedThumb, leftPinValue, rightPinValue ->
        leftProgress = minVal + scrollPos
        rightProgress = maxVal + scrollPos
        if (rightProgress > duration) {
            leftProgress -= (rightProgress - duration)
            rightProgress = duration
        }
        when (action) {
            // DOWN pauses playback, MOVE sends throttled seeks to the dragged thumb's time and
            // redraws the label, and UP does one exact seek to the final thumb time.
            MotionEvent.ACTION_DOWN -> {
                isSeeking = false
                videoPause()
            }
            MotionEvent.ACTION_UP -> {
                isSeeking = false
                cropVideoView.seekTo(if (pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
            }
            MotionEvent.ACTION_MOVE -> {
                isSeeking = true
                seekToThrottle(if (pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                refreshCutSec(leftPinValue, rightPinValue)
            }
            else -> {}
        }
    }

    /**
     * Limits seeks during a drag through throttleFirst with a 100 ms window on lifecycleScope, so
     * the player is not flooded with one seek per move event.
     */
    private val seekToThrottle = throttleFirst<Long>(100, lifecycleScope) {
        "SEND_COMMENT".debugIxmeRioLog()
        cropVideoView.seekTo(it)
    }


    /**
     * Animates the marker linearly from the current play time to the right bound over the
     * remaining milliseconds, so it keeps pace with playback. Example: left 2000, right 12000,
     * scrollPos 0, averagePxMs 0.015 moves it from 30 px to 180 px over 10000 ms.
     */
    private fun startVideoProgress() {
        if (ivPlayPosition.visibility == View.GONE) {
            ivPlayPosition.visibility = View.VISIBLE
        }
        var leftProgressValue = leftProgress
        // Playback already past the left bound starts the marker from the current position rather
        // than from the window start.
        if (cropVideoView.getCurrentPosition() >= leftProgress) {
            leftProgressValue = cropVideoView.getCurrentPosition()
        }
        val params = ivPlayPosition.layoutParams as ConstraintLayout.LayoutParams
        val from = ((leftProgressValue - scrollPos) * averagePxMs).toInt()
        val to = ((rightProgress - scrollPos) * averagePxMs).toInt()
        var animationDuration = (rightProgress - scrollPos) - ((leftProgressValue - scrollPos))
        // A negative span, reached when the position is past the right bound, is clamped to a
        // zero-length animation.
        if (animationDuration < 0) animationDuration = 0
        animator = ValueAnimator.ofInt(from, to).setDuration(animationDuration)
        animator?.interpolator = LinearInterpolator()
        animator?.addUpdateListener {
            params.leftMargin = margin + it.animatedValue as Int
            ivPlayPosition.layoutParams = params
        }
        animator?.start()
    }

    /**
     * Checks once a second whether playback has run past the right bound. The job cancels itself
     * as soon as the video is not playing or the screen is below RESUMED, and the catch absorbs
     * the cancellation raised by delay.
     */
    private fun getProgressResetTimerJob() = lifecycleScope.launch {
        if (!isActive) {
            cancel()
            return@launch
        }
        try {
            repeat(Int.MAX_VALUE) {
                val currentState = lifecycle.currentState
                val playing = cropVideoView.isPlaying()
                if (playing && currentState.isAtLeast(Lifecycle.State.RESUMED))
                    videoProgressReset()
                else
                    cancel()
                delay(1000)
            }
        } catch (e: Exception) {
        }

    }

    private fun videoPlay() {
        // When fewer than 300 ms remain before the right bound, playback restarts from the left
        // bound instead of ending at once.
        if (rightProgress.toInt() - cropVideoView.getCurrentPosition() < 300) {
            cropVideoView.seekTo(leftProgress)
        }
        cropVideoView.playVideo()
        // Any running marker animation is stopped before a new one starts from the current
        // position.
        ivPlayPosition.clearAnimation()
        animator?.let { if (it.isRunning) it.cancel() }
        startVideoProgress()
        progressResetTimerJob?.cancel()
        progressResetTimerJob = getProgressResetTimerJob()
    }

    fun videoPause() {
        isSeeking = false
        progressResetTimerJob?.cancel()
        val playing = cropVideoView.isPlaying()
        if (playing)
            cropVideoView.pauseVideo()
        if (ivPlayPosition.visibility == View.VISIBLE)
            ivPlayPosition.visibility = View.GONE
        ivPlayPosition.clearAnimation()
        animator?.let { if (it.isRunning) it.cancel() }

    }

    /**
     * Compares against the smaller of rightProgress and duration. Once past it, playback stops and
     * rewinds to the window start.
     */
    private fun videoProgressReset() {
        val currentPos = cropVideoView.getCurrentPosition()
        val compareProgress = if (rightProgress > duration) duration else rightProgress
        if (currentPos > compareProgress) {
            videoPause()
            cropVideoView.seekTo(leftProgress)
            ivPlayPosition.clearAnimation()
            animator?.let { if (it.isRunning) it.cancel() }
            progressResetTimerJob?.cancel()
        }
    }

    /**
     * Assumes every thumbnail has the same width and returns 0 when nothing is laid out. Example:
     * first visible position 3, width 90, left -20 gives 3 * 90 + 20 = 290.
     */
    private fun getScrollXDistance(): Int { //썸네일 목록의 가로 스크롤 거리
        val layoutManager = thumbnailRecyclerView.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleChildView = layoutManager.findViewByPosition(position) ?: return 0
        val itemWidth = firstVisibleChildView.width
        return position * itemWidth - firstVisibleChildView.left
    }

    private fun initRangeSeekbar() {
        val minVal = 0;
        val maxVal : Long

        val thumbnailCount: Int
        var isOverMax = false




        // Videos up to 60 s fit the strip exactly. Longer ones cap the seek bar at 60 s and
        // lengthen the strip in proportion. Example: 150000 ms with 10 items per screen gives
        // round(2.5 * 10) = 25 thumbnails.
        if (duration <= MAX_CUT_DURATION) {
            thumbnailCount = thumbnailItemCount
            maxVal = duration
        }else{
            isOverMax = true
            thumbnailCount = round((1f * duration / MAX_CUT_DURATION * thumbnailItemCount).toDouble()).toFloat().toInt() // 60초 이상 영상인 경우, 60초의 비율에 맞춰 썸네일 갯수를 나타낸다
            maxVal = MAX_CUT_DURATION
        }



        // Horizontal scrolling is blocked while an encode runs, so the trim window cannot change
        // under it.
        thumbnailRecyclerView.layoutManager = object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return !viewModel.isEncoding()
            }
        }
        // 양 끝 썸네일에 여백
        thumbnailRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                if (position == 0) outRect.left = margin
                // The end offsets let the strip scroll until its first and last thumbnails line up
                // with the trim area edges.
                if (position == thumbnailCount - 1) outRect.right = margin
            }
        })

        if(isOverMax) {
           rangeSeekBar = IxmeRioRangeSeekBar(this, minVal.toLong(), maxVal.toLong())
            rangeSeekBar?.setSelectedMinValue(0L) // 0
            rangeSeekBar?.setSelectedMaxValue(MAX_CUT_DURATION)
        } 	else { //max 이하
            rangeSeekBar = IxmeRioRangeSeekBar(this, minVal.toLong(), maxVal)
            rangeSeekBar?.setSelectedMinValue(minVal.toLong())
            rangeSeekBar?.setSelectedMaxValue(maxVal)
        }


        rangeSeekBar?.let {
            it.setMinCutTime(MIN_CUT_DURATION)
            it.isNotifyWhileDragging = true //왼쪽 또는 오른쪽 핀을 드래그 도중 여부 -> true
            it.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener)

        }
        rangeSeekbarContainer.addView(rangeSeekBar)


        // Example: maxWidth 900, 10 items per screen and 25 thumbnails give a 2250 px strip, so
        // 150000 ms gives averageMsPx of about 66.7.
        val srSeekBarWidth = maxWidth / thumbnailItemCount * thumbnailCount // 썸네일 목록의 전체 폭
        averageMsPx = (duration * 1f / srSeekBarWidth.toFloat() * 1f)//Time per pixel 픽셀당 시간
        viewModel.getThumbnails(this, minVal.toLong(), duration, thumbnailCount)
        leftProgress = minVal.toLong()
        rightProgress = if(isOverMax)MAX_CUT_DURATION  else maxVal
        refreshCutSec()
        // Must come after rightProgress is set. For a 60000 ms window over 900 px this gives 0.015
        // px per ms. The refreshCutSec call above runs while this is still 0, so only the label is
        // drawn.
        averagePxMs = (maxWidth.toFloat() * 1.0f / (rightProgress - leftProgress))//每豪秒所占的像素
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ixmerio_video_edit_ixmerio)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false) // 액션바 타이틀 백 버튼 설정
        title = ""
        mScaledTouchSlop = ViewConfiguration.get(this).scaledTouchSlop


        // A recorded path sends the uri through setShootUri, otherwise through setVideoUri. Either
        // way, the crop view plays the uri.
        videoUri?.let { uri ->
            if (!shootPath.isNullOrEmpty()) {
                viewModel.setShootUri(this, uri, shootPath ?: "")
            } else {
                viewModel.setVideoUri(this, uri)
            }
            cropVideoView.setVideoUri(uri)
        }


        viewModel.thumbnailData.observe(this) { result ->
            thumbnailAdapter.submitList(result)
        }

        viewModel.videoInfo.observe(this) { video ->
            cropVideoView.initBounds(video.width, video.height, video.rotationDegrees)
        }


        // A missing source file reports an error to the editor handler and leaves through cancel.
        viewModel.videoExist.observe(this) { exist ->
            if (!exist) {
                IxmeRioVideoEditor.handler.onError(
                    IxmeRioCommonError(IxmeRioCommonErrorCode.REMOVED_VIDEO, getString(R.string.ixmerio_toast_encoding_video_was_not_exist))
                )
                cancel()
            }
        }

        // Next is re-enabled for every result. A cancelled encode is silent, and any other failure
        // is reported as an encoding error.
        viewModel.encodeResult.observe(this) { result ->
            btNext.isEnabled = true
            if (result.code == ReturnCode.SUCCESS) {
                if (encodeUri == null) {
                    IxmeRioVideoEditor.handler.onError(
                        IxmeRioCommonError(IxmeRioCommonErrorCode.FAILED_ENCODING, getString(R.string.ixmerio_toast_encoding_uri_was_not_created))
                    )
                } else {
                    // Passes any stored cancelIntent along so the upload screen gets back the data
                    // from its previous cancelled run.
                    uploadLauncher.launch(IxmeRioVideoUploadActivity.buildIntent(this@IxmeRioVideoEditActivity, result, cancelIntent))
                }
            } else if (result.code != ReturnCode.CANCEL) {
                IxmeRioVideoEditor.handler
                    .onError(IxmeRioCommonError(IxmeRioCommonErrorCode.FAILED_ENCODING, getString(R.string.ixmerio_toast_encoding_fail)))
            }
        }

        viewModel.encodingProgress.observe(this) { progress ->
            encodingProgressView.setProgress(progress)
        }

        viewModel.isEncoding.observe(this) { encoding ->
            rangeSeekbarContainer.isEnabled = !encoding
            rangeSeekBar?.isEnabled = !encoding
        }

        // Registered after the observers. This call also forces duration and, through it, the
        // video info extraction.
        initRangeSeekbar()

        // Item animations are turned off so inserted thumbnails do not move the strip while its
        // scroll offset is turned into time.
        thumbnailRecyclerView.itemAnimator = null
        thumbnailRecyclerView.adapter = thumbnailAdapter
        thumbnailRecyclerView.addOnScrollListener(onScrollListener)

        thumbnailAdapter.submitList(emptyList())

        btBack.setOnClickListener {
            cancel()
        }

        viewModel.isEncoding.observe(this) { cropVideoView.isEnabled = !it }
        cropVideoView.setListener(object : IxmeRioCropVideoView.Listener {
            override fun onPrepare() {}

            override fun onProgress(progress: Long) {
                // Stops playback once it reaches the right trim bound.
                if (progress >= rightProgress) {
                    videoPause()
                }
            }

            override fun onPauseVideo() {
                videoPause()
            }

            override fun onPlayVideo() {
                videoPlay()
            }

            // After playback ends, the marker is hidden and the player rewinds to the window
            // start.
            override fun onComplete() {
                ivPlayPosition.visibility = View.GONE
                cropVideoView.seekTo(leftProgress)
            }
        })


        btNext.setOnClickListener {
            // The output file is created on the IO dispatcher before the encode request runs back
            // on the lifecycle scope.
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    prepareEncodeTarget()
                }
                runEncodeRequest(this@IxmeRioVideoEditActivity)
            }
        }

        // A failed extraction marks the video as removed in the view model.
        if (extractVideoInfo == null) {
            viewModel.setVideoRemoved()
        }

    }

    override fun onResume() {
        super.onResume()
        // Rechecks the source file on each resume, so a file deleted while the screen was in the
        // background is reported through videoExist.
        viewModel.checkFileExist(this)
    }

    override fun onBackPressed() {
        cancel()
    }

    override fun onPause() {
        super.onPause()
        videoPause()
    }

    /**
     * During an encode the user must confirm, and Yes cancels both the progress view and the
     * encode without closing the screen. Otherwise the screen closes with RESULT_CANCELED and its
     * launching intent.
     */
    private fun cancel() {
        if (viewModel.isEncoding()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.ixmerio_alert_encoding_now))
            builder.setPositiveButton(getString(R.string.ixmerio_bt_yes)) { dialog, id ->
                encodingProgressView.cancel()
                viewModel.cancelEncoding()
            }
            builder.setNegativeButton(getString(R.string.ixmerio_bt_no)) { dialog, id ->
            }
            val dialog = builder.create()
            dialog.show()
        } else {
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
    }


}
