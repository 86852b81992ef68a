/*
 * Streamer data of base type TYPE2 with a campaign key, a rehearsal flag and a changeable video
 * aspect ratio.
 */
package cloud.ixmerio.sdk.streamer

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmField

@Keep
@Parcelize
data class IxmeRioStreamerData internal constructor(
    override val campaignKey: String,
    @JvmField val isRehearsal: Boolean,
    private var _videoAspectRatio: String = "9:16",
) : IxmeRioStreamerBaseTypeData(IxmeRioStreamerBaseType.TYPE2, campaignKey), Parcelable {

    /**
     * Reads and writes the private constructor field, so the ratio (default "9:16") can change
     * after construction.
     */
    var videoAspectRatio: String
        get() = _videoAspectRatio
        set(value) {
            _videoAspectRatio = value
        }

}
