/*
 * Collects a title, description and tags for an encoded video, then uploads it as a shortform
 * through IxmeRioVideoUploadViewModel while showing upload progress. The encoding data comes in
 * as an intent extra set by buildIntent. A successful upload finishes with RESULT_OK and
 * UPLOAD_RESULT. Back or cancel finishes with RESULT_CANCELED and puts the typed form into a
 * SAVED_DATA bundle. buildIntent can forward that bundle so the form is refilled on the next
 * launch. The upload button's selected state serves as the form-ready flag.
 */
package cloud.ixmerio.editor.upload

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.editor.IxmeRioVideoEditor
import cloud.ixmerio.editor.views.IxmeRioProgressView
import cloud.ixmerio.editor.views.IxmeRioShortformDataView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.editor.upload.IxmeRioEncodingData
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioVideoUploadActivity : IxmeRioBaseActivity() {

	private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
	private val btBack by lazy { findViewById<View>(R.id.btBack) }
	private val shortformDataView by lazy { findViewById<IxmeRioShortformDataView>(R.id.shortformDataView) }
	private val btUpload by lazy { findViewById<Button>(R.id.btUpload) }
	private val progressView by lazy { findViewById<IxmeRioProgressView>(R.id.progressView) }

	/**
	 * Uses the typed getParcelableExtra on Android 13 and later and the deprecated untyped one on
	 * older versions; it is null when the extra is absent.
	 */
	private val encodingData by lazy {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			intent.getParcelableExtra(ENCODING_DATA, IxmeRioEncodingData::class.java)
		} else {
			@Suppress("DEPRECATION")
			intent.getParcelableExtra(ENCODING_DATA)
		}
	}

	private val viewModel by lazy {
		IxmeRioVideoUploadViewModel(
			lifecycle,
			IxmeRioUploaderServiceImpl(object : IxmeRioUploaderServiceImpl.Listener {
				override fun onProgress(percent: Int) {
					// Progress is posted to the main dispatcher through lifecycleScope, so the
					// view is updated on the main thread and updates stop once the activity's
					// scope is cancelled.
					lifecycleScope.launch(Dispatchers.Main) {
						progressView.setProgress(percent)
					}
				}
			})
		)
	}

	/**
	 * Returns the current form fields so the caller can pass them back through buildIntent and
	 * nothing typed is lost.
	 */
	private fun cancel() {
		val intent = Intent()
		val savedData = Bundle()
		savedData.putString(TITLE, shortformDataView.getTitle())
		savedData.putString(DESCRIPTION, shortformDataView.getDescription())
		savedData.putStringArrayList(TAGS, shortformDataView.getTagArrayList())
		intent.putExtra(SAVED_DATA, savedData)
		setResult(Activity.RESULT_CANCELED, intent)
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_ixmerio_video_upload_ixmerio)
		setSupportActionBar(toolbar)

		supportActionBar?.setDisplayHomeAsUpEnabled(false)
		title = ""

		debugIxmeRioLog("encoding data >> $encodingData")


		// While uploading, the button is deselected, so further taps only refocus the title
		// instead of starting a second upload.
		viewModel.isUploading.observe(this) { isUploading: Boolean ->
			if (isUploading) {
				progressView.visibility = View.VISIBLE
				btUpload.isSelected = false
			} else {
				progressView.visibility = View.GONE
				btUpload.isSelected = true
			}
		}
		viewModel.success.observe(this) {
			val intent = Intent()
			intent.putExtra(UPLOAD_RESULT, true)
			setResult(Activity.RESULT_OK, intent)
			finish()
		}
		// Only IxmeRioCommonError values reach the editor's handler; any other error is just
		// logged.
		viewModel.error.observe(this) {
			val ixmeRioError = it as? IxmeRioCommonError
			if (ixmeRioError == null) {
				errorIxmeRioLog(it.toString())
			} else {
				IxmeRioVideoEditor.handler.onError(ixmeRioError)
			}
		}

		btBack.setOnClickListener {
			cancel()
		}

		// Starts deselected until the form listener reports the fields as complete.
		btUpload.isSelected = false
		btUpload.setOnClickListener {
			if (it.isSelected) {
				shortformDataView.done()
				// Nothing is uploaded when encodingData is null or either path is null, because
				// each return@setOnClickListener leaves the whole click handler; a missing
				// duration is sent as 0.
				encodingData?.run {
					viewModel.createShortform(
						thumbnailPath = thumbnailPath ?: return@setOnClickListener,
						videoPath = videoPath ?: return@setOnClickListener,
						title = shortformDataView.getTitle(),
						description = shortformDataView.getDescription(),
						tags = shortformDataView.getTags(),
						duration = this@IxmeRioVideoUploadActivity.encodingData?.duration ?: 0
					)
				}
			} else {
				shortformDataView.requestFocusTitle()
			}
		}

		// The listener's Boolean drives the button's selected state, which the click handler
		// checks.
		shortformDataView.setListener {
			btUpload.isSelected = it
		}
		shortformDataView.setLifecycleOwner(this)

		shortformDataView.setVideoPath(encodingData?.videoPath)
		shortformDataView.setThumbnailUrl(encodingData?.thumbnailPath)

		// Restores the form saved by an earlier cancel, if the launching intent carried one.
		val savedData = intent.getBundleExtra(SAVED_DATA)
		if (savedData != null) {
			shortformDataView.setTitle(savedData.getString(TITLE))
			shortformDataView.setDescription(savedData.getString(DESCRIPTION))
			shortformDataView.setTags(savedData.getStringArrayList(TAGS))
		}

	}

	/**
	 * Back takes the same path as the back button, so the form is always saved on exit.
	 */
	override fun onBackPressed() {
		cancel()
	}

	companion object {
		private const val ENCODING_DATA = "encodingData"
		const val UPLOAD_RESULT = "uploadResult"
		const val TITLE = "title"
		const val DESCRIPTION = "description"
		const val TAGS = "tags"
		const val SAVED_DATA = "savedData"

		// Carries over the form data saved in a previous result intent, if any
		fun buildIntent(context: Context, encodingData: IxmeRioEncodingData, intent: Intent?) =
			Intent(
				context,
				IxmeRioVideoUploadActivity::class.java
			).apply {
				putExtra(ENCODING_DATA, encodingData)
				// Puts a null bundle when there is no previous intent or it has no saved data, and
				// onCreate then skips the restore.
				putExtra(SAVED_DATA, intent?.getBundleExtra(SAVED_DATA))
			}
	}
}
