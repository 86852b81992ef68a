/*
 * Parcelable pair of from and to integers, kept intact through code shrinking.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioClip (
    val from: Int,
    val to: Int
) : Parcelable
