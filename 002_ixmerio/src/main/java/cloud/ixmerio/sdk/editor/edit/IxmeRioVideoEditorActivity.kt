/*
 * Runs the video editor screen: the user trims a clip with a scrolling thumbnail strip and a range
 * seek bar, can switch into crop, volume, filter or playback-speed modes, and confirms to start
 * encoding. The view model's LiveData values (thumbnails, video info, existence, encoding progress
 * and result, selected filter, editor state) drive the views, and the state observer always hides
 * every panel before showing the one for the new state. Seek-bar callbacks turn window-relative
 * times into absolute leftProgress and rightProgress by adding scrollPos, which the strip's scroll
 * listener keeps up to date, and each assignment is also pushed into the crop video view. A
 * ValueAnimator moves the play-position marker using the pixels-per-millisecond factor, while
 * single-slot coroutine jobs schedule delayed replay and marker reveal, each one cancelled before
 * it is replaced. Outside code can close any open instance through the companion's finish, which
 * feeds a static LiveData this activity observes.
 */
package cloud.ixmerio.sdk.editor.edit

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.applyBottomInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.applyTopInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog
import cloud.ixmerio.sdk.common.view.IxmeRioCustomToast
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.IxmeRioEditorCameraData
import cloud.ixmerio.sdk.editor.IxmeRioEditorLocalData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.round

/**
 * Many members are internal so that the helpers receiving this activity (the listener and callback
 * factories) can read and change the player, the trim range and the buttons from inside the same
 * module.
 */
class IxmeRioVideoEditorActivity : IxmeRioEditorBaseActivity() {

