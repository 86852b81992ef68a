/*
 * Supplies a RecyclerView with equal-width thumbnail cells, one per IxmeRioVideoEditInfo. Lists
 * arrive through ListAdapter's submitList, and the DiffUtil callback below decides which cells are
 * added, removed or moved. Each ViewHolder inflates the thumbnail layout, fixes its image width
 * once, then shows or hides the bitmap on every bind.
 */
package cloud.ixmerio.editor.edit.trim.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.sdk.R

class IxmeRioTrimThumbnailAdapter(private val itemWidth: Int) : ListAdapter<IxmeRioVideoEditInfo, IxmeRioTrimThumbnailAdapter.ViewHolder>(
    object : DiffUtil.ItemCallback<IxmeRioVideoEditInfo>() {
        override fun areItemsTheSame(oldItem: IxmeRioVideoEditInfo, newItem: IxmeRioVideoEditInfo): Boolean {
            // Item identity is data-class equality, so two items match when their bitmap fields
            // are equal.
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: IxmeRioVideoEditInfo, newItem: IxmeRioVideoEditInfo): Boolean {
            // Always true, so an item judged the same is never rebound for a content change.
            return true
        }

    }
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_trim_thumbnail_ixmerio, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivThumb = view.findViewById<ImageView>(R.id.ivThumb)

        /**
         * Runs once per holder, forcing every cell to itemWidth no matter what size the bitmap is.
         */
        init {
            (ivThumb.layoutParams as ConstraintLayout.LayoutParams).apply {
                this.width = itemWidth
                ivThumb.layoutParams = this
            }
        }

        fun onBind(info: IxmeRioVideoEditInfo) {
            // A null bitmap makes the image INVISIBLE rather than GONE, so the empty cell still
            // takes up its width.
            if (info.bitmap != null) {
                ivThumb.visibility = View.VISIBLE
                ivThumb.setImageBitmap(info.bitmap)
            } else {
                ivThumb.visibility = View.INVISIBLE
            }
        }
    }
}
