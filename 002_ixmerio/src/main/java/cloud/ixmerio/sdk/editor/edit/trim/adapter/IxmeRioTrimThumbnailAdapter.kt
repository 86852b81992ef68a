/*
 * Binds video edit entries to RecyclerView thumbnail cells of a fixed width. Lists are submitted
 * through ListAdapter, and the DiffUtil callback matches entries by equality. Each ViewHolder
 * forces its image to the adapter's itemWidth, then shows the entry's bitmap or hides the image
 * when there is none.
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

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo

internal class IxmeRioTrimThumbnailAdapter(private val itemWidth: Int) :
    ListAdapter<IxmeRioVideoEditInfo, IxmeRioTrimThumbnailAdapter.ViewHolder>(object :
        DiffUtil.ItemCallback<IxmeRioVideoEditInfo>() {
        override fun areItemsTheSame(
            oldItem: IxmeRioVideoEditInfo,
            newItem: IxmeRioVideoEditInfo
        ): Boolean {
            // Entries are matched by equals, so an entry equal to an old one keeps its cell
            // instead of being removed and inserted.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: IxmeRioVideoEditInfo,
            newItem: IxmeRioVideoEditInfo
        ): Boolean {
            // Once matched, an entry is never reported as changed, so a diff does not rebind that
            // cell.
            return true
        }

    }) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_editor_trim_thumbnail_ixmerio, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.onBind(item)
    }



    internal inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val ivThumb: ImageView = view.findViewById(R.id.ivThumb)

        /**
         * Width is set once per holder here rather than in onBind, because recycled holders keep
         * their layout params.
         */
        init {
            (ivThumb.layoutParams as ConstraintLayout.LayoutParams).let {
                it.width = itemWidth
                ivThumb.layoutParams = it
            }
        }

        fun onBind(item: IxmeRioVideoEditInfo) {
            if (item.bitmap != null) {
                ivThumb.visibility = View.VISIBLE
                ivThumb.setImageBitmap(item.bitmap)
            } else {
                // Unlike GONE, INVISIBLE keeps the image's width in layout, so a cell with no
                // bitmap keeps its place in the strip.
                ivThumb.visibility = View.INVISIBLE
            }
        }
    }
}
