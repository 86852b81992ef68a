/*
 * The gallery grid. The placeholder item (id -1, media type NONE) that heads every list is the
 * camera cell and opens the shoot choice; every other cell shows a media item's thumbnail (and a
 * video's length) and a tap toggles it in the view model's selection, up to the screen's maxCount.
 * Videos shorter than the screen's minDuration (seconds) cannot be picked.
 */
package cloud.ixmerio.editor.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import com.bumptech.glide.Glide

internal class IxmeRioGalleryAdapter(private val activity: IxmeRioGalleryActivity) :
    ListAdapter<IxmeRioGalleryData, IxmeRioGalleryAdapter.ViewHolder>(object : DiffUtil.ItemCallback<IxmeRioGalleryData>() {
        override fun areItemsTheSame(oldItem: IxmeRioGalleryData, newItem: IxmeRioGalleryData) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: IxmeRioGalleryData, newItem: IxmeRioGalleryData) = oldItem == newItem
    }) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ixmerio_gallery_ixmerio, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivThumb = view.findViewById<ImageView>(R.id.ivThumb)
        private val tvDuration = view.findViewById<TextView>(R.id.tvDuration)

        fun onBind(item: IxmeRioGalleryData) {
            if (item.mediaType == IxmeRioGallery.MediaTyPE.NONE) {
                ivThumb.setImageResource(android.R.drawable.ic_menu_camera)
                tvDuration.visibility = View.GONE
                itemView.isSelected = false
                itemView.setOnClickListener { activity.showCameraSelectAlert() }
                return
            }
            Glide.with(ivThumb).load(item.uri).into(ivThumb)
            tvDuration.visibility = if (item.mediaType == IxmeRioGallery.MediaTyPE.VIDEO) View.VISIBLE else View.GONE
            tvDuration.text = "%d:%02d".format(item.duration / 60000, item.duration / 1000 % 60)
            itemView.isSelected = activity.viewModel.getSelectedList()?.any { it.id == item.id } == true
            itemView.setOnClickListener {
                if (item.mediaType == IxmeRioGallery.MediaTyPE.VIDEO && item.duration < activity.minDuration * 1000) return@setOnClickListener
                activity.viewModel.selectedItem(item, activity.maxCount)
                notifyItemChanged(bindingAdapterPosition)
            }
        }
    }
}
