/*
 * Describes one camera by its id, lens facing value, zoom range and optical zoom levels.
 */
package cloud.ixmerio.sdk.webrtc

import android.util.Range
import androidx.annotation.Keep

@Keep
data class IxmeRioWebRTCCameraData(val id: String, val lensFacing: Int, val zoomRange: Range<Float>, val opticalZooms: List<Float>)