    /**
     * Holds the intent extra keys and a process-wide close signal, so callers can open or close
     * the editor without holding a reference to an instance.
     */
    companion object {
        private const val CONST_URI = "const_uri"
        private const val CONST_IS_CAMERA = "const_is_camera"
        /**
         * Static, so a value set from anywhere reaches whichever instance registered on it in
         * onCreate.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()

        /**
         * With CLEAR_TOP and SINGLE_TOP an existing instance in the task is brought forward, and
         * the activities above it are cleared rather than a second editor being stacked. The
         * camera flag is false, so onResume checks on every resume that the picked file still
         * exists.
         */
        fun intent(context: Context, data: IxmeRioEditorLocalData): Intent {
            return Intent(context, IxmeRioVideoEditorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(CONST_URI, data.uri)
                putExtra(CONST_IS_CAMERA, false)
            }
        }

        /**
         * Marks the source as a camera recording, which makes onResume skip the file-existence
         * check.
         */
        fun intent(context: Context, data: IxmeRioEditorCameraData): Intent {
            return Intent(context, IxmeRioVideoEditorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(CONST_URI, data.uri)
                putExtra(CONST_IS_CAMERA, true)
            }
        }

        /**
         * LiveData.setValue may only be called on the main thread, so callers on other threads go
         * through postValue, which delivers the value on the main thread later.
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
     * Every lazy view lookup resolves on first access and needs setContentView to have run, so
     * none of these may be touched before onCreate.
     */
    private val trimToolbar: View by lazy { findViewById(R.id.toolbar) }
    private val titleView by lazy { findViewById<TextView>(R.id.toolbar_title) }
    private val backButton by lazy { findViewById<ImageView>(R.id.toolbar_back) }

    internal val cropVideoView: IxmeRioCropVideoView by lazy { findViewById(R.id.crop_video_view) }

    private val thumbnailRecyclerView: RecyclerView by lazy { findViewById(R.id.thumbnails) }
    private val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    internal val rangeSeekbarContainer: FrameLayout by lazy { findViewById(R.id.container_range_seekbar) }
    private val cutSecondText: TextView by lazy { findViewById(R.id.cut_time_textview) }
    private val trimmingView: View by lazy { findViewById(R.id.trimming_view) }

    private val cropSelectView: IxmeRioCropSelectView by lazy { findViewById(R.id.crop_select_view) }
    private val parentView: ConstraintLayout by lazy { findViewById(R.id.parent_view) }

    internal val volumeSelectView: IxmeRioVolumeSelectView by lazy { findViewById(R.id.volume_select_view) }
    internal val filterSelectView: IxmeRioFilterSelectView by lazy { findViewById(R.id.filter_select_view) }
    internal val playbackSelectView: IxmeRioPlaybackSelectView by lazy { findViewById(R.id.playback_select_view) }

    private val cropToolbar: IxmeRioFilterBaseToolbar by lazy { findViewById(R.id.toolbar_crop_container) }
    private val volumeToolbar: IxmeRioFilterBaseToolbar by lazy { findViewById(R.id.toolbar_volume_container) }
    private val filterToolbar: IxmeRioFilterBaseToolbar by lazy { findViewById(R.id.toolbar_filter_container) }
    private val playbackToolbar: IxmeRioFilterBaseToolbar by lazy { findViewById(R.id.toolbar_playback_container) }

    internal val playPosition: View by lazy { findViewById(R.id.play_position_view) }

    private val buttonMultiContainer: View by lazy { findViewById(R.id.buttons_multi_container) }
    private val buttonSingleContainer: View by lazy { findViewById(R.id.buttons_single_container) }

    internal val encodingButton: TextView by lazy { findViewById(R.id.encoding_button) }

    /**
     * Divides both the marker animation length and the displayed cut seconds, so 2f halves both.
     * restorePlaybackRateState resets it to 1f.
     */
    internal var currentPlaybackRate = 1f

    /**
     * Resolved on every read: a negative buttonTotalCount (the -1 default) or a count above 1
     * selects the multi-button layout, while 0 or 1 selects the single-button layout. The three
     * other button getters follow the same rule.
     */
    private val playbackRateButton: ImageView?
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) {
                playbackRateMultiButton
            } else {
                playbackRateSingleButton
            }
        }
    private val playbackRateMultiButton: ImageView by lazy { findViewById(R.id.playback_rate_button) }
    private val playbackRateSingleButton: ImageView by lazy { findViewById(R.id.playback_rate_single_button) }

    /**
     * 0f means muted; the current value seeds the volume panel and the volume toolbar.
     */
    internal var volumeRate = 1f
    private val isMuted: Boolean
        get() = volumeRate == 0f

    internal val volumeButton: ImageView?
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) {
                volumeMultiButton
            } else {
                volumeSingleButton
            }
        }
    private val volumeMultiButton: ImageView by lazy { findViewById(R.id.volume_button) }
    private val volumeSingleButton: ImageView by lazy { findViewById(R.id.volume_single_button) }

    internal val cropButton: ImageView?
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) {
                cropMultiButton
            } else {
                cropSingleButton
            }
        }
    private val cropMultiButton: ImageView by lazy { findViewById(R.id.crop_button) }
    private val cropSingleButton: ImageView by lazy { findViewById(R.id.crop_single_button) }

    internal val filterButton: ImageView?
        get() {
            return if (buttonTotalCount < 0 || buttonTotalCount > 1) {
                filterMultiButton
            } else {
                filterSingleButton
            }
        }
    private val filterMultiButton: ImageView by lazy { findViewById(R.id.filter_button) }
    private val filterSingleButton: ImageView by lazy { findViewById(R.id.filter_single_button) }

    internal val leftDim: View by lazy { findViewById(R.id.left_dim) }
    internal val rightDim: View by lazy { findViewById(R.id.right_dim) }

    /**
     * Trim padding in pixels. It is added to the marker's left margin so that time zero lines up
     * with the inset start of the strip.
     */
    internal val margin: Int by lazy { resources.getDimensionPixelSize(R.dimen.ixmerio_video_edit_trim_padding) }
    /**
     * Pixel width that stands for the whole selectable window; both conversion factors are derived
     * from it in initRangeSeekbar.
     */
    internal val maxWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.ixmerio_video_edit_trim_max_width) }
    /**
     * Number of thumbnails that fill maxWidth when the whole clip fits inside the window.
     */
    internal val thumbnailItemCount: Int by lazy { resources.getInteger(R.integer.ixmerio_video_edit_trim_item_count) }

    internal val thumbnailAdapter by lazy { IxmeRioTrimThumbnailAdapter() }
    /**
     * A getter rather than a cached value, so each read sees the current global editor data.
     */
    private val maxVideoDuration get() = IxmeRioVideoEditor.data.maxVideoDuration
    private val minVideoDuration get() = IxmeRioVideoEditor.data.minVideoDuration

    internal val encodingProgressView: IxmeRioEditorProgressView by lazy { findViewById(R.id.encoding_progress_view) }


    /**
     * Stays -1 until other code in the module sets it; the button and container getters choose
     * their views from it at the moment they are read.
     */
    internal var buttonTotalCount: Int = -1
        get() = field
        set(value) {
            field = value
        }

    /**
     * Built and added to its container in initRangeSeekbar, so it is null before that call.
     */
    internal var rangeSeekBar: IxmeRioRangeSeekBar? = null

    private val customToast by lazy { IxmeRioCustomToast.instance(this) }

    /**
     * A null URI leads onCreate to mark the video as removed, which closes the screen through the
     * videoExist observer.
     */
    internal val videoUri: Uri? by lazy { intent.getParcelableExtra(CONST_URI) }
    private val isCamera: Boolean by lazy { intent.getBooleanExtra(CONST_IS_CAMERA, false) }
    /**
     * The first read queries the view model synchronously for video info, and falls back to 0 when
     * none is returned. The value is in milliseconds, since the toasts divide the same limits by
     * 1000 to show seconds.
     */
    internal val duration: Long by lazy {
        viewModel.getVideoInfoWithThumnail(videoUri)?.duration ?: 0
    }

    /**
     * Constructed directly for this activity instance rather than obtained through a
     * ViewModelProvider.
     */
    internal val viewModel: IxmeRioVideoEditorViewModel by lazy { IxmeRioVideoEditorViewModel(this) }

    /**
     * duration is captured when the dialog is first built, which happens on the first cancel
     * during encoding.
     */
    private val encodingCancelDialog by lazy {
        IxmeRioCommonDialog(this).apply {
            setEncodingCancelDialog(this@IxmeRioVideoEditorActivity, duration)
        }
    }

    /**
     * Milliseconds per strip pixel. Multiplying it by the strip's horizontal scroll distance gives
     * scrollPos.
     */
    private var averageMsPx = 0f
    /**
     * Pixels per millisecond inside the visible window, used to place the marker. It stays 0 until
     * the end of initRangeSeekbar.
     */
    private var averagePxMs = 0f

    // Keeps the crop view's trim range in sync
    internal var leftProgress = 0L
        set(value) {
            // Pushing into the crop view before storing keeps playback bounds in step with every
            // assignment, including the clamp in the range listener.
            cropVideoView.leftProgress = value
            field = value
        }
    internal var rightProgress = 0L
        set(value) {
            cropVideoView.rightProgress = value
            field = value
        }
    /**
     * Time offset of the scrolled strip in ms. The range listeners add it to seek-bar values to
     * get absolute times, and the marker code subtracts it to get on-screen positions.
     */
    internal var scrollPos = 0L
    /**
     * At most one marker animation runs at a time; the previous one is cancelled before a new one
     * is assigned, and again in onDestroy.
     */
    private var animator: ValueAnimator? = null
    /**
     * A SUCCESS result while this is still null is reported as an encoding failure.
     */
    internal var encodeUri: Uri? = null

    /**
     * Holds the single pending delayed-play coroutine. Every scheduling site cancels the old job
     * before launching a new one, so only the latest touch decides when playback resumes.
     */
    internal var delayPlayJob: Job? = null
    /**
     * Same single-slot rule for the job that re-shows the play-position marker after a seek.
     */
    private var delayVisiblePositionJob: Job? = null

    private val cutTimeGuide: View by lazy { findViewById(R.id.cut_time_view) }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_video_edit_ixmerio)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        title = ""

        // Starts loading for the URI. LiveData hands its latest value to observers registered
        // later once the activity is started, so registering them below does not lose results.
        viewModel.setVideoUri(this@IxmeRioVideoEditorActivity, videoUri)

        viewModel.thumbnailData.observe(this) {
            thumbnailAdapter.submitList(it)
        }

        // The width, height and rotation go to the crop view so its bounds match the orientation
        // in which the video is shown.
        viewModel.videoInfo.observe(this) { videoInfo ->
            cropVideoView.setVideoUri(videoUri)
            cropVideoView.initBounds(videoInfo.width, videoInfo.height, videoInfo.rotationDegrees)
        }

        // Reached when the file is missing at start, when the URI is null, or when the resume
        // check fails. The handler gets REMOVED_VIDEO, and the activity finishes with
        // RESULT_CANCELED.
        viewModel.videoExist.observe(this) {
            if (!it) {
                IxmeRioVideoEditor.handler.onError(
                    this@IxmeRioVideoEditorActivity,
                    IxmeRioCommonError(
                        IxmeRioCommonErrorData.REMOVED_VIDEO
                    )
                )
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        }
        observeEncodingResult()
        viewModel.encodingProgress.observe(this) {
            encodingProgressView.setProgress(it)
        }
        // While encoding, every editing input is disabled and progress is shown. false hands
        // cleanup to runEncodingFinished in a coroutine, and a null value is ignored.
        viewModel.isEncoding.observe(this) {
            when (it) {
                true -> {
                    rangeSeekbarContainer.isEnabled = false
                    rangeSeekBar?.isEnabled = false
                    encodingButton.isEnabled = false
                    playbackRateButton?.isEnabled = false
                    volumeButton?.isEnabled = false
                    cropButton?.isEnabled = false
                    filterButton?.isEnabled = false
                    cropVideoView.setCropViewEnabled(false)
                    encodingProgressView.visibility = View.VISIBLE
                }
                false -> {
                    lifecycleScope.launch {
                        runEncodingFinished(coroutineContext)
                    }
                }
                else -> {}
            }
        }

        observeFirstFrame()
        observeSelectFilter()
        observeEditorState()

        // Unqualified finish inside the activity resolves to the instance's own Activity.finish,
        // not the companion method, so the signal closes this screen.
        closeLiveData.observeForStatic(this, 50L) {
            finish()
        }
        lifecycleScope.launch {
            loadInitialFrames(coroutineContext)
        }
        // Reads duration, which fetches video info synchronously on first use, and builds the seek
        // bar before the strip gets its adapter.
        initRangeSeekbar()
        // Without an item animator, replacing the thumbnail list does not animate item changes.
        thumbnailRecyclerView.itemAnimator = null
        thumbnailRecyclerView.adapter = thumbnailAdapter
        thumbnailRecyclerView.addOnScrollListener(onScrollListener)
        // Starts with an empty strip; the thumbnailData observer replaces the list when thumbnails
        // arrive.
        thumbnailAdapter.submitList(emptyList())
        initCropSelectView()
        initVolumeSelectView()
        initPlaybackSelectView()

        titleView.apply {
            setText(IxmeRioVideoEditor.customizeData.mainData.titleTextRes)
            setTextColor(IxmeRioVideoEditor.customizeData.mainData.titleTextColor)
            setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                IxmeRioVideoEditor.customizeData.mainData.titleTextSize
            )
        }
        backButton.apply {
            setImageResource(IxmeRioVideoEditor.customizeData.mainData.backButtonRes)
            setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.backButtonBackgroundRes)
            // The close event is reported first. cancel then either reopens the encoding dialog,
            // backs out of the current mode, or finishes.
            setOnClickListener {
                IxmeRioVideoEditor.handler.onEvent(
                    this@IxmeRioVideoEditorActivity,
                    IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CLOSE.name
                )
                cancel()
            }
        }
        playPosition.apply {
            this.setCornerRounded(2.toDp(this@IxmeRioVideoEditorActivity))
            setBackgroundColor(IxmeRioVideoEditor.customizeData.mainData.trimColor)
        }

        cropVideoView.setListener(cropVideoListener(this@IxmeRioVideoEditorActivity))
        cropVideoView.setCropColor(IxmeRioVideoEditor.customizeData.cropData.cropColor)
        // Crop interaction starts off unless the crop button is already selected; a view's
        // selected flag defaults to false.
        cropVideoView.setCropViewEnabled(cropButton?.isSelected == true)
        cropVideoView.setCropViewVisible(cropButton?.isSelected == true)
        initEncodingButton()

        if (videoUri == null) {
            //파일을 찾을수 없게 설정
            viewModel.setVideoRemoved()
        }
        // Applied last, once all the views it pads have been resolved.
        initMargin()
    }

    private fun observeEncodingResult() {
        // The pair is destructured; a null result is ignored, and CANCEL does nothing. SUCCESS
        // dismisses the cancel dialog if it is open, sets RESULT_OK with the result under
        // "const_edit_result" and calls onSuccess. Any other code is reported as FAILED_ENCODING.
        viewModel.encodeResult.observe(this) { (returnCode, result) ->
            if (result == null) {
                return@observe
            }
            when (returnCode) {
                ReturnCode.SUCCESS -> {
                    if (encodeUri == null) {
                        notifyEncodingError()
                        return@observe
                    }
                    if (encodingCancelDialog.isShowing) {
                        encodingCancelDialog.dismiss()
                    }
                    val intent = Intent().apply {
                        putExtra("const_edit_result", result)
                    }
                    this@IxmeRioVideoEditorActivity.setResult(Activity.RESULT_OK, intent)
                    IxmeRioVideoEditor.handler.onSuccess(
                        this@IxmeRioVideoEditorActivity,
                        result
                    )
                }

                ReturnCode.CANCEL -> {
                }

                else -> {
                    notifyEncodingError()
                }
            }
        }
    }

    private fun observeFirstFrame() {
        // Each new bitmap is applied in its own coroutine, so several can be in flight if frames
        // arrive quickly.
        viewModel.firstFrameBitmap.observe(this) { bitmap ->
            lifecycleScope.launch {
                applyFirstFrame(coroutineContext, bitmap)
            }
        }
    }

    private fun observeSelectFilter() {
        // A null or empty filter name hides the intensity seeker (INVISIBLE keeps its space) and
        // clears the filter button's selected state; any name does the opposite.
        viewModel.selectedFilterLiveData.observe(this) {
            if (it.isNullOrEmpty()) {
                filterSelectView.setVisibilitySeeker(View.INVISIBLE)
            } else {
                filterSelectView.setVisibilitySeeker(View.VISIBLE)
            }
            filterButton?.isSelected = !it.isNullOrEmpty()
        }
    }

    private fun observeEditorState() {
        // Hiding everything first guarantees that only the new mode's views are visible. A null or
        // unknown state falls back to the default view, which leaves the button row hidden.
        viewModel.state.observe(this) {
            hideAllEditorView()
            when (it) {
                IxmeRioVideoEditorState.TRIM -> showTrimView()
                IxmeRioVideoEditorState.CROP -> showCropView()
                IxmeRioVideoEditorState.VOLUME -> showVolumeView()
                IxmeRioVideoEditorState.FILTER -> showFilterView()
                IxmeRioVideoEditorState.SPEED -> showSpeedView()
                else -> showDefaultView()
            }
        }
    }

    private fun initEncodingButton() {
        encodingButton.apply {
            this.setText(IxmeRioVideoEditor.customizeData.mainData.confirmButtonTextRes)
            this.setTextColor(IxmeRioVideoEditor.customizeData.mainData.confirmButtonTextColor)
            this.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.confirmButtonBackgroundRes)
            // The confirm event is reported before validation, so taps rejected by isDurationValid
            // are reported too.
            this.setOnClickListener {
                IxmeRioVideoEditor.handler.onEvent(
                    this@IxmeRioVideoEditorActivity,
                    IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CONFIRM.name
                )
                if (isDurationValid()) {
                    lifecycleScope.launch {
                        runEncoding(coroutineContext)
                    }
                }
            }
        }
    }

    private fun isDurationValid(): Boolean {
        // Example with a 60000 ms max and a 3000 ms min: a 65000 ms selection shows the max toast
        // with 60 and returns false, and 2000 ms shows the min toast with 3. The integer division
        // turns a 1500 ms limit into 1.
        return (rightProgress - leftProgress).let {
            when {
                it > IxmeRioVideoEditor.data.maxVideoDuration -> {
                    customToast.apply {
                        setText(
                            getString(
                                R.string.editor_alert_max_duration_ixmerio,
                                IxmeRioVideoEditor.data.maxVideoDuration / 1000
                            )
                        )
                        show()
                    }
                    false
                }

                it < IxmeRioVideoEditor.data.minVideoDuration -> {
                    customToast.apply {
                        setText(
                            getString(
                                R.string.editor_alert_min_duration_ixmerio,
                                IxmeRioVideoEditor.data.minVideoDuration / 1000
                            )
                        )
                        show()
                    }
                    false
                }

                else -> {
                    true
                }
            }
        }
    }

    private fun initMargin() {
        // Each panel keeps its layout margin and adds the bottom system inset, and the root view
        // takes the top inset.
        listOf(
            volumeSelectView,
            filterSelectView,
            playbackSelectView,
            cropSelectView,
            trimmingView
        ).forEach { viewForMarqueeMargin ->
            viewForMarqueeMargin.applyBottomInsetWithOriginalMargin()
        }
        parentView.applyTopInsetWithOriginalMargin()
    }

    override fun onResume() {
        super.onResume()
        // Camera recordings skip the existence check; picked files are re-checked on every resume.
        if (!isCamera) {
            viewModel.checkFileExist(this)
        }
        // Pairs with the onPause calls, and the crop overlay is reset each time the screen
        // returns.
        cropVideoView.videoView.onResume()
        cropVideoView.resetCropOverlayView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // lifecycleScope cancels its coroutines on destroy anyway; the animator is not tied to the
        // lifecycle, so it needs an explicit cancel.
        animator?.cancel()
        delayPlayJob?.cancel()
    }

    override fun onBackPressed() {
        // Back never calls super, so it follows the same steps as the back button in cancel.
        cancel()
    }

    override fun onPause() {
        super.onPause()
        // Pauses with reset before the player is paused and released, so the marker and panels
        // show the paused state.
        videoPause(true)
        cropVideoView.videoView.onPause()
        cropVideoView.videoView.release()
    }

    /**
     * Each listener binds to whichever button set the getters return right now, so
     * buttonTotalCount must be set before this runs. A selected button undoes its edit; otherwise
     * the tap switches between that mode and TRIM.
     */
    internal fun setButtonClickListener() {
        volumeButton?.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(
                this@IxmeRioVideoEditorActivity,
                IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_VOLUME.name
            )
            if (volumeButton?.isSelected == true) {
                restoreVolumeState()
            } else {
                if (viewModel.state.value == IxmeRioVideoEditorState.VOLUME) {
                    viewModel.setState(IxmeRioVideoEditorState.TRIM)
                } else {
                    viewModel.setState(IxmeRioVideoEditorState.VOLUME)
                }
            }
        }
        playbackRateButton?.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(
                this@IxmeRioVideoEditorActivity,
                IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_PLAYBACK_SPEED.name
            )
            if (playbackRateButton?.isSelected == true) {
                restorePlaybackRateState()
            } else {
                if (viewModel.state.value == IxmeRioVideoEditorState.SPEED) {
                    viewModel.setState(IxmeRioVideoEditorState.TRIM)
                } else {
                    viewModel.setState(IxmeRioVideoEditorState.SPEED)
                }
            }
        }
        cropButton?.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(
                this@IxmeRioVideoEditorActivity,
                IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CROP.name
            )
            if (cropButton?.isSelected == true) {
                restoreCropState()
            } else {
                if (viewModel.state.value == IxmeRioVideoEditorState.CROP) {
                    viewModel.setState(IxmeRioVideoEditorState.TRIM)
                } else {
                    viewModel.setState(IxmeRioVideoEditorState.CROP)
                }
                // Crop also turns on the overlay and marks its button selected straight away,
                // while the other modes wait for a change to be made.
                cropVideoView.setCropViewEnabled(true)
                cropVideoView.setCropViewVisible(true)
                cropButton?.isSelected = true
            }
        }
        filterButton?.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(
                this@IxmeRioVideoEditorActivity,
                IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_FILTER.name
            )
            if (filterButton?.isSelected == true) {
                restoreFilterState()
            } else {
                if (viewModel.state.value == IxmeRioVideoEditorState.FILTER) {
                    viewModel.setState(IxmeRioVideoEditorState.TRIM)
                } else {
                    viewModel.setState(IxmeRioVideoEditorState.FILTER)
                }
            }
        }
    }

    internal fun setButtonResource() {
        // Also depends on buttonTotalCount at call time, just like the click listeners.
        playbackRateButton?.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoPlaybackSpeedButtonRes)
        playbackRateButton?.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoPlaybackSpeedButtonBackgroundRes)
        cropButton?.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoCropButtonRes)
        cropButton?.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoCropButtonBackgroundRes)
        volumeButton?.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoVolumeButtonRes)
        volumeButton?.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoVolumeButtonBackgroundRes)
        filterButton?.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoFilterButtonRes)
        filterButton?.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoFilterButtonBackgroundRes)
    }

    private fun restoreVolumeState() {
        // Resets the panel and the player volume. The state itself is not changed here; cancel
        // moves to TRIM afterwards.
        volumeSelectView.initialize()
        this@IxmeRioVideoEditorActivity.cropVideoView.initializeVolume()
        volumeButton?.isSelected = false
    }

    private fun restorePlaybackRateState() {
        this@IxmeRioVideoEditorActivity.cropVideoView.initializePlaybackRate()
        playbackSelectView.initialize()
        // Back to normal speed, so cut seconds and marker timing stop being divided by the old
        // rate.
        currentPlaybackRate = 1f
        playbackRateButton?.isSelected = false
    }

    private fun restoreCropState() {
        // Disables, hides and resets the overlay, then clears the button, so later entries into
        // crop start with no crop.
        cropVideoView.setCropViewEnabled(false)
        cropVideoView.setCropViewVisible(false)
        cropVideoView.resetCropOverlayView()
        cropButton?.isSelected = false
    }

    private fun restoreFilterState() {
        // Clears the chosen filter in the view model, which makes the filter observer hide the
        // seeker, and then removes it from the player.
        viewModel.resetFilter()
        cropVideoView.initializeFilter()
        filterButton?.isSelected = false
    }

    private fun cancel() {
        // During encoding the dialog is dismissed if it is showing and then shown again, so
        // repeated back presses leave one visible dialog.
        if (viewModel.isEncoding()) {
            if (encodingCancelDialog.isShowing) {
                encodingCancelDialog.dismiss()
            }
            encodingCancelDialog.show()
            return
        }
        // A null state also takes this branch, matches no case, and is set to TRIM. Only from TRIM
        // does cancel end the activity.
        if (viewModel.state.value != IxmeRioVideoEditorState.TRIM) {
            when (viewModel.state.value) {
                IxmeRioVideoEditorState.CROP -> {
                    restoreCropState()
                }

                IxmeRioVideoEditorState.VOLUME -> {
                    restoreVolumeState()
                }

                IxmeRioVideoEditorState.FILTER -> {
                    restoreFilterState()
                }

                IxmeRioVideoEditorState.SPEED -> {
                    restorePlaybackRateState()
                }

                else -> {}
            }
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
            return
        }
        this@IxmeRioVideoEditorActivity.setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    private fun notifyEncodingError() {
        IxmeRioVideoEditor.handler.onError(
            this@IxmeRioVideoEditorActivity,
            IxmeRioCommonError(
                IxmeRioCommonErrorData.FAILED_ENCODING
            )
        )
    }

    private fun initRangeSeekbar() {
        // Example with a 90000 ms clip, a 60000 ms max and 10 items: the range is limited, and the
        // strip gets round(1.5 × 10) = 15 thumbnails.
        val duration =
            duration
        val isRangeLimited = duration > IxmeRioVideoEditor.data.maxVideoDuration

        // Captured by the decoration below, which reads it on every layout pass.
        var thumbnailCount =
            if (!isRangeLimited) {
                thumbnailItemCount
            } else {
                round((duration * 1f) / (IxmeRioVideoEditor.data.maxVideoDuration * 1f) * thumbnailItemCount).toInt()
            }

        @Suppress("DEPRECATION")
        thumbnailRecyclerView.apply {
            layoutManager = this@IxmeRioVideoEditorActivity.layoutManager
            // Insets the first item from the left and the last from the right by half the list
            // width, so either end can scroll to the middle. With a single thumbnail only the
            // first branch matches, so only the left inset is applied.
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val margin = parent.width / 2
                    val itemCount = thumbnailCount
                    when (parent.getChildAdapterPosition(view)) {
                        0 -> outRect.set(margin, 0, 0, 0)
                        itemCount - 1 -> outRect.set(0, 0, margin, 0)
                        else -> outRect.set(0, 0, 0, 0)
                    }
                }
            })
        }

        // A limited seek bar covers only the max-duration window; scrolling the strip moves that
        // window through scrollPos.
        rangeSeekBar = if (isRangeLimited)
            IxmeRioRangeSeekBar(this@IxmeRioVideoEditorActivity, 0L, maxVideoDuration)
                .apply {
                    setSelectedMinValue(0L)
                    setSelectedMaxValue(maxVideoDuration)
                }
        else IxmeRioRangeSeekBar(this@IxmeRioVideoEditorActivity, 0L, duration)
            .apply {
                setSelectedMinValue(0L)
                setSelectedMaxValue(duration)
            }

        rangeSeekBar?.apply {
                setTrimColor(IxmeRioVideoEditor.customizeData.mainData.trimColor)
                setHandleColor(IxmeRioVideoEditor.customizeData.mainData.trimHandleColor)
                setMinCutTime(minVideoDuration)
                setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener)
                setOnCurrentSeekBarChangeListener(onCurrentSeekBarChangeListener)
            }
        rangeSeekbarContainer.addView(rangeSeekBar)

        // averagePxMs is still 0 here, so the marker's left margin is just margin.
        seekToCurrentPositionVideoProgress()

        // maxWidth / thumbnailItemCount is integer division. With maxWidth 1000 and the example
        // above this is 90000 / (100 × 15) = 60 ms per pixel.
        averageMsPx = duration * 1.0f / (maxWidth / thumbnailItemCount * thumbnailCount) * 1.0f
        viewModel.getThumbnails(
            this@IxmeRioVideoEditorActivity,
            0,
            duration,
            thumbnailCount
        )

        // Goes through the setters, so the crop view receives the initial range as well.
        leftProgress = 0
        rightProgress = if (isRangeLimited) maxVideoDuration else duration
        // averagePxMs is still 0, so only the text is refreshed and the guide's layout is left as
        // it is.
        refreshCutSecondLayout()

        // With a 60000 ms window and maxWidth 1000 this gives about 0.0167 px per ms.
        averagePxMs = maxWidth.toFloat() / (rightProgress - leftProgress).toFloat()
    }

    private fun initCropSelectView() {
        // Preview toggles playback. Confirm keeps the crop and returns to TRIM without undoing
        // anything.
        cropSelectView.initialize(
            previewButtonClick = {
                if (cropVideoView.isPlaying) {
                    videoPause()
                } else {
                    videoPlay()
                }
            },
            confirmButtonClick = {
                IxmeRioVideoEditor.handler.onEvent(
                    this,
                    IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CROP_CONFIRM.name
                )
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        )
    }

    private fun initVolumeSelectView() {
        // Seeds the panel with the current volume and routes slider changes through the activity's
        // volume callback.
        volumeSelectView.initialize(
            currentVolume = volumeRate,
            volumeChangeCallback = volumeChangeCallback(this@IxmeRioVideoEditorActivity),
            previewButtonClick = {
                if (cropVideoView.isPlaying) {
                    videoPause()
                } else {
                    videoPlay()
                }
            },
            confirmButtonClick = {
                IxmeRioVideoEditor.handler.onEvent(
                    this,
                    IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_VOLUME_CONFIRM.name
                )
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        )
    }

    private fun initPlaybackSelectView() {
        // Seeds the panel with the current rate and routes selection changes through the
        // activity's playback callback.
        playbackSelectView.initialize(
            currentPlaybackRate = currentPlaybackRate,
            playbackChangeCallback = playbackChangeCallback(this@IxmeRioVideoEditorActivity),
            previewButtonClick = {
                if (cropVideoView.isPlaying) {
                    videoPause()
                } else {
                    videoPlay()
                }
            },
            confirmButtonClick = {
                IxmeRioVideoEditor.handler.onEvent(
                    this,
                    IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CONFIRM.name
                )
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        )
    }

    private fun showDefaultView() {
        trimmingView.visibility = View.VISIBLE
        trimToolbar.visibility = View.VISIBLE
    }

    private fun hideAllEditorView() {
        // The button row and the trimming area become INVISIBLE so they keep their space, and all
        // other panels become GONE. Crop interaction is switched off and only showCropView
        // switches it back on.
        buttonContainer?.visibility = View.INVISIBLE
        trimmingView.visibility = View.INVISIBLE
        cropSelectView.visibility = View.GONE
        volumeSelectView.visibility = View.GONE
        filterSelectView.visibility = View.GONE
        playbackSelectView.visibility = View.GONE
        trimToolbar.visibility = View.GONE
        cropToolbar.visibility = View.GONE
        volumeToolbar.visibility = View.GONE
        filterToolbar.visibility = View.GONE
        playbackToolbar.visibility = View.GONE
        cropVideoView.setCropViewEnabled(false)
    }

    private fun showTrimView() {
        buttonContainer?.visibility = View.VISIBLE
        trimmingView.visibility = View.VISIBLE
        trimToolbar.visibility = View.VISIBLE
    }

    private fun showCropView() {
        cropSelectView.visibility = View.VISIBLE
        cropToolbar.visibility = View.VISIBLE

        cropVideoView.setCropViewEnabled(true)
        // The customized title values below are applied after initialize, so nothing initialize
        // sets on the title view overwrites them.
        cropToolbar.initialize(
            titleResId = R.string.editor_header_headline_crop_ixmerio,
            data = null,
            callback = cropToolbarCallback(this@IxmeRioVideoEditorActivity)
        )
        cropToolbar.titleView.apply {
            setText(IxmeRioVideoEditor.customizeData.cropData.titleTextRes)
            setTextColor(IxmeRioVideoEditor.customizeData.cropData.titleTextColor)
            setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                IxmeRioVideoEditor.customizeData.cropData.titleTextSize
            )
        }
    }

    private fun showVolumeView() {
        volumeSelectView.visibility = View.VISIBLE
        volumeToolbar.visibility = View.VISIBLE

        // The toolbar is given the current volume so it can show or restore the value from when
        // the mode was opened.
        volumeToolbar.initialize(
            titleResId = R.string.editor_header_headline_volume_ixmerio,
            data = volumeRate,
            callback = volumeToolbarCallback(this@IxmeRioVideoEditorActivity)
        )
        volumeToolbar.titleView.apply {
            setText(IxmeRioVideoEditor.customizeData.volumeData.titleTextRes)
            setTextColor(IxmeRioVideoEditor.customizeData.volumeData.titleTextColor)
            setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                IxmeRioVideoEditor.customizeData.volumeData.titleTextSize
            )
        }
    }

    private fun showFilterView() {
        filterSelectView.visibility = View.VISIBLE
        filterToolbar.visibility = View.VISIBLE

        // The toolbar is given the current filter and intensity as a pair.
        filterToolbar.initialize(
            titleResId = R.string.editor_header_headline_filter_ixmerio,
            data = Pair(viewModel.selectedFilter, viewModel.selectedIntensity),
            callback = filterToolbarCallback(this@IxmeRioVideoEditorActivity)
        )
        filterToolbar.titleView.apply {
            setText(IxmeRioVideoEditor.customizeData.filterData.titleTextRes)
            setTextColor(IxmeRioVideoEditor.customizeData.filterData.titleTextColor)
            setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                IxmeRioVideoEditor.customizeData.filterData.titleTextSize
            )
        }
    }

    private fun showSpeedView() {
        playbackSelectView.visibility = View.VISIBLE
        playbackToolbar.visibility = View.VISIBLE

        // The toolbar is given the current playback rate.
        playbackToolbar.initialize(
            titleResId = R.string.editor_header_headline_playback_ixmerio,
            data = currentPlaybackRate,
            callback = playbackToolbarCallback(this@IxmeRioVideoEditorActivity)
        )
        playbackToolbar.titleView.apply {
            setText(IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextRes)
            setTextColor(IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextColor)
            setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextSize
            )
        }
    }

    private fun startVideoProgress() {
        playPosition.visibility = View.VISIBLE

        // Playback resumes from the current position only if it lies inside the selection and at
        // least 300 ms before its end; otherwise it starts from leftProgress.
        val realPosition =
            if (cropVideoView.currentPosition >= leftProgress && rightProgress - cropVideoView.currentPosition >= 300) {
                cropVideoView.currentPosition
            } else {
                leftProgress
            }
        // Subtracting scrollPos turns absolute times into times within the visible window.
        val startMillis: Long = realPosition - scrollPos
        val endMillis: Long = rightProgress - scrollPos

        val playPositionLayoutParams = (playPosition.layoutParams as ConstraintLayout.LayoutParams)

        // Example with left 2000, right 12000, current 5000, scrollPos 0, averagePxMs 0.1 and a 4
        // px marker: the animation runs from 500 px to 1196 px.
        val valueAnimator = ValueAnimator.ofFloat(
            averagePxMs * startMillis,
            averagePxMs * endMillis - playPosition.width
        )
        // The marker width in pixels is subtracted from a span in ms. In the example this gives
        // 6996, which becomes a 3498 ms animation at rate 2f. A negative span gives duration 0, so
        // the marker jumps straight to the end.
        val desDuration = endMillis - startMillis - playPosition.width

        // Cancelled first so two animators never write the shared layout params at once.
        animator?.cancel()

        animator = valueAnimator.setDuration(if (desDuration >= 0) (desDuration / currentPlaybackRate).toLong() else 0)
            .apply {
                interpolator = LinearInterpolator()
                addUpdateListener {
                    val value = it.animatedValue as Float
                    // margin shifts the animated offset into the strip's padded area, and ceil
                    // avoids truncating a fractional pixel.
                    playPositionLayoutParams.leftMargin = ceil((value + margin)).toInt()
                    playPositionLayoutParams.rightMargin = margin
                    playPosition.layoutParams = playPositionLayoutParams
                }
                start()
            }
    }

    internal fun seekToCurrentPositionVideoProgress() {
        playPosition.visibility = View.VISIBLE
        // Uses the same 300 ms rule as startVideoProgress, so a paused marker sits where playback
        // would resume.
        val realPosition =
            if (cropVideoView.currentPosition >= leftProgress && rightProgress - cropVideoView.currentPosition >= 300) {
                cropVideoView.currentPosition
            } else {
                leftProgress
            }
        val currentPos: Long = realPosition - scrollPos

        val playPositionLayoutParams = (playPosition.layoutParams as ConstraintLayout.LayoutParams)
        playPositionLayoutParams.leftMargin =
            ceil((averagePxMs * currentPos)).toInt() + margin
        playPositionLayoutParams.rightMargin = margin
        playPosition.layoutParams = playPositionLayoutParams
    }

    /** rightProgress 까지 500ms 미만 남았으면 leftProgress 부터 다시 재생 */
    internal fun videoPlay(isReset: Boolean = false) {
        // Example: with rightProgress 12000 and the player at 11700, it seeks to leftProgress
        // before playing.
        if (rightProgress - cropVideoView.currentPosition < 500) {
            cropVideoView.seekTo(leftProgress)
        }
        cropVideoView.playVideo(isReset)
        animator?.cancel()
        seekToCurrentPositionVideoProgress()
        startVideoProgress()
        // cancel marks the current timer job as finished. The getter then sees this and creates a
        // fresh lazy job, which start launches, so every play restarts the timer.
        progressResetTimerJob.cancel()
        progressResetTimerJob.start()
        playbackSelectView.setPlayMode(true)
        cropSelectView.setPlayMode(true)
        filterSelectView.setPlayMode(true)
        volumeSelectView.setPlayMode(true)
    }

    internal fun videoPause(isReset: Boolean = false) {
        // If no live timer exists, the getter creates an unstarted one here and cancels it at
        // once, so it never runs.
        progressResetTimerJob.cancel()
        // The player is only told to pause while it plays, but the marker, the timer and the
        // panels are switched to paused in every case.
        if (cropVideoView.isPlaying) {
            cropVideoView.pauseVideo(isReset)
        }
        animator?.cancel()
        playbackSelectView.setPlayMode(false)
        cropSelectView.setPlayMode(false)
        filterSelectView.setPlayMode(false)
        volumeSelectView.setPlayMode(false)
    }

    internal fun videoProgressReset() {
        val currentTime = cropVideoView.currentPosition
        // The end is capped at the clip length. For example, rightProgress 12000 with duration
        // 10000 makes the end 10000.
        val realTime = if (rightProgress > duration) {
            duration
        } else {
            rightProgress
        }
        // Once playback passes the end it pauses, rewinds to leftProgress, puts the marker back
        // and schedules runDelayedPlay, which restarts the loop.
        if (currentTime > realTime) {
            videoPause(true)
            cropVideoView.seekTo(leftProgress)
            animator?.cancel()
            seekToCurrentPositionVideoProgress()
            progressResetTimerJob.cancel()
            delayPlayJob?.cancel()
            delayPlayJob = lifecycleScope.launch { runDelayedPlay(coroutineContext) }
        }
    }

    private val buttonContainer: View?
        get() = if (buttonTotalCount < 0) {
            null
        } else if (buttonTotalCount <= 1) {
            buttonSingleContainer
        } else {
            buttonMultiContainer
        }

    private val onRangeSeekBarChangeListener =
        IxmeRioRangeSeekBar.OnRangeSeekBarChangeListener { bar, leftMillis, rightMillis, action, rightPosition, targetThumb, leftPixel, rightPixel ->

            leftProgress = leftMillis + scrollPos
            rightProgress = rightMillis + scrollPos

            // Shifts the range back by the overshoot, keeping its width. Example: duration 90000
            // and scrollPos 31000 with seek values 0 and 60000 give 31000..91000, which becomes
            // 30000..90000.
            if (rightProgress > duration) {
                leftProgress = leftProgress - (rightProgress - duration)
                rightProgress = duration
            }

            when (action) {
                // A touch pauses playback and hides the marker, then schedules both its reveal and
                // the resumed playback, each replacing any earlier job.
                MotionEvent.ACTION_DOWN -> {
                    videoPause()
                    playPosition.visibility = View.GONE
                    delayVisiblePositionJob?.cancel()
                    delayVisiblePositionJob = lifecycleScope.launch {
                        delayVisiblePosition(coroutineContext)
                    }
                    delayPlayJob?.cancel()
                    delayPlayJob = lifecycleScope.launch {
                        delayPlay(coroutineContext)
                    }
                }

                // The player seeks to the thumb that was dragged (MIN means the left edge), the
                // marker is shown at once, and the pending reveal is dropped in favour of delayed
                // playback.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cropVideoView.seekTo(if (targetThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                    delayVisiblePositionJob?.cancel()
                    playPosition.visibility = View.VISIBLE
                    seekToCurrentPositionVideoProgress()
                    delayPlayJob?.cancel()
                    delayPlayJob = lifecycleScope.launch {
                        delayPlayAfterThumbSeek(coroutineContext)
                    }
                }

                // Previews the frame under the dragged thumb, moves the cut-time guide to the
                // thumb pixels, and restarts both delays on every move so nothing resumes
                // mid-drag.
                MotionEvent.ACTION_MOVE -> {
                    cropVideoView.seekTo(if (targetThumb == IxmeRioRangeSeekBar.Thumb.MIN) leftProgress else rightProgress)
                    refreshCutSecondLayout(leftPixel, rightPixel)
                    playPosition.visibility = View.GONE
                    delayVisiblePositionJob?.cancel()
                    delayVisiblePositionJob = lifecycleScope.launch {
                        delayVisiblePositionAfterSeek(coroutineContext)
                    }
                    delayPlayJob?.cancel()
                    delayPlayJob = lifecycleScope.launch {
                        delayPlayAfterSeek(coroutineContext)
                    }
                }
            }
        }

    private val onCurrentSeekBarChangeListener =
        IxmeRioRangeSeekBar.OnCurrentSeekBarChangeListener { action, currentMillis ->
            when (action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    cropVideoView.seekTo(currentMillis + scrollPos)
                    seekToCurrentPositionVideoProgress()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cropVideoView.seekTo(currentMillis + scrollPos)
                    seekToCurrentPositionVideoProgress()
                    delayPlayJob?.cancel()
                    delayPlayJob = lifecycleScope.launch {
                        delayPlayAfterCurrentSeek(coroutineContext)
                    }
                }
            }

        }

    private fun refreshCutSecondLayout(leftPosition: Float = 0f, rightPosition: Float = 0f) {
        // Skipped until averagePxMs is positive, so calls made during setup only update the text.
        // The right margin is measured from the screen's right edge: screen width, minus padding,
        // minus the right thumb pixel.
        if (averagePxMs > 0) {
            (cutTimeGuide.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftMargin =
                    resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + leftPosition.toInt()
                rightMargin =
                    this@IxmeRioVideoEditorActivity.screenWidth() - resources.getDimensionPixelOffset(
                        R.dimen.ixmerio_video_edit_trim_padding
                    ) - rightPosition.toInt()
                cutTimeGuide.layoutParams = this
            }
        }
        refreshCutSecondText()
    }

    internal fun refreshCutSecondText() {
        (rightProgress - leftProgress).also {
            playbackSelectView.setCurrentMillis(it)
            cutSecondText.text =
                getString(
                    R.string.editor_trim_cut_sec_ixmerio,
                    round(it / currentPlaybackRate / 1000f).toInt()
                )
        }

    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        // Runs for every scroll step: recomputes scrollPos from the strip's pixel offset, redraws
        // the marker, and stops the reset timer without restarting it.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollPos = (averageMsPx * getScrollXDistance()).toLong()
            seekToCurrentPositionVideoProgress()
            progressResetTimerJob.cancel()
        }
    }

    /**
     * Backing slot for progressResetTimerJob; only its getter should replace it.
     */
    private var progressResetTimer: Job? = null

    /**
     * Returns the current timer job while it is neither cancelled nor completed; otherwise a new,
     * not yet started coroutine running runProgressResetTimer replaces it.
     */
    private val progressResetTimerJob: Job
        get() = progressResetTimer?.takeIf { !it.isCancelled && !it.isCompleted }
            ?: lifecycleScope.launch(start = CoroutineStart.LAZY) {
                // LAZY means the body waits for an explicit start(), which only videoPlay calls.
                runProgressResetTimer(coroutineContext)
            }.also { progressResetTimer = it }

    internal fun getScrollXDistance(): Int {
        // Assumes every item has the same width as the first visible one. Example: position 3,
        // width 100 and left -40 give 340 px. When nothing is visible, position -1 finds no view
        // and 0 is returned.
        val layoutManager = thumbnailRecyclerView.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleChildView = layoutManager.findViewByPosition(position) ?: return 0
        val itemWidth = firstVisibleChildView.width
        val positionX = position * itemWidth
        return positionX - firstVisibleChildView.left
    }
}
