/*
 * Hosts a log panel that keeps added entries in an in-memory list and shows only those whose type
 * passes the checkbox filter. addLog and show add to the list, and they and every checkbox toggle
 * rerun refresh, which builds a bit mask and submits a filtered copy to the adapter. Fixed logs
 * live in a companion list shared by all viewers and are merged in by show. Close empties the list
 * and notifies the listener.
 */
package cloud.ixmerio.logger

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.R

class IxmeRioLogViewer @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0): ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Inflating attaches the layout to this view on first access, which happens in init through
     * the child lookups.
     */
    private val view by lazy {
        View.inflate(context, R.layout.view_log_viewer_ixmerio, this)
    }

    private val logLayout: ConstraintLayout by lazy { view.findViewById(R.id.logLayout) }

    private val ckWeb: CheckBox by lazy { view.findViewById(R.id.ckWeb) }
    private val ckCallback: CheckBox by lazy { view.findViewById(R.id.ckCallback) }
    private val ckApp: CheckBox by lazy { view.findViewById(R.id.ckApp) }

    private val recyclerView: RecyclerView by lazy {
        view.findViewById(R.id.recyclerView)
    }

    private val btHide: Button by lazy { view.findViewById(R.id.btHide) }
    private val btClose: Button by lazy { view.findViewById(R.id.btClose) }


    private val adapter: IxmeRioLogAdapter by lazy { IxmeRioLogAdapter() }
    private val logs = ArrayList<IxmeRioLog>()

    private val checkBoxChangeListener = CompoundButton.OnCheckedChangeListener { _, _ ->
        refresh()
    }

    interface Listener {
        fun onClose()
    }
    private var listener: Listener? = null

    init {
        recyclerView.adapter = adapter

        ckWeb.setOnCheckedChangeListener(checkBoxChangeListener)
        ckApp.setOnCheckedChangeListener(checkBoxChangeListener)
        ckCallback.setOnCheckedChangeListener(checkBoxChangeListener)

        btHide.setOnClickListener {
            if (logLayout.visibility == View.VISIBLE) {
                logLayout.visibility = View.GONE
            } else {
                logLayout.visibility = View.VISIBLE
            }
        }

        // The list is cleared directly rather than through refresh, and the fixed logs stay in the
        // companion list for the next show.
        btClose.setOnClickListener {
            logs.clear()
            adapter.submitList(listOf())
            listener?.onClose()
        }

    }

    private fun refresh() {
        var mask = 0x00
        // With no box checked, the mask covers all three types, so everything is shown. With only
        // Web and Callback checked, the mask is 0x02 or 0x04 = 0x06.
        if (!ckApp.isChecked && !ckWeb.isChecked && !ckCallback.isChecked) {
            mask =  IxmeRioLogType.APP.value or IxmeRioLogType.WEB.value or IxmeRioLogType.CALLBACK.value
        } else {
            mask = if (ckApp.isChecked) IxmeRioLogType.APP.value else 0x00
            mask = mask or
                    if (ckWeb.isChecked) IxmeRioLogType.WEB.value else 0x00
            mask = mask or
                    if (ckCallback.isChecked) IxmeRioLogType.CALLBACK.value else 0x00
        }

        val list = logs.filter { (it.type.value and mask) > 0 }

        adapter.submitList(list)
    }

    fun addLog(type: IxmeRioLogType, message: String) {
        // The id is the list size before adding, so ids restart from 0 after close clears the
        // list.
        logs.add(IxmeRioLog(logId = logs.size, type, System.currentTimeMillis(), message))
        refresh()
    }

    fun show() {
        // Each call appends the shared fixed logs not already listed; their logIds are numbered
        // separately from addLog's.
        logs.addAll(fixedLogs.filter { it !in logs })
        refresh()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    companion object {
        private val fixedLogs = ArrayList<IxmeRioLog>()
        fun addFixedLog(message: String) {
            // Fixed ids are negative (-1, -2 and so on), so they never collide with addLog's ids,
            // which start at 0.
            fixedLogs.add(IxmeRioLog(logId = -(fixedLogs.size + 1), IxmeRioLogType.APP, System.currentTimeMillis(), message))
        }
        fun clearFixedLogs() {
            fixedLogs.clear()
        }
    }

}
