/*
 * Hosts a short-video post form made of a rounded thumbnail, title and description fields, and a
 * tag view inside a scroll view. The constructor attaches text watchers that clean up line breaks
 * and tell the Listener whether the title is non-empty. setData or setVideoPath supply the video
 * source. Tapping the thumbnail opens a preview dialog, but only after setLifecycleOwner has been
 * called. When that owner reaches ON_DESTROY, the layout listener and the lifecycle observer are
 * detached.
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
import cloud.ixmerio.editor.dialog.IxmeRioShortformPreviewDialog
import cloud.ixmerio.sdk.editor.upload.tag.IxmeRioTagView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.bumptech.glide.Glide

class IxmeRioShortformDataView:ConstraintLayout {

    /**
     * Inflating with this as root adds the layout to this view, and the first access to any child
     * field triggers it.
     */
    private val view: View by lazy { inflate(context, R.layout.view_shortform_data_ixmerio, this) }

    private val ivVideoThumbnail : ImageView by lazy { view.findViewById(R.id.ivVideoThumbnail) }

    private val etTitle : EditText by lazy { view.findViewById(R.id.etTitle) }

    private val etDesc : EditText by lazy { view.findViewById(R.id.etDescription) }

    private val tagView : IxmeRioTagView by lazy { view.findViewById(R.id.tagView) }

    private val scrollView : ScrollView by lazy { view.findViewById(R.id.scrollView) }

    /**
     * The watchers are kept in fields so replaceEditTextLineAlign can detach and reattach the same
     * instance while it rewrites text.
     */
    private var etTitleTextWatcher : TextWatcher? = null
    private var etDescriptionWatcher : TextWatcher? = null
    private var listener : Listener? = null

    @JvmOverloads
    constructor(context: Context, attrs:AttributeSet? = null, defStyleAttr:Int = 0):super(context, attrs, defStyleAttr){



        etTitleTextWatcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This also runs when setTitle or setData calls setText, so loaded values are
                // cleaned up and validated too.
                replaceEditTextLineAlign(etTitle,etTitleTextWatcher)
                checkValidation()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        }
        etTitle.addTextChangedListener(etTitleTextWatcher)

        etDescriptionWatcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                replaceEditTextLineAlign(etDesc, etDescriptionWatcher)
                checkValidation()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        }
        etDesc.addTextChangedListener(etDescriptionWatcher)
        ivVideoThumbnail.setCornerRounded(resources.getDimension(R.dimen.ixmerio_gallery_outline))
        ivVideoThumbnail.setOnClickListener{

            lifecycleOwner?.let {
                // The first card's video URL wins; if it is null, the path from setVideoPath is
                // used, and if both are null the tap does nothing.
                val videoPath = shortformData?.cards?.get(0)?.toNormal()?.videoUrl?:videoPath?:return@setOnClickListener
                val title = etTitle.text.toString()
                val desc = etDesc.text.toString()
                val tags = tagView.getTagList()
                // The preview gets the current, possibly edited, title, description and tags
                // rather than the loaded ones.
                IxmeRioShortformPreviewDialog(context, it, videoPath, title, desc, tags).show()
            }
        }

        // Property initializers run before this secondary constructor body, so
        // layoutChangeListener is already assigned here.
        scrollView.addOnLayoutChangeListener(layoutChangeListener)

    }


    // When the scroll view grows taller, finish tag input and scroll to the bottom
    private val layoutChangeListener : View.OnLayoutChangeListener = View.OnLayoutChangeListener{_,_,_,_,bottom,_,_,_,oldBottom ->
        if(bottom > oldBottom) {
            // This runs only on growth, for example bottom going from 800 to 1200; it is skipped
            // when the view shrinks or keeps its size.
            tagView.done()
            scrollView.smoothScrollTo(0, scrollView.bottom)
        }
    }

    // Collapses double line breaks and clears text that contains only whitespace
    private fun replaceEditTextLineAlign(text:EditText, watcher: TextWatcher?){
        val editText = text
        // For example, "a\n\nb" becomes "a\nb", and "   " becomes "" because ifBlank replaces
        // whitespace-only text.
        val lineAlign = editText.text.toString().replace("\n\n", "\n").ifBlank { "" }
        if (editText.text.toString() != lineAlign) {
            // Without detaching, setText would fire onTextChanged and re-enter this method; the
            // caret is then moved to the end of the rewritten text.
            editText.removeTextChangedListener(watcher)
            editText.setText(lineAlign)
            editText.setSelection(editText.length())
            editText.addTextChangedListener(watcher)
        }
    }

    private fun checkValidation() {
        // Only the title counts; a whitespace-only title has already been cleared to "", so it
        // reports false.
        listener?.onValidate(etTitle.text.isNotEmpty())
    }

    private fun release(){

        scrollView.removeOnLayoutChangeListener(layoutChangeListener)

        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    }

    private var shortformData : IxmeRioShortformData? = null
    private var videoPath:String? = null

    fun setData(shortformData: IxmeRioShortformData?){
        if(shortformData == null){
            return
        }

        this.shortformData = shortformData
        // The poster of the first card is used as the thumbnail.
        setThumbnailUrl(shortformData.cards?.get(0)?.toNormal()?.poster)
        setTitle(shortformData.shortsDetail?.title)
        setDescription(shortformData.shortsDetail?.description)
        setTags(shortformData.shortsDetail?.tags)
    }

    fun setVideoPath(videoPath:String?){
        this.videoPath = videoPath
    }

    fun setThumbnailUrl(url:String?){
        Glide.with(this).load(url).into(ivVideoThumbnail)
    }

    fun setTitle(title:String?){
        etTitle.setText(title)
    }

    fun setDescription(description:String?){
        etDesc.setText(description)
    }

    fun setTags(tags:List<String>?){
        tagView.setTagList(tags)
    }

    fun setListener(listener:Listener){
        this.listener = listener
    }

    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * ON_DESTROY triggers release; every other event is ignored.
     */
    private val lifecycleObserver = LifecycleEventObserver { source, event ->
        when(event) {
            Lifecycle.Event.ON_DESTROY -> {
                release()
            }
            else -> {

            }
        }
    }

    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner){
        this.lifecycleOwner = lifecycleOwner
        // Removing before adding leaves a single registration when this is called again with the
        // same owner.
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    fun done(){
        tagView.done()
    }

    fun requestFocusTitle(){
        etTitle.requestFocus()
    }

    fun getTitle():String{
        return etTitle.text.toString()
    }

    fun getDescription() : String{
        return etDesc.text.toString()
    }

    fun getTags():List<String>{
        return tagView.getTagList()
    }

    fun getTagArrayList():ArrayList<String>{
        return tagView.tagArrayList
    }


    /**
     * As a fun interface it accepts a lambda, for example setListener { isValid -> ... }.
     */
    fun interface Listener {
        fun onValidate(isValid:Boolean)
    }
}
