/*
 * Bundles a nullable single entry, a nullable list of entries and a nullable collection. Unlike
 * the landing type, none of these has a default, so all three must be passed.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformMetaDataList(
    val shorts: IxmeRioShortformData?,
    val shortsList: List<IxmeRioShortformData>?,
    val shortsCollection: IxmeRioShortformCollectionData?
) : Parcelable
