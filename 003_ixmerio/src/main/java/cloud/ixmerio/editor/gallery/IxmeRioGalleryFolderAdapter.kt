/*
 * Shows gallery folders as rows with a rounded cover thumbnail, the folder name and a count, and
 * passes a tapped folder to the listener. ListAdapter compares submitted lists using the callback
 * below. Each bind loads its cover synchronously from the first entry whose media type is not
 * NONE. Every row shares the one cancellation signal given to the constructor.
 */
package cloud.ixmerio.editor.gallery

import android.annotation.SuppressLint
import android.os.Build
import android.os.CancellationSignal
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.imageThumbnail
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.thumbnail
import cloud.ixmerio.sdk.common.extension.videoThumbnail

class IxmeRioGalleryFolderAdapter(private val listener: IxmeRioGalleryFolderListener, private val cancellationSignal: CancellationSignal) : ListAdapter<IxmeRioGalleryFolder, IxmeRioGalleryFolderAdapter.ViewHolder>(diffUtil) {

    companion object {
        /**
         * Folders match only when equal, and their contents always count as unchanged, so a folder
         * whose value changes is handled as a removal plus an insertion, not an in-place rebind.
         */
        private val diffUtil = object :DiffUtil.ItemCallback<IxmeRioGalleryFolder>(){
            override fun areItemsTheSame(oldItem: IxmeRioGalleryFolder, newItem: IxmeRioGalleryFolder): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: IxmeRioGalleryFolder, newItem: IxmeRioGalleryFolder): Boolean {
                return true
            }

        }
    }

    /**
     * Rows are inflated without attaching to the parent so RecyclerView can attach them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
    = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ixmerio_folder_ixmerio,parent,false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivCover = view.findViewById<ImageView>(R.id.ivCover)
        private val tvFolderName = view.findViewById<TextView>(R.id.tvFolderName)
        private val tvCount = view.findViewById<TextView>(R.id.tvCount)
        @SuppressLint("SetTextI18n")
        fun onBind(item: IxmeRioGalleryFolder) {
            ivCover.setCornerRounded(25F)
            ivCover.setImageDrawable(null)
            // Cover image comes from the first real media entry of the folder
            item.files.firstOrNull{it.mediaType != IxmeRioGallery.MediaTyPE.NONE}?.let { first->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the cover comes from the entry's content URI at 720
                    // by 720, with the shared cancellation signal passed along.
                    val thumbnail = (first.uri?:return@let).thumbnail(ivCover.context, 720,720, cancellationSignal )
                    ivCover.setImageBitmap(thumbnail)
                }else{
                    // Older versions look the thumbnail up by media id instead, picking the video
                    // or image source by the entry's type.
                    if(first.mediaType == IxmeRioGallery.MediaTyPE.VIDEO){
                        val bitmap = ivCover.context.videoThumbnail(first.id)
                        ivCover.setImageBitmap(bitmap)
                    }
                    else{
                        val bitmap = ivCover.context.imageThumbnail(first.id)
                        ivCover.setImageBitmap(bitmap)
                    }
                }
            }
            tvFolderName.text = item.name
            // The count is one less than the number of entries, e.g. a folder holding 5 entries
            // shows 4.
            tvCount.text = "${item.files.size-1}"
            // The listener is replaced on every bind, so a recycled row reports the folder it
            // currently shows.
            itemView.setOnClickListener {
                listener.onSelected(item)
            }
        }
    }
}
