/*
 * Lets the user edit the title, description and tags of a short-form video before upload, and
 * opens a preview dialog when the thumbnail is tapped. Content arrives through setData or the
 * single setters. Text watchers tidy line breaks on each edit and tell the Listener whether the
 * title is non-empty. The description and tag sections are shown or hidden once, from
 * IxmeRioShortformEditor's shared settings, during construction. A LifecycleOwner must be set for
 * the preview to open, and that owner's ON_DESTROY detaches the layout listener and the observer.
 */
package cloud.ixmerio.editor.views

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

import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.editor.dialog.IxmeRioShortformPreviewDialog
import cloud.ixmerio.sdk.editor.upload.tag.IxmeRioTagView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import com.bumptech.glide.Glide

class IxmeRioShortformUploadContentView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?=null,
    defStyleAttr : Int = 0
): ConstraintLayout(context, attributeSet, defStyleAttr) {
    private val view : View by lazy{ View.inflate(context, R.layout.view_upload_content_ixmerio, this) }

    private val videoThumbnail : ImageView by lazy{ view.findViewById(R.id.videoThumbnail) }

    private val editTitle : EditText by lazy{ view.findViewById(R.id.editTitle) }

    private val descriptionParent : View by lazy{ view.findViewById(R.id.descriptionParent) }

    private val editDescription : EditText by lazy{ view.findViewById(R.id.editDescription) }

    private val tagParent : View by lazy { view.findViewById(R.id.tagParent) }

    private val tagView : IxmeRioTagView by lazy{ view.findViewById(R.id.tagView) }

    private val scrollView : ScrollView by lazy{ view.findViewById(R.id.scrollView) }

    /**
     * Declared lazily so the object can pass itself to replaceEditTextLineAlign. That method
     * detaches this watcher while it rewrites the text, so the rewrite does not call back into
     * onTextChanged.
     */
    private val etTitleTextWatcher : TextWatcher by lazy{
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                replaceEditTextLineAlign(editTitle, etTitleTextWatcher)
                checkValidation()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }
    }

    private val etDescriptionWatcher : TextWatcher by lazy{
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                replaceEditTextLineAlign(editDescription, etDescriptionWatcher)
                checkValidation()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
    }

    /**
     * Runs only when the scroll view's bottom edge moves down. It then commits pending tag input
     * through tagView.done and scrolls toward scrollView.bottom.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener{ v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if(bottom > oldBottom){
            tagView.done()
            scrollView.smoothScrollTo(0, scrollView.bottom)
        }
    }

    private var shortformData : IxmeRioShortformData? = null

    private var videoPath : String? = null

    private var listener : Listener?=null

    private var lifecycleOwner : LifecycleOwner? = null

    private val lifecycleObserver = object : LifecycleEventObserver{
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if(event == Lifecycle.Event.ON_DESTROY){
                release()
            }
        }

    }

    /**
     * Touching the lazy views here inflates the layout during construction. The visibility flags
     * are read only at this point, so later changes to the editor data do not affect an existing
     * view.
     */
    init {
        editTitle.addTextChangedListener(etTitleTextWatcher)
        editDescription.addTextChangedListener(etDescriptionWatcher)
        videoThumbnail.setCornerRounded(resources.getDimension(R.dimen.ixmerio_gallery_outline))
        videoThumbnail.setOnClickListener{
            // The tap does nothing without a lifecycle owner. The first card's URL is preferred
            // over the local videoPath, and if both are missing no dialog opens.
            val lifecycleOwner = this.lifecycleOwner ?: return@setOnClickListener
            val videoUrl = shortformData?.cards?.get(0)?.toNormal()?.videoUrl?: this.videoPath?:return@setOnClickListener
            val title = editTitle.text.toString()
            val description = editDescription.text.toString()
            val tags = tagView.getTagList()
            IxmeRioShortformPreviewDialog(context, lifecycleOwner, videoUrl, title, description, tags).show()
        }
        descriptionParent.visibility = if(IxmeRioShortformEditor.data.visibleContentData.isDescriptionVisible) View.VISIBLE else View.GONE
        tagParent.visibility = if(IxmeRioShortformEditor.data.visibleContentData.isTagsVisible) View.VISIBLE else View.GONE

        scrollView.addOnLayoutChangeListener(layoutChangeListener)
    }

    // Collapses double line breaks and clears text that is only whitespace
    private fun replaceEditTextLineAlign(editText : EditText, textWatcher: TextWatcher){
        // Replacement scans left to right without overlap, so "a\n\n\nb" becomes "a\n\nb" in one
        // pass. Text made only of spaces or newlines is cleared to "".
        var newText = editText.text.toString().replace("\n\n", "\n")
        if(newText.trim().isEmpty()){
            newText = ""
        }
        // Text is rewritten only when it actually changed, so ordinary typing leaves the cursor
        // alone. After a rewrite the cursor is moved to the end.
        if(editText.text.toString() != newText){
            editText.removeTextChangedListener(textWatcher)
            editText.setText(newText)
            editText.setSelection(editText.length())
            editText.addTextChangedListener(textWatcher)
        }
    }

    private fun checkValidation(){
        // Only the title decides validity, and any single character counts. An empty description
        // or tag list never blocks the result.
        listener?.onValidate(editTitle.length() > 0)
    }

    private fun release(){
        scrollView.removeOnLayoutChangeListener(layoutChangeListener)
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    }

    /**
     * A null argument leaves earlier content in place. setTitle and setDescription go through
     * setText, which fires the watchers, so a listener that is already set receives onValidate for
     * the loaded title.
     */
    fun setData(data : IxmeRioShortformData?){
        if(data == null) return
        this.shortformData = data
        val thumbnailUrl = data.cards?.get(0)?.toNormal()?.poster
        setThumbnailUrl(thumbnailUrl)
        setTitle(data.shortsDetail?.title)
        setDescription(data.shortsDetail?.description)
        setTags(data.shortsDetail?.tags)
    }

    fun setVideoPath(path : String?){
        this.videoPath = path
    }

    fun setThumbnailUrl(url : String?){
        Glide.with(this).load(url).into(videoThumbnail)
    }

    fun setTitle(title : String?){
        editTitle.setText(title)
    }

    fun setDescription(description : String?){
        editDescription.setText(description)
    }

    fun setTags(tags : List<String>?){
        tagView.setTagList(tags)
    }

    fun setListener(listener : Listener){
        this.listener = listener
    }

    /**
     * Removing the observer before adding it keeps it registered once when the same owner is
     * passed again.
     */
    fun setLifecycleOwner(lifecycleOwner : LifecycleOwner){
        this.lifecycleOwner = lifecycleOwner
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    fun done(){
        tagView.done()
    }

    fun requestFocusTitle(){
        editTitle.requestFocus()
    }

    fun getTitle() : String{
        return editTitle.text.toString()
    }

    fun getDescription() : String{
        return editDescription.text.toString()
    }

    fun getTags() : List<String>{
        return tagView.getTagList()
    }

    fun getTagArrayList() : ArrayList<String>{
        return tagView.getTagArrayList()
    }

    interface Listener{
        fun onValidate(isValidate : Boolean)
    }
}
