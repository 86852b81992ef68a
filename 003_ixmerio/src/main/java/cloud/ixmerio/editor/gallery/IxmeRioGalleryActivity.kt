/*
 * A media picker screen that shows device photos and videos in a three-column grid, filters them
 * by folder or media type, and returns the chosen items or a freshly shot photo or video to the
 * caller. The view model loads folders and media and holds the selection; the activity observes
 * its live data, filling the folder sheet, the grid adapter and the counter, and finishing once a
 * selection is complete. The result intent carries the chosen URIs under "selected_uri" and may
 * carry the grid's saved scroll state under "gallery_parcelable". A caller can pass that state
 * back in so the grid reopens at the same position. One cancellation signal is shared with the
 * folder sheet, and its cancel in onDestroy tears down the loader.
 */
package cloud.ixmerio.editor.gallery

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.loader.app.LoaderManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode
import cloud.ixmerio.sdk.common.extension.toDp

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Media type codes: 0 = all, 1 = photo, 2 = video
internal class IxmeRioGalleryActivity : IxmeRioBaseActivity() {

    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) }

    private val tvFolder: TextView by lazy { findViewById(R.id.tvFolder) }
    private val btClose: View by lazy { findViewById(R.id.btClose) }
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.recyclerView) }
    private val tvSelectedCount: TextView by lazy { findViewById(R.id.tvSelectedCount) }


    /**
     * Bound to this screen's lifecycle and loader manager, so the loaded folders and the selection
     * last as long as the screen.
     */
    internal val viewModel: IxmeRioGalleryViewModel by lazy {
        IxmeRioGalleryViewModel(lifecycle, LoaderManager.getInstance(this))
    }
    /**
     * Cancelled in onDestroy; the listener installed in onCreate then calls destroyLoader on the
     * view model.
     */
    internal val cancellationSignal: CancellationSignal by lazy { CancellationSignal() }
    /**
     * The item decoration reads its span count from this manager, so the spacing math follows any
     * change to the column count here.
     */
    private val gridLayoutManager: GridLayoutManager by lazy { GridLayoutManager(this, 3) }
    private val adapter: IxmeRioGalleryAdapter by lazy { IxmeRioGalleryAdapter(this) }
    /**
     * Picking the folder already shown only closes the sheet. Any other folder clears the
     * selection, stores the new path, relabels the header and reloads the media, using type 2 when
     * video-only and type 0 otherwise.
     */
    internal val folderSheet: IxmeRioGalleryFolderBottomSheet by lazy {
        IxmeRioGalleryFolderBottomSheet(this, object : IxmeRioGalleryFolderListener {
            override fun onSelected(item: IxmeRioGalleryFolder) {
                if (viewModel.selectedFolderPath == item.path) {
                    folderSheet.dismiss()
                    return
                }
                viewModel.clearSelectedData()
                viewModel.setSelectedFolderPath(item.path)
                setFolderName(item.name)
                // Recent means the first entry of folderData, which is the folder shown on open;
                // this flag decides whether done() returns the scroll state.
                isSelectedRecent = item.path == viewModel.folderData.value?.firstOrNull()?.path
                viewModel.reload(if (isVideoOnly) 2 else 0)
                folderSheet.dismiss()
            }
        }, cancellationSignal)
    }

    /**
     * With the default of 1, the first item the user picks finishes the screen at once (see the
     * selectedData observer).
     */
    internal val maxCount: Int by lazy { intent.getIntExtra("max", 1) }
    internal val isVideoOnly: Boolean by lazy { intent.getBooleanExtra("videoOnly", false) }
    internal val minDuration: Double by lazy { intent.getDoubleExtra("minDuration", 0.1) }

    /**
     * The scroll state is returned only for the recent folder, because a later launch always opens
     * on the first folder and a position saved in another folder would not line up.
     */
    private fun done(){
        val intent = Intent().apply {
            putExtra("selected_uri", viewModel.getSelectedListUri())
            if(isSelectedRecent){
                putExtra("gallery_parcelable", gridLayoutManager.onSaveInstanceState())
            }
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Starts true because the first folder is shown on open; the folderData observer sets it back
     * to true whenever folders reload.
     */
    private var isSelectedRecent = true
    /**
     * For example, 2 picked with maxCount 5 formats the counter string with 2 and 5.
     */
    private fun showSelectedCount(count: Int) {
        tvSelectedCount.text = getString(R.string.ixmerio_gallery_selected_count, count, maxCount)
    }

    internal fun setFolderName(folder: String) {
        tvFolder.text = folder
    }

    /**
     * Video-only mode skips the dialog and records video directly; otherwise the positive button
     * shoots a photo (1) and the negative button a video (2).
     */
    internal fun showCameraSelectAlert() {
        if (isVideoOnly) {
            shootMedia(2)
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle(getString(R.string.ixmerio_alert_shoot_title))
            setMessage(getString(R.string.ixmerio_alert_shoot))
            setPositiveButton(getString(R.string.ixmerio_bt_picture)) { _, _ ->
                shootMedia(1)
            }
            setNegativeButton(getString(R.string.ixmerio_bt_video)) { _, _ ->
                shootMedia(2)
            }
        }
        builder.create().show()
    }

    /**
     * The target file is named on the IO dispatcher and exposed through FileProvider. Its path and
     * URI are stored in shootResultIntent before the camera is launched with EXTRA_OUTPUT, so the
     * result callback can fall back on them.
     */
    private fun shootMedia(type: Int) {
        lifecycleScope.launch {
            val fileName = if (type == 1) {
                "jpg"
            } else {
                "mp4"
            }
            val shootUri = withContext(Dispatchers.IO) {
                // For example, a video shot lands in the cache directory as "<current
                // millis>.mp4"; the millisecond stamp keeps repeated shots from sharing a name.
                val shootFileFile = File(cacheDir.path + "/" + System.currentTimeMillis() + "." + fileName)
                shootResultIntent.putExtra("shootFilePath", shootFileFile.absolutePath)
                // The authority must match a FileProvider declared in the manifest under the
                // package name plus ".provider", or getUriForFile throws.
                FileProvider.getUriForFile(this@IxmeRioGalleryActivity, applicationContext.packageName + ".provider", shootFileFile).also {
                    shootResultIntent.putExtra("shootUri", it.toString())
                }
            }
            Intent(if (type == 1) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(packageManager)
            val launchIntent = Intent(if (type == 1) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, shootUri)
                if (type == 2) {
                    // EXTRA_DURATION_LIMIT is in seconds, so recordings are capped at one minute.
                    putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
                }
            }
            try {
                shootLauncher.launch(launchIntent)
            } catch (e: ActivityNotFoundException) {
                // No camera app can handle the request, so the gallery stays open.
            }
        }
    }

    /**
     * Shared between shootMedia, which writes shootFilePath and shootUri into it, and the launcher
     * callback, which adds the selection and returns this same intent to the caller.
     */
    internal val shootResultIntent: Intent by lazy { Intent() }
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. Cancelled shots leave the gallery open.
     */
    internal val shootLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            val shootUriList = arrayListOf<Uri>()
            // A camera app given EXTRA_OUTPUT may return no data URI, so the FileProvider URI
            // saved before launch is used instead.
            val uri: Uri? = result.data?.data
            if (uri == null) {
                shootUriList.add(Uri.parse(shootResultIntent.getStringExtra("shootUri")))
            } else {
                shootUriList.add(uri)
            }
            shootResultIntent.putExtra("selected_uri", shootUriList)
            // Unlike done(), the scroll state is always returned after shooting, whichever folder
            // is shown.
            shootResultIntent.putExtra("gallery_parcelable", gridLayoutManager.onSaveInstanceState())
            setResult(RESULT_OK, shootResultIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            shootResultIntent.putExtra("shootFilePath", it.getString("shootFilePath"))
            shootResultIntent.putExtra("shootUri", it.getString("shootUri"))
        }
        setContentView(R.layout.activity_ixmerio_gallery_ixmerio)
        with(toolbar) {
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            this@IxmeRioGalleryActivity.title = ""
        }

        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
        // Spreads the spacing across columns so every item in a row gets the same width. With 3
        // columns and 24 px of spacing, the columns get left/right offsets of 24/8, 16/16 and
        // 8/24, so every inner gap and both outer edges are 24 px. Only the first row gets a top
        // offset.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private var spanCount = gridLayoutManager.spanCount
            private var spacing = 8.toDp(this@IxmeRioGalleryActivity).toInt()
            private var includeEdge = true
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position: Int = parent.getChildAdapterPosition(view)
                val column: Int = position % spanCount
                if (includeEdge) {
                    outRect.left = spacing - column * spacing / spanCount
                    outRect.right = (column + 1) * spacing / spanCount
                    if (position < spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                } else {
                    outRect.left = column * spacing / spanCount
                    outRect.right = spacing - (column + 1) * spacing / spanCount
                    if (position >= spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = 0
                }
            }
        })


        btClose.setOnClickListener { finish() }
        tvFolder.setOnClickListener {
            folderSheet.show()
        }

        // On denial, a toast is shown and this app's system settings page is opened so the user
        // can grant media access there; NEW_TASK is added to the settings intent.
        viewModel.mediaPermissionDenied.observe(this) { isDenied: Boolean ->
            if (isDenied) {
                Toast.makeText(this, getString(R.string.ixmerio_gallery_access_denied), Toast.LENGTH_SHORT).show()
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", applicationContext.packageName, null)
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.let {
                    startActivity(it)
                }
            }
        }
        // An empty list hides the folder label but keeps its space. Otherwise the sheet lists only
        // folders that have files, while the label takes the first entry of the unfiltered list.
        viewModel.folderData.observe(this) { folderList: List<IxmeRioGalleryFolder> ->
            if (folderList.isEmpty()) {
                tvFolder.visibility = View.INVISIBLE
            } else {
                tvFolder.visibility = View.VISIBLE
                folderSheet.setList(folderList.filter { it.files.size > 0 }.toMutableList())
                setFolderName(folderList[0].name)
                isSelectedRecent = true
            }
        }
        // After the adapter commits the list, any saved scroll state in this activity's intent is
        // restored once and then cleared. Later reloads, such as a folder or type change, start at
        // the top.
        viewModel.galleryData.observe(this) { data: List<IxmeRioGalleryData> ->
            adapter.submitList(data) {
                // From TIRAMISU on, the typed getParcelableExtra overload is used; older releases
                // use the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("gallery_parcelable", Parcelable::class.java)
                } else {
                    intent.getParcelableExtra("gallery_parcelable")
                }?.let { _ ->
                    gridLayoutManager.onRestoreInstanceState(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra("gallery_parcelable", Parcelable::class.java)
                        } else {
                            intent.getParcelableExtra("gallery_parcelable")
                        }
                    )
                    intent.putExtra("gallery_parcelable", null as Parcelable?)
                } ?: gridLayoutManager.scrollToPositionWithOffset(0, 0)
            }
        }
        // In single-pick mode, a non-empty selection ends the screen. Video-only first checks the
        // first URI with checkUploadAvailability, and the answer arrives through
        // isUploadAvailability. In multi-pick mode only the counter changes, and the done menu
        // item finishes.
        viewModel.selectedData.observe(this) { list: List<IxmeRioGalleryData> ->
            if (maxCount == 1) {
                if (list.isNotEmpty()) {
                    if (isVideoOnly) {
                        viewModel.getSelectedListUri().firstOrNull()?.let {
                            viewModel.checkUploadAvailability(this@IxmeRioGalleryActivity, it)
                        }
                    } else {
                        done()
                    }
                } else {
                    showSelectedCount(list.size)
                }
            } else {
                showSelectedCount(list.size)
            }
        }

        // An unsupported video clears the selection, reports the error through
        // IxmeRioVideoEditor.handler and shows a toast, leaving the user on the grid to pick
        // again.
        viewModel.isUploadAvailability.observe(this) {
            if (it) {
                done()
            } else {
                viewModel.clearSelectedData()
                IxmeRioVideoEditor.handler.onError(
                    IxmeRioCommonError(IxmeRioCommonErrorCode.UNSUPPORTED_MEDIA, getString(R.string.ixmerio_gallery_unsupported_media))
                )
                Toast.makeText(this, R.string.ixmerio_gallery_unsupported_media, Toast.LENGTH_SHORT).show()
            }
        }

        viewModel.initLoader(this, isVideoOnly)

        showSelectedCount(0)
        cancellationSignal.setOnCancelListener {
            viewModel.destroyLoader()
        }
    }

    /**
     * Video-only mode forces media type 2 and inflates the menu, without the photo and all
     * filters, only when maxCount is above 1. With maxCount at most 1, the done item and the
     * counter are hidden because a pick finishes at once.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (!isVideoOnly) {
            menuInflater.inflate(R.menu.menu_gallery_ixmerio, menu)
            if (maxCount <= 1) {
                menu?.findItem(R.id.action_gallery_done)?.let {
                    it.isVisible = false
                }
                tvSelectedCount.visibility = View.GONE
            } else {
                tvSelectedCount.visibility = View.VISIBLE
            }
        } else {
            if (maxCount > 1) {
                menuInflater.inflate(R.menu.menu_gallery_ixmerio, menu)
                menu?.findItem(R.id.action_gallery_photo)?.isVisible = false
                menu?.findItem(R.id.action_gallery_all)?.isVisible = false
                tvSelectedCount.visibility = View.VISIBLE
            } else {
                tvSelectedCount.visibility = View.GONE
            }
            viewModel.setSelectedMediaType(2)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_gallery_done -> {
                done()
            }

            // The menu filters reload with the media type codes noted above the class; each reload
            // replaces the grid and scrolls to the top unless a saved state is pending.
            R.id.action_gallery_video -> {
                viewModel.reload(2)

            }

            R.id.action_gallery_photo -> {
                viewModel.reload(1)

            }

            R.id.action_gallery_all -> {
                viewModel.reload(0)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the grid position in this activity's own intent so the next galleryData delivery
     * restores it instead of jumping to the top.
     */
    override fun onPause() {
        super.onPause()
        intent.putExtra("gallery_parcelable", gridLayoutManager.onSaveInstanceState())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("shootFilePath", shootResultIntent.getStringExtra("shootFilePath"))
        outState.putString("shootUri", shootResultIntent.getStringExtra("shootUri"))
    }

    override fun onDestroy() {
        super.onDestroy()
        cancellationSignal.cancel()
    }

    companion object {
        /**
         * The extra keys here must match the ones read by maxCount, isVideoOnly, minDuration and
         * the gallery_parcelable restore.
         */
        private fun build(context: Context, max: Int, videoOnly: Boolean, minDuration: Double, parcelable: Parcelable?, flag: Int) = Intent(context, IxmeRioGalleryActivity::class.java).apply {
            this.flags = flag
            putExtra("max", max)
            putExtra("videoOnly", videoOnly)
            putExtra("minDuration", minDuration)
            putExtra("gallery_parcelable", parcelable)
        }

        /**
         * SINGLE_TOP with CLEAR_TOP reuses an instance already on top of the task instead of
         * stacking a second gallery.
         */
        fun buildIntent(context: Context, max: Int, videoOnly: Boolean, minDuration: Double, parcelable: Parcelable?) =
            build(context, max, videoOnly, minDuration, parcelable, Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        /**
         * Adds NEW_TASK so the gallery can be started from a context that is not an activity.
         */
        fun buildNewTaskIntent(context: Context, max: Int, videoOnly: Boolean, minDuration: Double, parcelable: Parcelable?) =
            build(context, max, videoOnly, minDuration, parcelable, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
