/*
 * Parcelable pairing of a shortform item with its share URL, either of which may be null.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformShareData(
    val shorts: IxmeRioShortformData?,
    val url: String?,
) : Parcelable
