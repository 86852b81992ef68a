/*
 * Lets the user choose a cover image for a video, either by sliding a seek bar over a strip of
 * frame thumbnails or by picking an image from the gallery, with an optional crop overlay. The
 * activity is started with either a remote path string or a local Uri. onCreate passes it to the
 * view model, which publishes the resulting file through fileLiveData. Its observer then loads the
 * frames. Seek bar moves are debounced before a frame is redrawn, and the state field records
 * whether the current cover came from video frames or from the camera roll, which decides the next
 * seek action. A companion-level LiveData lets callers outside the activity close any open picker.
 */
package cloud.ixmerio.sdk.editor.cover

import android.annotation.SuppressLint
import android.app.Activity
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
import android.os.Parcelable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.applyBottomInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.applyTopInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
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

class IxmeRioCoverPickerActivity :IxmeRioEditorBaseActivity() {
    companion object {
        private const val KEY_PICK_VISUAL_IMAGE_REQUEST = "key_pick_visual_image_request"
        private const val CONST_PATH = "const_path"
        private const val CONST_URI = "const_uri"
        /**
         * Shared by every instance because it lives in the companion; onCreate observes it, so a
         * call to the companion finish() reaches whichever picker is observing.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        /**
         * Stores the string under CONST_PATH. onCreate treats this extra as a remote file to
         * download, and it takes precedence over CONST_URI when both are present.
         */
        fun intent(context: Context, url:String): Intent =
            Intent(context, IxmeRioCoverPickerActivity::class.java).also { intent ->
                intent.putExtra(CONST_PATH, url)
            }

        fun intent(context: Context, uri:Uri): Intent =
            Intent(context, IxmeRioCoverPickerActivity::class.java).also { intent ->
                intent.putExtra(CONST_URI, uri)
            }

        /**
         * LiveData.setValue may only be called on the main thread, so other threads go through
         * postValue, which delivers the value later on the main thread.
         */
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            } else {
                closeLiveData.postValue(true)
            }
        }
    }
    private val downloaderService = IxmeRioNetworkDownloaderServiceImpl()
    /**
     * The upload progress callback relaunches on Dispatchers.Main so that updateUploadProgress
     * touches views on the main thread, whichever thread calls it.
     */
    private val uploaderService = IxmeRioUploaderServiceImpl {
        lifecycleScope.launch (Dispatchers.Main) {
            updateUploadProgress(it)
        }
    }
    /**
     * Lazy, so the view model is built on first access with this activity's lifecycle and the two
     * network services declared above.
     */
    internal val viewModel:IxmeRioCoverPickerViewModel by lazy {
        IxmeRioCoverPickerViewModel(
            lifecycle = lifecycle ,
            downloaderService,
            uploaderService
        )
    }

    internal val cover by lazy { findViewById<ImageView>(R.id.coverSelectedView) }
    internal val seekBar:IxmeRioCoverSeekBar by lazy { findViewById<IxmeRioCoverSeekBar>(R.id.coverSeekBar) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.coverThumbnailRecyclerView) }
    private val titleView by lazy { findViewById<TextView>(R.id.title) }
    private val backButton by lazy { findViewById<ImageView>(R.id.backButton) }
    private val nextButton by lazy { findViewById<TextView>(R.id.nextButton) }
    internal val cropView by lazy { (findViewById<IxmeRioCropView>(R.id.cropView)) }
    private val galleryButton by lazy { findViewById<TextView>(R.id.galleryView) }
    internal val progressBar by lazy { findViewById<IxmeRioEditorProgressView>(R.id.progressBar) }
    private val path :String? by lazy { intent.getStringExtra(CONST_PATH) }
    /**
     * On API 33 and later the typed getParcelableExtra is used; older releases only offer the
     * untyped overload, whose result is cast to Uri and may be null.
     */
    private val uri :Uri? by lazy { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(CONST_URI,Uri::class.java) else intent.getParcelableExtra<Parcelable>(CONST_URI) as Uri? }
    private val margin by lazy { 16.toDp(this).toInt() }
    /**
     * Width available for the thumbnail strip: the screen width minus the converted 16 margin on
     * each side.
     */
    private val maxWidth by lazy { screenWidth() - (margin * 2) }
    /**
     * Number of thumbnails needed so the strip covers maxWidth at 45 units per item, rounded up.
     * For example, with density 3 on a 1080 px screen, maxWidth is 984 and 45 converts to 135,
     * giving ceil(7.29) = 8 items.
     */
    internal val thumbnailItemCount by lazy { ceil(maxWidth / 45.toDp(this)).toInt() }
    /**
     * Item width comes from integer division. In the example above, 984 / 8 gives 123 px per
     * thumbnail.
     */
    internal val thumbnailAdapter:IxmeRioTrimThumbnailAdapter by lazy { IxmeRioTrimThumbnailAdapter(maxWidth / thumbnailItemCount) }
    // Thumbnail strip is fixed; scrolling is driven by the seek bar instead
    private val layoutManager = object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
        override fun canScrollHorizontally(): Boolean = false
    }
    internal var resultBitmap:Bitmap? = null
    internal var resultRect:Rect? = null
    internal var scaleFactor = 1f
    internal var duration = 0L
    /**
     * getAndSet(true) in the gallery click handler lets only the first tap open the picker while
     * this flag stays true.
     */
    internal val galleryLock = AtomicBoolean(false)
    /**
     * Starts in VIDEO mode. The seek bar listener checks it to choose between the normal frame
     * refresh and the reset path after a gallery pick.
     */
    internal var state = IxmeRioCoverPickerStateEvent.VIDEO

    /**
     * Only the last progress value within a 300 ms window triggers a frame refresh. Calls made
     * before fileLiveData holds a file are dropped.
     */
    private val bitmapDebounceTask = debounce<Float>(300L, lifecycleScope) { progress ->
        val uri = viewModel.fileLiveData.value ?: return@debounce
        lifecycleScope.launch {
            updateBitmapForSeek(uri,progress)
        }
    }

    /**
     * Same 300 ms debounce, but it calls resetBitmapForSeek. The seek listener uses it when
     * leaving camera-roll mode.
     */
    private val resetBitmapDebounceTask = debounce<Float>(300L, lifecycleScope) {progress ->
        val uri = viewModel.fileLiveData.value ?: return@debounce
        lifecycleScope.launch {
            resetBitmapForSeek(uri,progress)
        }
    }

    /**
     * Four worker threads for thumbnail work. The dispatcher is closed in onDestroy to stop the
     * pool's threads.
     */
    internal val thumbnailDispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()


    /**
     * Pushes the gallery button above the bottom inset, and the title and top buttons below the
     * top inset, while keeping their layout margins.
     */
    private fun initMargin() {
        galleryButton.applyBottomInsetWithOriginalMargin()
        listOf<View>(titleView,nextButton,backButton).forEach {
            it.applyTopInsetWithOriginalMargin()
        }
    }

    @SuppressLint("CheckResult")
    internal fun setThumbnail(resultBitmap: Bitmap?) {
        Glide.with(this)
            .asBitmap()
            .load(resultBitmap)
            .apply(
                ((IxmeRioCoverPicker.customizeData.videoPlayerRadius)).toInt().takeIf { it > 0 }?.let { roundedCorners -> RequestOptions().transform(
                    RoundedCorners(roundedCorners))
                } ?: run { RequestOptions().dontTransform() }
            )
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean  = false
                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    resource ?: return false
                    lifecycleScope.launch (Dispatchers.Main) {
                        showThumbnail(resource)
                    }
                    return false
                }
            }).into(cover)
    }

    /**
     * Only the three rotation constants map to degrees; every other EXIF value, including the flip
     * and transpose values, yields 0.
     */
    internal fun exifOrientationToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    internal fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        // With a 90 or 270 degree rotation the output's width and height are swapped. The final
        // true enables bitmap filtering while transforming.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_cover_picker_ixmerio)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        title = ""

        // A recreated instance closes itself instead of rebuilding, so no picker state is restored
        // from the bundle.
        if (savedInstanceState != null) {
            finish()
            return
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = thumbnailAdapter
        recyclerView.setCornerRounded(IxmeRioCoverPicker.customizeData.sliderRadius)

        // The loading indicator is shown and the seek bar is disabled until the picked file has
        // been processed.
        progressBar.setLoading()
        progressBar.visibility = View.VISIBLE
        seekBar.isEnabled = false

        viewModel.fileLiveData.observe(this){uri ->
            lifecycleScope.launch {
                loadPickedUri(uri)
            }
        }
        viewModel.close.observe(this){
            finish()
        }

        viewModel.progress.observe(this){
            progressBar.visibility = if(it) View.VISIBLE else View.GONE
        }

        closeLiveData.observeForStatic(this, 50L){
            finish()
        }

        // The crop overlay is shown only when the crop button is enabled in the picker data. It is
        // set up with aspectRatio 1 and the configured fixed flag and width/height ratio.
        if(IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            cropView.setCropColor(IxmeRioCoverPicker.customizeData.cropColor)
            IxmeRioCoverPicker.data.aspectRatio .let {
                cropView.setInitialAttributeValues(
                    aspectRatio = 1,
                    fixedCropRect = it.isFixed,
                    ratioW = it.width,
                    ratioH = it.height
                )
            }
            cropView.visibility = View.VISIBLE
        } else {
            cropView.visibility = View.GONE
        }

        // Every slider move turns camera-roll mode off on the seek bar. The first move after a
        // gallery pick also resets state to VIDEO and uses the reset task.
        seekBar.setProgressListener { progress ->
           // Moving the slider after picking from the gallery switches back to video frames
           if(state == IxmeRioCoverPickerStateEvent.CAMERA_ROLL) {
               state = IxmeRioCoverPickerStateEvent.VIDEO
               resetBitmapDebounceTask(progress)
           } else {
               bitmapDebounceTask(progress)
           }
           seekBar.setCameraRollMode(false)
        }

        backButton.setImageResource(IxmeRioCoverPicker.customizeData.backButtonRes)
        backButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.backButtonBackgroundRes)
        // Reports the close event, then finishes with RESULT_CANCELED.
        backButton.setOnClickListener {
            IxmeRioCoverPicker.handler.onEvent(this, IxmeRioCoverPickerEvent.COVER_PICKER_CLICK_CLOSE.name)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        nextButton.setText(IxmeRioCoverPicker.customizeData.confirmButtonTextRes)
        nextButton.setTextColor(IxmeRioCoverPicker.customizeData.confirmButtonTextColor)
        nextButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.confirmButtonBackgroundRes)
        nextButton.setOnClickListener {
            // The current state name is sent with the confirm event, so the handler can tell a
            // video frame from a gallery image.
            IxmeRioCoverPicker.handler.onEvent(this, IxmeRioCoverPickerEvent.COVER_PICKER_CLICK_CONFIRM.name , mapOf("state" to state.name))
            lifecycleScope.launch {
                confirmCover()
            }

        }

        // Each value is a pair whose two parts are passed in order to updateThumbnail inside a
        // coroutine.
        viewModel.updateThumbnail.observe(this) {
            lifecycleScope.launch { updateThumbnail(it.first,it.second) }
        }
        titleView.setText(IxmeRioCoverPicker.customizeData.titleTextRes)
        titleView.setTextColor(IxmeRioCoverPicker.customizeData.titleTextColor)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,IxmeRioCoverPicker.customizeData.titleTextSize)
        seekBar.setSliderThumbColor(IxmeRioCoverPicker.customizeData.sliderThumbColor)
        seekBar.setSliderThumbRadius(IxmeRioCoverPicker.customizeData.sliderThumbRadius)

        galleryButton.setText(IxmeRioCoverPicker.customizeData.cameraRollButtonTextRes)
        galleryButton.setTextColor(IxmeRioCoverPicker.customizeData.cameraRollButtonTextColor)
        galleryButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.cameraRollButtonBackgroundRes)
        galleryButton.setOnClickListener {
            if(galleryLock.getAndSet(true)) return@setOnClickListener
            IxmeRioCoverPicker.handler.onEvent(this, IxmeRioCoverPickerEvent.COVER_PICKER_CLICK_CAMERA_ROLL.name)
            // Registers a new launcher under the same key on each accepted tap and restricts the
            // system picker to images. The chosen Uri, possibly null, is handled on the main
            // thread.
            activityResultRegistry.register(KEY_PICK_VISUAL_IMAGE_REQUEST, ActivityResultContracts.PickVisualMedia()) {
              lifecycleScope.launch(Dispatchers.Main) {   loadCameraRollUri(it) }
            }.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }


        // A path takes precedence: it is downloaded. Otherwise a non-null Uri is resolved as a
        // local file, and with neither extra no file is loaded.
        if (path != null) {
            viewModel.downloadFile(this, path ?: return)
        } else if (uri != null) {
            viewModel.getLocalFile(this, uri ?: return)
        }

        initMargin()

    }

    override fun onDestroy() {
        super.onDestroy()
        // The crop view is disabled before the thumbnail pool is closed.
        cropView.setEnabledCrop(false)
        thumbnailDispatcher.close()
    }
    override fun onBackPressed() {
        // Ensures a back press reports cancellation to the caller.
        this.setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

}
