/*
 * One log entry: t holds the formatted time and l holds the message.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class IxmeRioVerboseLogEntry(val t: String, val l: String)
