/*
 * Stores recent messages stamped with the local time of day, evicting the oldest past maxSize;
 * getLogs returns a copied list.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Locale

internal class IxmeRioVerboseLogBuffer(private val maxSize: Int = 100) {
  private val entries = ArrayDeque<IxmeRioVerboseLogEntry>()
  private val timeFormatter = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

  init {
    require(maxSize > 0) { "maxSize must be greater than 0" }
  }

  private fun getFormattedCurrentTime(): String {
    return timeFormatter.format(System.currentTimeMillis())
  }

  fun addLog(message: String) {
    // With maxSize 100, the 101st message evicts the first one, so the size never exceeds maxSize.
    if (entries.size >= maxSize) {
      entries.removeFirst()
    }
    val entry = IxmeRioVerboseLogEntry(
      t = getFormattedCurrentTime(),
      l = message
    )
    entries.addLast(entry)
  }

  fun getLogs(): List<IxmeRioVerboseLogEntry> = entries.toList()

  fun clear() {
    entries.clear()
  }
}
