/*
 * Immutable response model for a span between two integers with an optional title, made
 * parcelable.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformClip (
    val from: Int,
    val title: String?,
    val to: Int,
) : Parcelable
