/*
 * Collects a title, description and tags for an edited video and uploads it with the encoded file,
 * cover image and size data passed in the launch intent. The caller builds the intent with
 * intent(), which can carry a bundle of earlier form input. onCreate links the view model's
 * upload, success and error streams to the views. The upload button's selected state serves as its
 * enabled flag. Cancelling returns the current input in a bundle so a later launch can restore it,
 * and the static finish() closes any open instance through closeLiveData.
 */
package cloud.ixmerio.sdk.editor.upload

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoUploader
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.editor.views.IxmeRioShortformUploadContentView
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioVideoUploadActivity : IxmeRioEditorBaseActivity() {

    companion object {
        private const val CONST_ENCODING_DATA = "const_encoding_data"
        private const val CONST_SAVED_DATA = "const_saved_data"

        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val TAGS = "tags"

        /*
                    extra const_encoding_data(IxmeRioEditorResultData)
                    extra const_saved_data(bundle)
         */
        fun intent(context: Context, data: IxmeRioEditorResultData, savedData: Intent?): Intent {
            val intent = Intent(context, IxmeRioVideoUploadActivity::class.java)
            intent.putExtra(CONST_ENCODING_DATA, data)
            val savedDatabundle = savedData?.getBundleExtra(CONST_SAVED_DATA)
            intent.putExtra(CONST_SAVED_DATA, savedDatabundle)
            return intent
        }

        private val closeLiveData: IxmeRioStaticLiveData<Boolean> = IxmeRioStaticLiveData()
        /**
         * LiveData only permits setValue on the main thread, so calls from other threads use
         * postValue instead; every screen observing closeLiveData then finishes itself.
         */
        fun finish() {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            }else {
                closeLiveData.postValue(true)
            }
        }
    }

    private val toolbar: Toolbar by lazy {
        findViewById(R.id.toolbar)
    }

    private val btBack: View by lazy {
        findViewById(R.id.backButton)
    }

    private val contentView: IxmeRioShortformUploadContentView by lazy {
        findViewById(R.id.shortformUploadContentView)
    }

    private val btUpload: Button by lazy {
        findViewById(R.id.btUpload)
    }

    internal val progressView: IxmeRioEditorProgressView by lazy {
        findViewById(R.id.progressView)
    }

    /**
     * API 33 and later use the typed getParcelableExtra overload, and older versions use the
     * untyped one. The value is null when the extra is absent.
     */
    private val encodingData : IxmeRioEditorResultData? by lazy {
        val intent = intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                CONST_ENCODING_DATA,
                IxmeRioEditorResultData::class.java
            )
        } else {
            intent.getParcelableExtra(CONST_ENCODING_DATA)
        }
    }

    /**
     * The progress callback is not assumed to run on the main thread, so each update is relaunched
     * on Dispatchers.Main before it touches progressView.
     */
    private val viewModel: IxmeRioVideoUploadViewModel by lazy {
        IxmeRioVideoUploadViewModel(lifecycle, IxmeRioUploaderServiceImpl { progress ->
            lifecycleScope.launch(Dispatchers.Main) {
                progressView.setProgress(progress)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_video_upload_ixmerio)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }
        title = ""
        debugIxmeRioLog("encoding data >> $encodingData")
        //observer 모음
        viewModel.isUploading.observe(this) {
            if(it) {
                progressView.visibility = View.VISIBLE
                btUpload.isSelected = false
            }else {
                progressView.visibility = View.GONE
                btUpload.isSelected =true
            }
        }
        // The caller receives RESULT_OK with const_upload_result set to true, and the uploader
        // handler is notified after finish() is requested.
        viewModel.success.observe(this) {
            val intent = Intent()
            intent.putExtra("const_upload_result", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
            IxmeRioVideoUploader.handler.onSuccess(this)
        }
        // Only IxmeRioCommonError values reach the editor's error handler; any other error is
        // only logged.
        viewModel.error.observe(this) {
            if (it is IxmeRioCommonError) {
                IxmeRioShortformEditor.handler.onError(this, it)
            } else {
                errorIxmeRioLog(it.toString())
            }
        }
        // Lets the companion finish() close this screen from anywhere in the process.
        closeLiveData.observeForStatic(this,50) {
            finish()
        }
        btBack.setOnClickListener {
            cancel()
        }
        // Starts deselected, so uploading stays blocked until the content view's listener reports
        // valid input.
        btUpload.isSelected = false
        btUpload.setOnClickListener {
            if (it.isSelected) {
                contentView.done()
                // If the video or cover URI, or either path, is null, return@let skips the upload
                // without any message.
                encodingData?.let { data->
                    viewModel.createShortform(
                        data.localVideoUri?.path ?: return@let,
                        data.localCoverImageUri?.path ?: return@let,
                        contentView.getTitle(),
                        contentView.getDescription(),
                        contentView.getTags(),
                        data.width,
                        data.height,
                        data.duration
                    )
                }
            }else {
                contentView.requestFocusTitle()
            }
        }

        // The content view reports whether its input currently allows an upload.
        contentView.setListener {
            btUpload.isSelected = it
        }

        contentView.setLifecycleOwner(this)
        contentView.setVideoPath(encodingData?.localVideoUri?.path)
        contentView.setThumbnailUrl(encodingData?.localCoverImageUri?.path)

        // Restores the fields from the bundle written by cancel() and forwarded by intent().
        val savedData = intent.getBundleExtra(CONST_SAVED_DATA)
        if(savedData != null) {
            contentView.setTitle(savedData.getString(TITLE))
            contentView.setDescription(savedData.getString(DESCRIPTION))
            contentView.setTags(savedData.getStringArrayList(TAGS))
        }
    }

    /**
     * Saves the current input, with tags as an ArrayList, under the same keys onCreate reads back.
     * The caller gets RESULT_CANCELED and can pass this Intent to intent() to reopen the form
     * filled in.
     */
    private fun cancel() {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString(TITLE, contentView.getTitle())
        bundle.putString(DESCRIPTION, contentView.getDescription())
        bundle.putStringArrayList(TAGS, contentView.getTagArrayList())
        intent.putExtra(CONST_SAVED_DATA, bundle)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Back goes through cancel() so the draft input is returned instead of lost.
     */
    override fun onBackPressed() {
        cancel()
    }

}
