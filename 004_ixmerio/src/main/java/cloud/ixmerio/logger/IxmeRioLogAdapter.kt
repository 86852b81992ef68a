/*
 * Turns log entries into RecyclerView rows, each row showing a bracketed timestamp and the
 * message. Lists given to submitList are compared with the callback below: rows are matched by
 * logId, and a matched row is rebound only when its time or message differs.
 */
package cloud.ixmerio.logger

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import java.text.SimpleDateFormat
import java.util.Date

class IxmeRioLogAdapter : ListAdapter<IxmeRioLog, IxmeRioLogAdapter.ViewHolder>(object :
    DiffUtil.ItemCallback<IxmeRioLog>() {
    /**
     * logId is the entry's index in the viewer's full list, so a row keeps its identity when a
     * filtered list is submitted again.
     */
    override fun areItemsTheSame(oldItem: IxmeRioLog, newItem: IxmeRioLog): Boolean {
        return oldItem.logId == newItem.logId
    }

    /**
     * Equal only when the shown time and message match, so an entry that keeps its logId is
     * rebound when those change.
     */
    override fun areContentsTheSame(oldItem: IxmeRioLog, newItem: IxmeRioLog): Boolean {
        return oldItem.timeMillis == newItem.timeMillis && oldItem.message == newItem.message
    }

}) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_log_ixmerio, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.onBind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        private val tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)

        @SuppressLint("SimpleDateFormat", "SetTextI18n")
        fun onBind(log: IxmeRioLog) {
            // The formatter is created again on every bind, using the default locale and time
            // zone; HH is the 24-hour hour, so 3 PM shows as 15.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The result has the form [yyyy-MM-dd HH:mm:ss], with the square brackets included.
            tvTime.text = "[${sdf.format(Date(log.timeMillis))}]"
            tvMessage.text = log.message
        }

    }
}
