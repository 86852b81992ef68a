/*
 * A RecyclerView adapter whose items carry no data: position 1 gets a preview item and every other
 * position gets an empty one. A preview holder is wired to the shared property only while attached
 * to the window. On attach it puts its preview into the property's AtomicReference and observes
 * each property LiveData, passing each value on to the preview. On detach it removes those
 * observers, clears the reference, hides the parent and releases the preview. The ratio the
 * preview reports is written into the pager's ConstraintLayout params.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

internal class IxmeRioSwipePreviewPager(private val property: IxmeRioSwipePreviewPagerProperty) :
    ListAdapter<Unit, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<Unit>() {
        override fun areItemsTheSame(oldItem: Unit, newItem: Unit): Boolean {
            return true
        }

        override fun areContentsTheSame(
            oldItem: Unit,
            newItem: Unit
        ): Boolean {
            return true
        }
    }) {

    companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_PREVIEW = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_PREVIEW) {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.view_preview_wrapper_ixmerio, parent, false
            )
            PreviewViewHolder(itemView)
        } else {
            val emptyItemView = LayoutInflater.from(parent.context).inflate(
                R.layout.view_empty_ixmerio, parent, false
            )
            EmptyViewHolder(emptyItemView)
        }
    }

    // Nothing is bound here, because the preview is set up in the attach and detach callbacks.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun getItemViewType(position: Int): Int {
        // Position alone picks the type; with three items, positions 0 and 2 are empty and
        // position 1 holds the preview.
        return if (position == 1) TYPE_PREVIEW else TYPE_EMPTY
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Empty holders need no wiring, so only preview holders get the attach and detach work.
        if (holder is PreviewViewHolder) {
            holder.onViewAttachedToWindow()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PreviewViewHolder) {
            holder.onViewDetachedFromWindow()
        }
    }

    inner class PreviewViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val preview: IxmeRioPreview = itemView.findViewById(R.id.preview)

        /**
         * Observers are kept as fields so that detach can pass the same instances to
         * removeObserver.
         */
        private val lifecycleObserver = Observer<LifecycleOwner> {
            preview.setLifecycleObserver(it)
        }

        private val startObserver = Observer<Triple<String?, String?, String?>> {
            val accessKey = it.first
            val shortId = it.second
            val scheduleId = it.third
            // A missing access key or short id skips the start, but a null schedule id is passed
            // on.
            if (accessKey == null || shortId == null) {
                return@Observer
            }
            preview.start(
                accessKey, shortId, scheduleId
            )
        }

        private val releaseObserver = Observer<Boolean> {
            // Only true releases the preview; false is ignored.
            if (it) {
                preview.release()
            }
        }

        private val onCloseListenerObserver = Observer<IxmeRioPreview.OnCloseListener> {
            preview.setOnCloseListener(it)
        }

        private val onClickListenerObserver = Observer<View.OnClickListener?> {
            preview.setOnClickListener(it)
        }

        private val useCloseButtonObserver = Observer<Boolean> {
            preview.useCloseButton(it)
        }


        init {
            preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    val context = preview.context
                    // The ratio is dropped if the preview's context is not an Activity or the
                    // activity is finishing.
                    val activity = context as? Activity ?: return
                    if (activity.isFinishing) {
                        return
                    }
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        // Any exception thrown while updating the layout params is caught and
                        // ignored.
                        try {
                            val params =
                                property.pager.layoutParams as? ConstraintLayout.LayoutParams
                                    ?: return@launch
                            params.dimensionRatio = ratio
                            // The params must be assigned back so that the new dimension ratio
                            // takes effect in the layout.
                            property.pager.layoutParams = params
                        } catch (e: Exception) {

                        }
                    }
                }
            })
        }


        fun onViewAttachedToWindow() {
            // The reference is set before observing, so it already holds this preview when the
            // first values arrive.
            property.preview.set(preview)
            // observeForever makes each observer active at once, so a LiveData that already holds
            // a value sends it right away.
            property.startLiveData.observeForever(startObserver)
            property.lifecycleOwnerLiveData.observeForever(lifecycleObserver)
            property.releaseLiveData.observeForever(releaseObserver)
            property.onCloseListenerLiveData.observeForever(onCloseListenerObserver)
            property.onClickListenerLiveData.observeForever(onClickListenerObserver)
            property.useCloseButtonLiveData.observeForever(useCloseButtonObserver)
        }

        fun onViewDetachedFromWindow() {
            property.startLiveData.removeObserver(startObserver)
            property.lifecycleOwnerLiveData.removeObserver(lifecycleObserver)
            property.releaseLiveData.removeObserver(releaseObserver)
            property.onCloseListenerLiveData.removeObserver(onCloseListenerObserver)
            property.onClickListenerLiveData.removeObserver(onClickListenerObserver)
            property.useCloseButtonLiveData.removeObserver(useCloseButtonObserver)
            // Besides releasing the preview, detach clears the shared reference and hides the
            // parent view.
            property.preview.set(null)
            property.parent.visibility = View.GONE
            preview.release()
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
