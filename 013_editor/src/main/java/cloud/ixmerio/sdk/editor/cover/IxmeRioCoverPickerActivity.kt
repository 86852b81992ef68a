/*
 * Lets the user choose a cover image for a video, either by dragging a seek bar to take a frame or
 * by picking a photo from the gallery, with optional cropping. A launch intent carries either a
 * remote path or a local uri, and onCreate hands it to the view model. Each file the view model
 * publishes through fileLiveData is then loaded, and seek bar moves are debounced into frame
 * bitmap updates. The state field records whether the current cover came from the video or the
 * camera roll. A static close LiveData lets the companion finish() close whichever instance is
 * open.
 */
package cloud.ixmerio.sdk.editor.cover

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerEvent
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropView
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

internal class IxmeRioCoverPickerActivity : IxmeRioEditorBaseActivity() {
    companion object {
        private const val KEY_PICK_VISUAL_IMAGE_REQUEST = "key_pick_visual_image_request"
        private const val CONST_PATH = "const_path"
        private const val CONST_URI = "const_uri"

        /**
         * Shared by every instance. The companion finish() sets it, and each instance observes it
         * in onCreate and closes itself.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        /**
         * The path extra is handed to viewModel.downloadFile in onCreate.
         */
        fun intent(context: Context, url: String): Intent {
            return Intent(context, IxmeRioCoverPickerActivity::class.java).apply {
                putExtra(CONST_PATH, url)
            }
        }

        /**
         * The uri extra goes to viewModel.getLocalFile, but only when no path extra is present.
         */
        fun intent(context: Context, uri: Uri): Intent {
            return Intent(context, IxmeRioCoverPickerActivity::class.java).apply {
                putExtra(CONST_URI, uri)
            }
        }

        /**
         * LiveData.setValue may only be called on the main thread, so other threads use postValue,
         * which delivers asynchronously.
         */
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            } else {
                closeLiveData.postValue(true)
            }
        }
    }


    val downloaderService = IxmeRioNetworkDownloaderServiceImpl()
    /**
     * The progress callback may arrive off the main thread, so it is relaunched on Main before
     * the progress bar is updated.
     */
    val uploaderService = IxmeRioUploaderServiceImpl { progress ->
        lifecycleScope.launch(Dispatchers.Main) {
            UploadProgressUpdater(this@IxmeRioCoverPickerActivity, progress).update()
        }
    }

    internal val viewModel: IxmeRioCoverPickerViewModel by lazy { IxmeRioCoverPickerViewModel(lifecycle, downloaderService, uploaderService) }

    internal val cover: ImageView by lazy { findViewById(R.id.coverSelectedView) }
    internal val seekBar: IxmeRioCoverSeekBar by lazy { findViewById(R.id.coverSeekBar) }
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.coverThumbnailRecyclerView) }
    private val titleView: TextView by lazy { findViewById(R.id.title) }
    private val backButton: ImageView by lazy { findViewById(R.id.backButton) }
    private val nextButton: TextView by lazy { findViewById(R.id.nextButton) }
    internal val cropView: IxmeRioCropView by lazy { findViewById(R.id.cropView) }
    private val galleryButton: TextView by lazy { findViewById(R.id.galleryView) }
    internal val progressBar: IxmeRioEditorProgressView by lazy { findViewById(R.id.progressBar) }


    private val path: String? by lazy { intent.getStringExtra(CONST_PATH) }
    /**
     * API 33 and above use the typed getParcelableExtra overload, and older versions fall back to
     * the untyped one.
     */
    private val uri: Uri? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
            CONST_URI, Uri::class.java
        )
        else intent.getParcelableExtra(
            CONST_URI
        )
    }
    private val margin: Int by lazy { 16.toDp(this).toInt() }
    private val maxWidth: Int by lazy { screenWidth() - margin * 2 }
    /**
     * Rounds up so the cells cover the whole strip. Example: maxWidth 1000px with 45dp = 135px
     * gives 7.4, which becomes 8 items.
     */
    internal val thumbnailItemCount: Int by lazy { ceil(maxWidth / 45.toDp(this)).toInt() }
    /**
     * Each cell is maxWidth divided by the item count, so 1000 / 8 gives 125px cells that fill the
     * strip width.
     */
    internal val thumbnailAdapter: IxmeRioTrimThumbnailAdapter by lazy { IxmeRioTrimThumbnailAdapter(maxWidth / thumbnailItemCount) }
    internal val thumbnailDispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()
    /**
     * Horizontal scrolling is turned off, so the thumbnail strip stays fixed under the seek bar.
     */
    private val layoutManager: LinearLayoutManager =
        object : LinearLayoutManager(this@IxmeRioCoverPickerActivity, HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }


    var resultBitmap: Bitmap? = null
    var resultRect: Rect? = null
    var scaleFactor = 1f
    var duration: Long = 0L
    /**
     * The first gallery tap sets this, and later taps return early while it stays true.
     */
    internal val galleryLock = AtomicBoolean(false)
    /**
     * Sent with the confirm event. The seek bar listener checks it for CAMERA_ROLL to decide
     * between the reset task and the normal frame update.
     */
    internal var state: IxmeRioCoverPickerStateEvent = IxmeRioCoverPickerStateEvent.VIDEO
    /**
     * The 300 ms debounce means only the last ratio in a burst of seek bar moves reaches
     * updateBitmap. Nothing happens until fileLiveData holds a value.
     */
    private val bitmapDebounceTask = debounce<Float>(300, lifecycleScope) { positionRatio ->
        viewModel.fileLiveData.value?.let {
            lifecycleScope.launch {
                applyDebouncedBitmap(it, positionRatio)
            }
        }
    }
    /**
     * Same debounce, but routed to resetBitmap. It is used for the first seek after a camera-roll
     * image was shown.
     */
    private val resetBitmapDebounceTask = debounce<Float>(300, lifecycleScope) { positionRatio ->
        viewModel.fileLiveData.value?.let {
            lifecycleScope.launch {
                ResetBitmapTask(this@IxmeRioCoverPickerActivity, it, positionRatio).run()
            }
        }
    }

    /**
     * Rounds the corners by videoPlayerRadius only when it is positive. Both listener methods
     * return false, so Glide still puts the image into cover itself. The ready resource is also
     * passed to setThumbnailBitmap on Main.
     */
    fun setThumbnail(bitmap: Bitmap?) {
        Glide.with(this).asBitmap()
            .load(bitmap)
            .apply(
                if (IxmeRioCoverPicker.customizeData.videoPlayerRadius.toInt() > 0)
                    RequestOptions().transform(
                        RoundedCorners(
                            IxmeRioCoverPicker.customizeData.videoPlayerRadius.toInt()
                        )
                    ) else RequestOptions().dontTransform()
            )
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    if (resource == null) {
                        return false
                    }
                    lifecycleScope.launch(Dispatchers.Main) {
                        ThumbnailCropUpdater(this@IxmeRioCoverPickerActivity, resource).update()
                    }
                    return false
                }

            })
            .into(cover)
    }

    /**
     * Maps EXIF rotation constants to clockwise degrees. Normal, flipped, transposed and undefined
     * orientations all give 0.
     */
    fun exifOrientationToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }
            else -> {
                0
            }
        }
    }


    /**
     * Returns a new bitmap sized to the rotated bounds, so 90 and 270 swap width and height. The
     * filter flag smooths the resampling.
     */
    fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_cover_picker_ixmerio)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        setTitle("")
        // When recreated with saved state, the activity closes instead of rebuilding its views and
        // requests, and the rest of onCreate is skipped.
        if (savedInstanceState != null) {
            finish()
            return
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = thumbnailAdapter
        recyclerView.setCornerRounded(IxmeRioCoverPicker.customizeData.sliderRadius)

        // The screen starts in the loading state with the seek bar disabled.
        progressBar.setLoading()
        progressBar.isVisible = true
        seekBar.isEnabled = false

        // Every file the view model emits is loaded in its own coroutine tied to this activity's
        // lifecycle.
        viewModel.fileLiveData.observe(this) {

            lifecycleScope.launch {
                loadVideoThumbnails(it)
            }

        }
        viewModel.close.observe(this) {
            finish()
        }

        viewModel.progress.observe(this) {
            progressBar.isVisible = it
        }

        // Ties this instance to the shared close signal from the companion finish().
        closeLiveData.observeForStatic(this, 50) {
            finish()
        }

        // The crop overlay appears only when the crop button is enabled. It receives the
        // fixed-ratio flag and the ratio's width and height.
        if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            cropView.setCropColor(IxmeRioCoverPicker.customizeData.cropColor)
            val aspectRatio = IxmeRioCoverPicker.data.aspectRatio
            cropView.setInitialAttributeValues(
                1,
                aspectRatio.isFixed,
                aspectRatio.width,
                aspectRatio.height
            )
            cropView.isVisible = true
        } else {
            cropView.isGone = true
        }

        // After a camera-roll image, the first seek switches state back to VIDEO and goes through
        // the reset task. Later seeks go through the frame task. Camera-roll mode on the seek bar
        // is cleared in both cases.
        seekBar.setProgressListener { ratio ->
            if (state == IxmeRioCoverPickerStateEvent.CAMERA_ROLL) {
                state = IxmeRioCoverPickerStateEvent.VIDEO
                resetBitmapDebounceTask(ratio)
            } else {
                bitmapDebounceTask(ratio)
            }
            seekBar.isCameraRollMode = false
        }

        backButton.setImageResource(IxmeRioCoverPicker.customizeData.backButtonRes)
        backButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.backButtonBackgroundRes)
        // Reports the close event to the handler, then finishes with RESULT_CANCELED.
        backButton.setOnClickListener {
            IxmeRioCoverPicker.handler.onEvent(
                this@IxmeRioCoverPickerActivity,
                IxmeRioCoverPickerEvent.COVER_PICKER_CLICK_CLOSE.name
            )
            setResult(RESULT_CANCELED)
            finish()
        }
        nextButton.setText(IxmeRioCoverPicker.customizeData.confirmButtonTextRes)
        nextButton.setTextColor(IxmeRioCoverPicker.customizeData.confirmButtonTextColor)
        nextButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.confirmButtonBackgroundRes)
        // Reports the confirm event with the current state name before confirmCover runs.
        nextButton.setOnClickListener {
            IxmeRioCoverPicker.handler.onEvent(
                this@IxmeRioCoverPickerActivity,
                IxmeRioCoverPickerEvent.COVER_PICKER_CLICK_CONFIRM.name,
                mapOf(
                    "state" to state.name
                )
            )
            lifecycleScope.launch {
                IxmeRioCoverPickerSaveCoverCoroutine(this@IxmeRioCoverPickerActivity).execute()
            }
        }

        viewModel.updateThumbnail.observe(this) {
            lifecycleScope.launch {
                IxmeRioCoverPickerSendResultCoroutine(this@IxmeRioCoverPickerActivity, it.first, it.second).execute()
            }
        }

        titleView.setText(IxmeRioCoverPicker.customizeData.titleTextRes)
        titleView.setTextColor(IxmeRioCoverPicker.customizeData.titleTextColor)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioCoverPicker.customizeData.getTitleTextSize())
        seekBar.setSliderThumbColor(IxmeRioCoverPicker.customizeData.sliderThumbColor)
        seekBar.setSliderThumbRadius(IxmeRioCoverPicker.customizeData.getSliderThumbRadius())
        galleryButton.setText(IxmeRioCoverPicker.customizeData.cameraRollButtonTextRes)
        galleryButton.setTextColor(IxmeRioCoverPicker.customizeData.cameraRollButtonTextColor)
        galleryButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.cameraRollButtonBackgroundRes)

        galleryButton.setOnClickListener {
            // getAndSet makes the check and the lock a single atomic step, so a double tap cannot
            // open two pickers.
            if (galleryLock.getAndSet(true)) {
                return@setOnClickListener
            }
            IxmeRioCoverPicker.handler.onEvent(
                this@IxmeRioCoverPickerActivity,
                IxmeRioCoverPickerEvent.COVER_PICKER_CLICK_CAMERA_ROLL.name
            )
            // Registered at click time under a fixed key, which ties the callback to no lifecycle.
            // ImageOnly limits the picker to images. A cancelled pick yields a null uri, which is
            // still passed to loadCameraRollImage.
            lateinit var pickImage: ActivityResultLauncher<PickVisualMediaRequest>
            pickImage = activityResultRegistry.register(
                KEY_PICK_VISUAL_IMAGE_REQUEST,
                ActivityResultContracts.PickVisualMedia()
            ) { uri ->
                pickImage.unregister()
                lifecycleScope.launch(Dispatchers.Main) {
                    IxmeRioCoverPickerLoadCoverCoroutine(this@IxmeRioCoverPickerActivity, uri).execute()
                }

            }
            pickImage.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }

        // The path takes precedence over the uri. The ?: return is there because the lazy
        // delegated properties cannot be smart-cast after the null check.
        if (path != null) {
            viewModel.downloadFile(this, path ?: return)
        } else if (uri != null) {
            viewModel.getLocalFile(this, uri ?: return)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Crop is turned off on the crop view when the activity is destroyed.
        cropView.setEnabledCrop(false)
        thumbnailDispatcher.close()
    }

    /**
     * System back gives the same cancelled result as the back button, but without reporting the
     * close event.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
