/*
 * Shows a row of fixed-width trim thumbnails from a list of IxmeRioVideoEditInfo frames.
 * ListAdapter diffs each submitted list with the callback below. Each ViewHolder sets its image
 * width once when it is created, then shows or hides the image for each item it binds.
 */
package cloud.ixmerio.sdk.editor.edit.trim.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo

class IxmeRioTrimThumbnailAdapter(
    private val itemWidth: Int
) : ListAdapter<IxmeRioVideoEditInfo, IxmeRioTrimThumbnailAdapter.ViewHolder>(object :
    DiffUtil.ItemCallback<IxmeRioVideoEditInfo>() {
    override fun areItemsTheSame(
        oldItem: IxmeRioVideoEditInfo,
        newItem: IxmeRioVideoEditInfo
    ): Boolean {
        // Uses data class equality, which here depends only on the bitmap value, so two entries
        // with null bitmaps are the same item.
        return oldItem == newItem
    }

    override fun areContentsTheSame(
        oldItem: IxmeRioVideoEditInfo,
        newItem: IxmeRioVideoEditInfo
    ): Boolean {
        // Matching items are never rebound, so an item is redrawn only when areItemsTheSame
        // reports a different item.
        return true
    }
}) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_trim_thumbnail_ixmerio,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.onBind(item)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivThumb: ImageView = view.findViewById(R.id.ivThumb)

        init {
            // Width is set once per holder from the adapter's itemWidth, and the cast requires the
            // ImageView to sit in a ConstraintLayout.
            val params = ivThumb.layoutParams as ConstraintLayout.LayoutParams
            params.width = itemWidth
            ivThumb.layoutParams = params
        }

        fun onBind(item: IxmeRioVideoEditInfo) {
            item.bitmap?.let {
                ivThumb.visibility = View.VISIBLE
                ivThumb.setImageBitmap(item.bitmap)
            } ?: kotlin.run {
                ivThumb.visibility = View.INVISIBLE
            }
        }
    }

}
