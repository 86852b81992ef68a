/*
 * Holds the inputs for fetching related shorts as one immutable value, which @Parcelize lets
 * Android carry through a Bundle or Intent.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformRelatedRequest constructor(
    val accessKey: String?,
    val shortsId: String?,
    val reference: String?,
    val productId: Long?,
    val customerProductId: String?,
    val name: String?,
    val sku: String?,
    val url: String?,
    val count: Int,
    val tags: List<String>?,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    val brands: List<String>?,
    val detailInfo: Boolean?,
    val finite: Boolean?,
    val shuffle: Boolean?
) : Parcelable
