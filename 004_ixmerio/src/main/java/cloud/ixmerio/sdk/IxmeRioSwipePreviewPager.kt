/*
 * Runs a swipeable RecyclerView pager whose list holds only Unit placeholders, so the list size
 * alone sets the page count and only position 1 shows the live preview. The preview page gets its
 * work from LiveData fields on the shared property object. On attach it registers
 * forever-observers that pass start, release, listener and close-button values to the preview. On
 * detach it removes them, clears the property's preview reference, hides the parent view and
 * releases the preview. Attach and detach must come in pairs, because observeForever observers
 * stay registered until they are removed.
 */
package cloud.ixmerio.sdk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class IxmeRioSwipePreviewPager(
    private val property: IxmeRioSwipePreviewPagerProperty
): ListAdapter<Unit, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<Unit>() {
        /**
         * Every Unit counts as the same item with the same contents, so DiffUtil reports no moves
         * or changes and a new list only inserts or removes pages without rebinding the existing
         * ones.
         */
        override fun areItemsTheSame(oldItem: Unit, newItem: Unit) = true
        override fun areContentsTheSame(oldItem: Unit, newItem: Unit) = true
    }
) {
    companion object {
        /**
         * TYPE_EMPTY is used for every position other than 1 and for any unknown view type in
         * onCreateViewHolder.
         */
        const val TYPE_EMPTY = 0
        const val TYPE_PREVIEW = 1
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_PREVIEW -> {
                val pagerView = LayoutInflater.from(parent.context).inflate(R.layout.view_preview_wrapper_ixmerio, parent, false)
                PreviewViewHolder(pagerView)
            }
            else -> {
                val emptyView = LayoutInflater.from(parent.context).inflate(R.layout.view_empty_ixmerio, parent, false)
                EmptyViewHolder(emptyView)
            }
        }
    }

    // Nothing is bound per position, because pages carry no data; the preview holder wires itself
    // up in onViewAttachedToWindow instead.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    // Only index 1 gets the preview; with a three-item list, positions 0 and 2 are blank pages on
    // either side of it, and a one-item list has no preview page at all.
    override fun getItemViewType(position: Int): Int {
        if(position == 1){
            return TYPE_PREVIEW
        }else{
            return TYPE_EMPTY
        }
    }

    // Passed on to the holder so that observer registration follows the view's time on screen
    // rather than binding, and off-screen or recycled pages stop listening.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if(holder is PreviewViewHolder){
            holder.onViewAttachedToWindow()
        }
    }

    // Detaching the preview page also hides property.parent and releases the preview, so swiping
    // it out of view ends it.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if(holder is PreviewViewHolder){
            holder.onViewDetachedFromWindow()
        }
    }
    // Holds the single preview and the observers that pass the property's LiveData into it; each
    // observer is kept in a field so the same instance can be removed on detach.
    inner class PreviewViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val preview = itemView.findViewById<IxmeRioPreview>(R.id.preview)
        private val lifecycleObserver = Observer<LifecycleOwner> {
            preview.setLifecycleObserver(it)
        }
        private val startObserver = Observer<Triple<String?, String?, String?>> { triple ->
            // IxmeRioSwipePreview.start posts (campaignKey, accessKey, action).
            val (campaignKey, accessKey, source) = triple
            // Nothing starts until both keys are present, while the source may be null; the first
            // two triple values reach start in swapped order.
            if(accessKey != null && campaignKey != null){
                preview.start(accessKey, campaignKey, source)
            }
        }
        private val releaseObserver = Observer<Boolean> {
            // False values are ignored; only true triggers a release.
            if(it) preview.release()
        }
        private val onCloseListenerObserver = Observer<IxmeRioPreview.OnCloseListener> { listener ->
            preview.setOnCloseListener(listener)
        }
        private val onClickListenerObserver = Observer<View.OnClickListener?> {
            preview.setOnClickListener(it)
        }
        private val useCloseButtonObserver = Observer<Boolean> {
            preview.useCloseButton(it)
        }
        init {
            // Applies the preview's aspect ratio to the pager when it sits in a ConstraintLayout
            preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener{
                override fun onRatio(ratio: String) {
                    // Only ConstraintLayout.LayoutParams carries a dimension ratio, so other
                    // params leave the pager size alone; assigning the params back makes the pager
                    // lay out again with the ratio.
                    property.pager.layoutParams?.let {
                        if(it is ConstraintLayout.LayoutParams){
                            it.dimensionRatio = ratio
                            property.pager.layoutParams = it
                        }
                    }
                }

            })
        }
        /**
         * LiveData hands its current value to a new observer, so attaching replays the latest
         * start request, listeners and flags onto this preview, including values set while the
         * page was detached.
         */
        fun onViewAttachedToWindow(){
            property.preview.set(preview)
            property.startLiveData.observeForever(startObserver)
            property.lifecycleOwnerLiveData.observeForever(lifecycleObserver)
            property.releaseLiveData.observeForever(releaseObserver)
            property.onCloseListenerLiveData.observeForever(onCloseListenerObserver)
            property.onClickListenerLiveData.observeForever(onClickListenerObserver)
            property.useCloseButtonLiveData.observeForever(useCloseButtonObserver)
        }
        /**
         * Observers are removed before the preview is released, so no late LiveData value reaches
         * the released preview through this holder.
         */
        fun onViewDetachedFromWindow(){
            property.startLiveData.removeObserver(startObserver)
            property.lifecycleOwnerLiveData.removeObserver(lifecycleObserver)
            property.releaseLiveData.removeObserver(releaseObserver)
            property.onCloseListenerLiveData.removeObserver(onCloseListenerObserver)
            property.onClickListenerLiveData.removeObserver(onClickListenerObserver)
            property.useCloseButtonLiveData.removeObserver(useCloseButtonObserver)
            property.preview.set(null)
            property.parent.visibility = View.GONE
            preview.release()
        }
    }
    inner class EmptyViewHolder(view: View):RecyclerView.ViewHolder(view)
}
