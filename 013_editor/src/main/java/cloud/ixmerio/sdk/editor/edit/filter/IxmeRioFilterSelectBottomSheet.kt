/*
 * Shows a bottom-sheet dialog that previews CGE-type filters as one bitmap in a horizontal row,
 * with a strength seek bar and a done button. Picking a filter passes its command to the caller's
 * listener and resets the seek bar to 70. Seek bar changes go straight to the caller's seek bar
 * listener. The seek bar is visible only while the observed selected-filter value is non-empty,
 * through an observer that is added when the window attaches and removed when it detaches. The
 * filter list loads asynchronously in the context's lifecycle scope.
 */
package cloud.ixmerio.sdk.editor.edit.filter

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioBaseBottomSheetDialog
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterType
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.launch

class IxmeRioFilterSelectBottomSheet(
    context: Context,
    private val bitmap: Bitmap,
    private val selectedFilterLiveData: LiveData<String>,
    private val onFilterSelectListener: OnFilterSelectListener,
    private val onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener,
) :
    IxmeRioBaseBottomSheetDialog(context) {
    /**
     * Views are looked up lazily because findViewById finds them only after setContentView runs in
     * onCreate. Each one is null if the layout lacks its id, which is why every use goes through a
     * safe call.
     */
    private val seeker by lazy { findViewById<SeekBar>(R.id.seekbar) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val done by lazy { findViewById<View>(R.id.filterSelectDone) }

    private val adapter = IxmeRioFilterSelectAdapter(object: IxmeRioFilterSelectAdapterListener {
        override fun getOnFilterSelectListener() = OnFilterSelectListener { command ->
            this@IxmeRioFilterSelectBottomSheet.onFilterSelectListener.onSelect(command)
            // After every pick the seek bar returns to 70, whatever value it held before.
            seeker?.progress = 70
        }

        override fun getSelectedFilterLiveData(): LiveData<String> {
            return selectedFilterLiveData
        }

    })

    /**
     * Every item gets 16dp above and below and 4dp on each side, widened to 16dp at the row's
     * outer edges. The first item gets 16dp on the left and the last gets 16dp on the right. With
     * a single item only the first branch matches, so it gets 16dp left and 4dp right.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val count = parent.adapter?.itemCount ?: 0
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 16.toDp(view.context).toInt()
                outRect.bottom = 16.toDp(view.context).toInt()
                outRect.left = 16.toDp(view.context).toInt()
                outRect.right = 4.toDp(view.context).toInt()
            } else if (parent.getChildAdapterPosition(view) == count - 1) {
                outRect.top = 16.toDp(view.context).toInt()
                outRect.bottom = 16.toDp(view.context).toInt()
                outRect.left = 4.toDp(view.context).toInt()
                outRect.right = 16.toDp(view.context).toInt()
            } else {
                outRect.top = 16.toDp(view.context).toInt()
                outRect.bottom = 16.toDp(view.context).toInt()
                outRect.left = 4.toDp(view.context).toInt()
                outRect.right = 4.toDp(view.context).toInt()

            }
        }
    }


    /**
     * An empty string means no filter is selected. INVISIBLE, unlike GONE, keeps the seek bar's
     * space, so the row does not move when the seek bar hides.
     */
    private val seekerObserver = Observer<String> { selectedFilter ->
        if(selectedFilter.isNotEmpty()){
            seeker?.visibility = View.VISIBLE
        } else {
            seeker?.visibility = View.INVISIBLE
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_filter_select_ixmerio)
        window?.setWindowAnimations(R.style.ixmerio_filter_dialog_popup_style)
        // The height is 85% of the screen height, truncated: 2001px gives 1700px.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.85).toInt()
        )
        window?.setGravity(Gravity.BOTTOM)
        window?.setDimAmount(0f)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        recyclerView?.layoutManager= LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.addItemDecoration(itemDecoration)
        recyclerView?.adapter = adapter

        findLifecycleOwner(context)?.lifecycleScope?.launch {
            val filters = IxmeRioVideoEditor.getFilters().filter { it.type == IxmeRioShortformFilterType.CGE }.mapNotNull {
                it.content
            }.map { IxmeRioFilterData(bitmap, it) }

            adapter.submitList(filters)
        }
        seeker?.setOnSeekBarChangeListener(onSeekBarChangeListener)
        done?.setOnClickListener {
            dismiss()
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing the observer first keeps a single registration if the window attaches again.
        // observeForever ignores lifecycle, so only the removal in onDetachedFromWindow stops the
        // updates.
        selectedFilterLiveData.removeObserver(seekerObserver)
        selectedFilterLiveData.observeForever(seekerObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        selectedFilterLiveData.removeObserver(seekerObserver)
    }

    private fun findLifecycleOwner(start: Context): LifecycleOwner? {
        var ctx: Context? = start
        while (ctx != null) {
            if (ctx is LifecycleOwner) return ctx
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        return null
    }
}
