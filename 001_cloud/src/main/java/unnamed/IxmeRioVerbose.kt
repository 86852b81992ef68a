/*
 * Wraps log entries and converts them to a map by serializing them to a Gson JSON string first.
 */
package unnamed

import androidx.annotation.Keep
import cloud.ixmerio.sdk.webrtc.extension.toMap
import com.google.gson.Gson

@Keep
data class IxmeRioVerbose(val logs: List<IxmeRioVerboseLogEntry>) {
  companion object {
    private val gson = Gson()
  }

  fun toMap(): Map<String, Any> {
    val json = Gson().toJson(this)
    return json.toMap()
  }
}
