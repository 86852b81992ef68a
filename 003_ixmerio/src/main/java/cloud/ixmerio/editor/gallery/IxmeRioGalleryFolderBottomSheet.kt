/*
 * Shows the gallery folder list in a bottom-sheet dialog that covers most of the screen height,
 * with dividers between rows. The adapter is created lazily from the listener and cancellation
 * signal passed in, and setList forwards folder lists to it.
 */
package cloud.ixmerio.editor.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.Gravity
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class IxmeRioGalleryFolderBottomSheet(context: Context, private val listener: IxmeRioGalleryFolderListener, private val cancellationSignal: CancellationSignal) : BottomSheetDialog(context) {
    private val folderAdapter by lazy { IxmeRioGalleryFolderAdapter(listener,cancellationSignal) }
    /**
     * Looked up lazily, so the search runs only after setContentView has installed the layout in
     * onCreate.
     */
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bottomsheet_ixmerio_gallery_folder_ixmerio)
        // The window fills the width and 85 percent of the screen height, e.g. a 2000 px screen
        // gives 1700 px.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,(context.resources.displayMetrics.heightPixels*0.85).toInt())
        window?.setGravity(Gravity.BOTTOM)
        recyclerView?.adapter = folderAdapter
        val dividerItemDecoration = DividerItemDecoration(context,RecyclerView.VERTICAL)
        // Context.getDrawable exists only from Lollipop on, so older versions go through
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val drawable = context.getDrawable(R.drawable.deco_gallery_folder_ixmerio)?:return
            dividerItemDecoration.setDrawable(drawable)
        }else{
            dividerItemDecoration.setDrawable(context.resources.getDrawable(R.drawable.deco_gallery_folder_ixmerio))
        }

        recyclerView?.addItemDecoration(dividerItemDecoration)
    }

    /**
     * ListAdapter diffs the new list against the current one on a background thread and then
     * updates the changed rows.
     */
    fun setList(list: List<IxmeRioGalleryFolder>){
        folderAdapter.submitList(list)
    }
}
