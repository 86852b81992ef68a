/*
 * Displays filter choices as a list. Each row renders its item's bitmap through a GL surface with
 * that item's filter applied, shows a localized or raw title, and reports a tap to the listener as
 * the filter command. The selection frame and thumbnail visibility are driven by the listener's
 * LiveData. The adapter forwards attach and detach events to each holder, which subscribes its
 * observers while on screen and unsubscribes when the row leaves, so observers registered with
 * observeForever do not outlive the row.
 */
package cloud.ixmerio.sdk.editor.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.view.IxmeRioZoomEffectLayout
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterImageGLSurfaceView
import java.util.Locale

internal class IxmeRioFilterSelectAdapter(
    private val listener: IxmeRioFilterSelectAdapterListener
) : ListAdapter<IxmeRioFilterData, IxmeRioFilterSelectAdapter.ViewHolder>(object : DiffUtil.ItemCallback<IxmeRioFilterData>() {
    /**
     * Items are matched by equals. Because contents always compare the same, a matched item is not
     * rebound, and a row changes only when equality itself differs.
     */
    override fun areItemsTheSame(
        oldItem: IxmeRioFilterData,
        newItem: IxmeRioFilterData
    ): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(
        oldItem: IxmeRioFilterData,
        newItem: IxmeRioFilterData
    ): Boolean {
       return true
    }

}){

    // Lets the adapter pass RecyclerView attach and detach events to a holder so it can bind and
    // release its subscriptions.
    interface ViewDetector{
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), ViewDetector {
        private val parent = view.findViewById<IxmeRioZoomEffectLayout>(R.id.parent)
        private val thumbnail = view.findViewById<IxmeRioFilterImageGLSurfaceView>(R.id.thumbnail)
        private val selectedFilter: View = view.findViewById(R.id.selectedFilter)
        private val title: TextView = view.findViewById(R.id.title)

        /**
         * Shows the selection frame only when this row's command equals the selected command. It
         * looks the item up by the holder's current position, so it reflects whatever the row
         * holds when the value arrives.
         */
        private val selectedFilterObserver = Observer<String> { selectedFilter ->
            if (getItem(adapterPosition).command == selectedFilter) {
                this@ViewHolder.selectedFilter.visibility = View.VISIBLE
            } else {
                this@ViewHolder.selectedFilter.visibility = View.INVISIBLE
            }
        }

        private val visibilityObserver = Observer<Int> {
            thumbnail.visibility = it
        }

        /**
         * Keys are lowercase titles, and the empty key covers the unfiltered entry.
         */
        private val titleResourceMap = mapOf(
            "" to R.string.editor_filter_original_ixmerio,
            "bright" to R.string.editor_filter_bright_ixmerio,
            "clear" to R.string.editor_filter_clear_ixmerio,
            "warm" to R.string.editor_filter_warm_ixmerio
        )

        /**
         * Setup runs once per holder. The layout zooms the thumbnail, and the corner radius and
         * selector background come from editor-wide customization.
         */
        init {
            parent.zoomView = thumbnail
            thumbnail.setDisplayMode(IxmeRioFilterImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL)
            thumbnail.setCornerRounded(
                radius = IxmeRioVideoEditor.customizeData.filterData.filterRadius
            )
            selectedFilter.setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.filterSelectorRes)
        }

        fun onBind(item: IxmeRioFilterData) {
            // GL calls are deferred until the surface exists, and the filter is then applied at a
            // fixed intensity of 0.7.
            thumbnail.setSurfaceCreatedCallback {
                thumbnail.setImageBitmap(item.bitmap)
                thumbnail.setFilterWithConfig(item.command)
                thumbnail.setFilterIntensity(0.7f)
            }

            itemView.setOnClickListener {
                listener.onFilterSelectListener.onSelect(item.command)
            }

            // Known filter titles are shown localized; others fall back to the raw title
            val key = item.title.lowercase(Locale.ROOT)
            // For example, a title of "Warm" becomes the key "warm" and shows the localized
            // string, while "Sepia" has no entry and is shown as is.
            val title = titleResourceMap[key]?.let{
                itemView.context.getString(it)
            } ?: item.title

            this.title.text = title

            // Applies the current selection right away, because observers are registered only on
            // attach and a holder rebound while attached gets no new emission. With no value yet,
            // the frame stays hidden.
            val selected = listener.selectedFilterLiveData?.value
            if (selected != null) selectedFilterObserver.onChanged(selected) else selectedFilter.visibility = View.INVISIBLE
        }


        /**
         * observeForever has no lifecycle owner, so each registration here must be paired with the
         * removal in onViewDetachedFromWindow to avoid keeping the holder alive.
         */
        override fun onViewAttachedToWindow() {
            listener.selectedFilterLiveData?.observeForever(selectedFilterObserver)
            listener.visibilityLiveData.observeForever(visibilityObserver)
        }

        override fun onViewDetachedFromWindow() {
            listener.selectedFilterLiveData?.removeObserver(selectedFilterObserver)
            listener.visibilityLiveData.removeObserver(visibilityObserver)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_editor_filter_select_ixmerio, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }

    // Calls super first, then hands the event to the holder so its observers follow the time the
    // row is on screen.
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onViewAttachedToWindow()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onViewDetachedFromWindow()

    }
}
