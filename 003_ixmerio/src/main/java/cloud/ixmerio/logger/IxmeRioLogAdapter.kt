/*
 * Shows log entries in a RecyclerView list. A new list given to submitList is diffed by
 * ListAdapter using the logId identity check and the time-and-message content check, then only the
 * rows that need it are inflated and bound. Each row displays a bracketed timestamp and the
 * message.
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

class IxmeRioLogAdapter : ListAdapter<IxmeRioLog, IxmeRioLogAdapter.ViewHolder>(object : DiffUtil.ItemCallback<IxmeRioLog>(){
    override fun areItemsTheSame(oldItem: IxmeRioLog, newItem: IxmeRioLog): Boolean {
        // Rows are matched by logId alone, so two entries that share an id are treated as the same
        // row.
        return oldItem.logId == newItem.logId
    }

    override fun areContentsTheSame(oldItem: IxmeRioLog, newItem: IxmeRioLog): Boolean {
        // Contents count as equal only when the shown time and message match, so a row whose
        // logId matches is rebound when those fields change.
        return oldItem.timeMillis == newItem.timeMillis && oldItem.message == newItem.message
    }

}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_log_ixmerio, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.onBind(item)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        @SuppressLint("SimpleDateFormat", "SetTextI18n")
        fun onBind(item: IxmeRioLog) {
            // A new formatter is built on each bind and uses the device's default time zone. For
            // example, 0 millis shows as [1970-01-01 00:00:00] only when that zone is UTC.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            tvTime.text = "[${format.format(Date(item.timeMillis))}]"
            tvMessage.text = item.message
        }
    }

}
