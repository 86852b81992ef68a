/*
 * Wraps one nullable IxmeRioShortformData so it can be passed as a single Parcelable.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformMetaData(
    val shorts: IxmeRioShortformData?
) : Parcelable
