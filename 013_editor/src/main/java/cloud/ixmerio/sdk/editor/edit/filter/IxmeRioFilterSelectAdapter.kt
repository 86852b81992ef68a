/*
 * Feeds a RecyclerView of filter previews, and each holder draws its item's bitmap through a GL
 * surface with the item's command applied. Tapping a holder passes its command to the listener's
 * select callback. The listener's selected-filter LiveData decides which holder shows its
 * selection marker. Each holder observes that LiveData only while its view is attached: it
 * registers on attach and removes itself on detach, so detached holders stop reacting.
 */
package cloud.ixmerio.sdk.editor.edit.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.view.IxmeRioZoomEffectLayout
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterImageGLSurfaceView

class IxmeRioFilterSelectAdapter (private val listener: IxmeRioFilterSelectAdapterListener)  : ListAdapter<IxmeRioFilterData, IxmeRioFilterSelectAdapter.ViewHolder>(object: DiffUtil.ItemCallback<IxmeRioFilterData>(){
    override fun areItemsTheSame(oldItem: IxmeRioFilterData, newItem: IxmeRioFilterData): Boolean {
        // Items match by data-class equality, so both the bitmap and the command must be equal for
        // DiffUtil to treat two items as the same.
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: IxmeRioFilterData, newItem: IxmeRioFilterData): Boolean {
        // Always true, so a matched item is never rebound for a content change.
        return true
    }
}){
    inner class ViewHolder (view : View) : RecyclerView.ViewHolder(view),ViewDetector{
        private val thumbnail = view.findViewById<IxmeRioFilterImageGLSurfaceView>(R.id.thumbnail)
        private val parent = view.findViewById<IxmeRioZoomEffectLayout>(R.id.parent)

        init {
            // Hands the thumbnail to the zoom layout as the view it scales.
            parent.zoomView = thumbnail

            // Window attach changes reach the holder even when the adapter hooks are not called.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    this@ViewHolder.onViewAttachedToWindow()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    this@ViewHolder.onViewDetachedFromWindow()
                }
            })

            thumbnail.displayMode = IxmeRioFilterImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL
            // The 4 dp corner radius is converted with this holder's context.
            thumbnail.setCornerRounded(4.toDp(itemView.context))
        }

        // Shows the selection marker only when this holder's filter is the selected one
        private val selectedFilterObserver = Observer<String> {
            // Checks the item at the holder's current adapter position, so a holder that was
            // rebound compares its new item and not the old one.
            if(getItem(adapterPosition).command == it){
                selectedFilter.visibility = View.VISIBLE
            }else{
                selectedFilter.visibility = View.INVISIBLE
            }
        }


        private val selectedFilter= view.findViewById<View>(R.id.selectedFilter)
        fun onBind(item:IxmeRioFilterData){
            // The bitmap, the filter config and a fixed 0.7 intensity are applied inside the
            // surface-created callback rather than directly.
            thumbnail.setSurfaceCreatedCallback {
                thumbnail.setImageBitmap(item.bitmap)
                thumbnail.setFilterWithConfig(item.command)
                thumbnail.setFilterIntensity(0.7f)
            }
            itemView.setOnClickListener {
                listener.onFilterSelectListener.onSelect(item.command)
            }
            // Sets the marker at once from the current value, so a recycled holder does not keep
            // its previous state until the observer runs.
            selectedFilter.visibility = if (listener.selectedFilterLiveData.value == item.command) View.VISIBLE else View.INVISIBLE


        }

        override fun onViewAttachedToWindow() {
            // This can be reached from both the window listener and the adapter hook, and LiveData
            // ignores a repeat registration of the same observer instance.
            listener.selectedFilterLiveData.observeForever(selectedFilterObserver)
        }

        override fun onViewDetachedFromWindow() {
            // Removing on detach stops the forever-observer from updating detached holders, and a
            // second removal does nothing.
            listener.selectedFilterLiveData.removeObserver(selectedFilterObserver)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_filter_select_ixmerio, parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position).let {
            holder.onBind(it)
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onViewAttachedToWindow()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onViewDetachedFromWindow()
    }

    // Gives the holder one pair of attach and detach entry points, shared by the window listener
    // and the adapter overrides.
    private interface ViewDetector{
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

}
