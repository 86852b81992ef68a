/*
 * Builds the upload form for a short video: a thumbnail, title and description fields, and a tag
 * view, whose visibility follows the editor's global content settings. Text watchers tidy each
 * field as it changes and report title validity to the Listener. setData or the individual setters
 * fill the form, and setVideoPath supplies a fallback source for the preview dialog opened by
 * tapping the thumbnail. setLifecycleOwner enables that preview and ties listener cleanup to the
 * owner's ON_DESTROY.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.showKeyboard
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.IxmeRioShortformModifyData
import cloud.ixmerio.sdk.editor.dialog.IxmeRioShortformPreviewDialog
import cloud.ixmerio.sdk.editor.upload.tag.IxmeRioTagView

import com.bumptech.glide.Glide

class IxmeRioShortformUploadContentView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    /**
     * Every other view field is looked up through this one. Because init touches them, the layout
     * is inflated during construction.
     */
    private val view: View by lazy {
        inflate(context, R.layout.view_upload_content_ixmerio, this)
    }
    private val videoThumbnail: ImageView by lazy {
        view.findViewById(R.id.videoThumbnail)
    }
    private val editTitle: EditText by lazy {
        view.findViewById(R.id.editTitle)
    }
    private val descriptionParent :View by lazy {
        view.findViewById(R.id.descriptionParent)
    }
    private val editDescription: EditText by lazy {
        view.findViewById(R.id.editDescription)
    }
    private val tagParent: View by lazy {
        view.findViewById(R.id.tagParent)
    }
    private val tagView: IxmeRioTagView by lazy {
        view.findViewById(R.id.tagView)
    }

    private val scrollView : ScrollView by lazy {
        view.findViewById(R.id.scrollView)
    }

    /**
     * The watchers are kept in fields so replaceEditTextLineAlign can detach and reattach the same
     * instances while it rewrites text.
     */
    private var etTitleTextWatcher : TextWatcher? = null
    private var etDescriptionWatcher : TextWatcher? = null

    // When the scroll view's bottom moves down, commit the pending tag and scroll to the end
    private val layoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if(bottom > oldBottom) {
            tagView.done()
            scrollView.smoothScrollTo(0, scrollView.bottom)
        }
    }


    /**
     * When this is set and its videoUrl is non-null, that URL takes priority over videoPath as the
     * preview source.
     */
    private var shortformData: IxmeRioShortformModifyData? = null
    private var videoPath : String?= null
    private var listener : Listener?= null
    private var lifecycleOwner: LifecycleOwner?= null

    /**
     * release also unregisters this observer, so destruction cleans up both the layout listener
     * and this registration.
     */
    private val lifecycleObserver = LifecycleEventObserver { source, event ->
        when(event) {
            Lifecycle.Event.ON_DESTROY -> {
                release()
            }
            else -> {}
        }
    }



    /**
     * The watchers are registered before any setter runs, so setData and setTitle also trigger
     * tidying and validation.
     */
    init {
        etTitleTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is tidied first so that validation sees the final text. For example, a
                // title of only spaces is cleared and then reported as invalid.
                replaceEditTextLineAlign(editTitle, etTitleTextWatcher)
                checkValidation()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        editTitle.addTextChangedListener(etTitleTextWatcher)

        etDescriptionWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                replaceEditTextLineAlign(editDescription, etDescriptionWatcher)
                checkValidation()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        editDescription.addTextChangedListener(etDescriptionWatcher)

        videoThumbnail.setCornerRounded(resources.getDimension(R.dimen.ixmerio_gallery_outline))
        videoThumbnail.setOnClickListener {
            // The preview needs both a lifecycle owner and a video source. If either is missing,
            // the tap does nothing.
            val lifecycleOwner = this.lifecycleOwner ?: return@setOnClickListener
            val videoUrl = (shortformData?.videoUrl?:videoPath)?:return@setOnClickListener
            val title = editTitle.text.toString()
            val description = editDescription.text.toString()
            val tagList = tagView.getTagList()
            IxmeRioShortformPreviewDialog(context, lifecycleOwner, videoUrl, title, description, tagList).show()
        }

        // The global settings are read once at construction, so later changes to them do not show
        // on an existing view.
        descriptionParent.visibility = if(IxmeRioShortformEditor.data.visibleContentData.isDescriptionVisible) {
            View.VISIBLE
        }else {
            View.GONE
        }

        tagParent.visibility = if(IxmeRioShortformEditor.data.visibleContentData.isTagsVisible) {
            View.VISIBLE
        }else {
            View.GONE
        }

        scrollView.addOnLayoutChangeListener(layoutChangeListener)
    }

    // Collapses blank lines and clears text that is only whitespace, without re-triggering the watcher
    private fun replaceEditTextLineAlign(editText: EditText, watcher : TextWatcher?) {
        // The text is replaced in a single pass over non-overlapping pairs, so "a\n\n\nb" becomes
        // "a\n\nb" on this call. Each later edit triggers another pass.
        var string = editText.text.toString().replace("\n\n", "\n")
        if (string.trim().isEmpty()) {
            string = ""
        }
        // The text is only rewritten when it actually changed, which stops endless rewrites.
        // Detaching the watcher keeps setText from re-entering onTextChanged. The cursor is moved
        // to the end because setText resets the selection.
        if (editText.text.toString() != string) {
            editText.removeTextChangedListener(watcher)
            editText.setText(string)
            editText.setSelection(editText.length())
            editText.addTextChangedListener(watcher)
        }
    }

    private fun checkValidation() {
        val listener = this.listener ?: return

        // Only the title decides validity, and the description has no effect. If no listener is
        // set yet, edits are not reported.
        val isTitleValidation = editTitle.text.isNotEmpty()
        listener.onValidate(isTitleValidation)
    }


    /**
     * After this runs, the scroll view no longer commits tags or auto-scrolls on layout growth.
     */
    private fun release() {
        scrollView.removeOnLayoutChangeListener(layoutChangeListener)
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    }

    /**
     * A null argument is ignored and keeps the previous contents. Otherwise all four fields are
     * overwritten, including with null values.
     */
    fun setData(data: IxmeRioShortformModifyData?) {
        if(data == null)
            return

        this.shortformData = data

        setThumbnailUrl(data.screenshotUrl)
        setTitle(data.title)
        setDescription(data.description)
        setTags(data.tags)
    }

    fun setVideoPath(path:String?) {
        this.videoPath = path
    }

    /**
     * Glide.with(this) scopes the request to this view's lifecycle.
     */
    fun setThumbnailUrl(url: String?) {
        Glide.with(this)
            .load(url)
            .into(videoThumbnail)
    }

    fun setTitle(title: String?) {
        editTitle.setText(title)
    }

    fun setDescription(description: String?) {
        editDescription.setText(description)
    }

    fun setTags(tags: List<String>?) {
        tagView.setTagList(tags)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }
    /**
     * Removing before adding prevents a duplicate registration when the same owner is passed
     * twice.
     */
    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * This is the same tag-view call the layout listener makes before scrolling.
     */
    fun done() {
        tagView.done()
    }

    fun requestFocusTitle() {
        editTitle.requestFocus()
        editTitle.showKeyboard()
    }

    /**
     * The getters return the tidied text, because the watchers have already rewritten the fields.
     */
    fun getTitle() = editTitle.text.toString()
    fun getDescription() = editDescription.text.toString()
    fun getTags(): List<String> = tagView.getTagList()

    fun getTagArrayList(): ArrayList<String> = tagView.getTagArrayList()

    /**
     * As a fun interface, the listener can be passed as a lambda. It receives true when the title
     * is non-empty.
     */
    fun interface Listener {
        fun onValidate(isValidate:Boolean)
    }
}
