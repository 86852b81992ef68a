/*
 * Parcelable collection query options passed to shortform screens; toRequest turns the filter
 * fields into a network request.
 */
package cloud.ixmerio.sdk.shorts

import android.os.Parcelable

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

import kotlin.jvm.JvmField

@Parcelize
@Keep
data class IxmeRioShortformCollectionData(
    @JvmField var shortsId: String? = null,
    @JvmField var shortsCollectionId: String? = null,
    @JvmField var tags: List<String>? = null,
    @JvmField var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    @JvmField var brands: List<String>? = null,
    @JvmField var skus: List<String>? = null,
    @JvmField var shuffle: Boolean = false,
    @JvmField var isMuted: Boolean = false,
    @JvmField var referrer: String? = null,
) : Parcelable {

    /**
     * The handler is excluded from the parcel, so after a parcel round trip it comes back null and
     * must be set again.
     */
    @IgnoredOnParcel
    var handler: IxmeRioShortformHandler? = null

    /**
     * isMuted, referrer and handler are not copied into the request; only the filter fields and
     * shuffle are.
     */
    internal fun toRequest() = IxmeRioShortformCollectionRequest(
        shortsId = shortsId,
        shortsCollectionId = shortsCollectionId,
        tags = tags,
        tagSearchOperator = tagSearchOperator,
        brands = brands,
        skus = skus,
        shuffle = shuffle
    )
}
