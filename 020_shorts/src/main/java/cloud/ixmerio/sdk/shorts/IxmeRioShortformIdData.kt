package cloud.ixmerio.sdk.shorts

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * One entry of a caller's id list: the shortform's id and an optional payload that the feed
 * attaches to the loaded shortform.
 */
@Parcelize
@Keep
data class IxmeRioShortformIdData(
    @JvmField var shortsId: String? = null,
    @JvmField var payload: @RawValue Map<String, Any>? = null,
) : Parcelable
