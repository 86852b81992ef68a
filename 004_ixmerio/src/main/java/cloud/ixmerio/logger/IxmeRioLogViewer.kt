/*
 * A custom layout that lists in-memory log entries and filters them by type with three checkboxes.
 * Entries come in two ways: addLog adds to one viewer, and the companion holds a fixed list that
 * show copies into a viewer's own list. Adding a log, calling show or changing a checkbox each
 * calls refresh, which builds a filtered copy and submits it to the adapter. One button toggles
 * the log panel, and the other empties the list and then calls the listener.
 */
package cloud.ixmerio.logger

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R

class IxmeRioLogViewer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * This list lives in the companion, so every viewer shares it. A viewer's own list and
         * close do not change it.
         */
        private val fixedLogs = arrayListOf<IxmeRioLog>()

        fun addFixedLog(message: String) {
            fixedLogs.add(
                IxmeRioLog(
                    logId = fixedLogs.size,
                    type = IxmeRioLogType.APP,
                    timeMillis = System.currentTimeMillis(),
                    message = message
                )
            )
        }

        fun clearFixedLogs() {
            fixedLogs.clear()
        }
    }

    interface Listener {
        fun onClose()
    }

    /**
     * Reading this the first time inflates the layout into this view. The init block's first field
     * access does that, before any findViewById.
     */
    private val view by lazy {
        inflate(context, R.layout.view_log_viewer_ixmerio, this)
    }

    private val logLayout by lazy {
        view.findViewById<ConstraintLayout>(R.id.logLayout)
    }
    private val ckWeb by lazy {
        view.findViewById<CheckBox>(R.id.ckWeb)
    }
    private val ckCallback by lazy {
        view.findViewById<CheckBox>(R.id.ckCallback)
    }
    private val ckApp by lazy {
        view.findViewById<CheckBox>(R.id.ckApp)
    }
    private val recyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)
    }
    private val btHide by lazy {
        view.findViewById<Button>(R.id.btHide)
    }
    private val btClose by lazy {
        view.findViewById<Button>(R.id.btClose)
    }


    private val adapter by lazy { IxmeRioLogAdapter() }
    private val logs = arrayListOf<IxmeRioLog>()

    private val checkBoxChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        refresh()
    }

    init {
        recyclerView.adapter = adapter
        ckWeb.setOnCheckedChangeListener(checkBoxChangeListener)
        ckApp.setOnCheckedChangeListener(checkBoxChangeListener)
        ckCallback.setOnCheckedChangeListener(checkBoxChangeListener)
        btHide.setOnClickListener {
            // This changes only the log panel, so the buttons stay visible.
            if (logLayout.visibility == VISIBLE) {
                logLayout.visibility = GONE
            } else {
                logLayout.visibility = VISIBLE
            }
        }
        btClose.setOnClickListener {
            // The fixed entries are kept, so a later show adds them back.
            logs.clear()
            adapter.submitList(emptyList())
            listener?.onClose()
        }
    }

    /**
     * For example, with only ckWeb checked, flag is WEB.value, and a log is kept only when its
     * type value shares a set bit with flag.
     */
    private fun refresh() {
        // With no type checked, every type is shown
        val flag =
            if (!ckApp.isChecked && !ckWeb.isChecked && !ckCallback.isChecked) {
                IxmeRioLogType.APP.value or IxmeRioLogType.WEB.value or IxmeRioLogType.CALLBACK.value
            } else {
                (if (ckApp.isChecked) IxmeRioLogType.APP.value else 0) or
                        (if (ckWeb.isChecked) IxmeRioLogType.WEB.value else 0) or
                        (if (ckCallback.isChecked) IxmeRioLogType.CALLBACK.value else 0)
            }
        val list = arrayListOf<IxmeRioLog>()
        logs.forEach { log ->
            if (log.type.value and flag > 0) {
                list.add(log)
            }
        }
        adapter.submitList(list)
    }

    fun addLog(type: IxmeRioLogType, message: String) {
        logs.add(
            IxmeRioLog(
                logId = logs.size,
                type = type,
                timeMillis = System.currentTimeMillis(),
                message = message
            )
        )
        refresh()
    }

    /**
     * Each call appends all fixed entries again with new ids, keeping their original type, time
     * and message.
     */
    fun show() {
        fixedLogs.forEach { log ->
            logs.add(
                IxmeRioLog(
                    logId = logs.size,
                    type = log.type,
                    timeMillis = log.timeMillis,
                    message = log.message
                )
            )
        }
        refresh()
    }

    /**
     * Until setListener is called, close only clears the list.
     */
    private var listener: Listener? = null
    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
