/*
 * One Parcelable card with an optional card type, a source, a video id and a mutable list of
 * clips.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformCard(
    val cardType: String?,
    val source: String,
    val videoId: Int,
    val clips: MutableList<IxmeRioClip>
) : Parcelable
