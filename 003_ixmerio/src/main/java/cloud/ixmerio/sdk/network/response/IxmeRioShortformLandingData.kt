/*
 * Pairs an optional collection with an optional single entry. Both default to null, so either can
 * be left out when constructing.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformLandingData(
    val shortsCollection: IxmeRioShortformCollectionData? = null,
    val shorts: IxmeRioShortformData? = null
) : Parcelable
