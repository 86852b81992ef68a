/*
 * Holds the query for fetching related short-form items, plus playback options, and turns it into
 * a network request. Each field is a public mutable value that callers may set directly or through
 * the matching setter. Parcelize writes the constructor fields so the object can travel between
 * Android components. toRequest copies only the query fields into IxmeRioShortformRelatedRequest,
 * leaving out isMuted, referrer and handler.
 */
package cloud.ixmerio.sdk.shorts

import android.os.Parcelable

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
open class IxmeRioShortformRelatedData(
    @JvmField var shortsId: String? = null,
    @JvmField var productId: String? = null,
    @JvmField var customerProductId: String? = null,
    @JvmField var name: String? = null,
    @JvmField var skus: List<String>? = null,
    @JvmField var url: String? = null,
    @JvmField var tags: List<String>? = null,
    @JvmField var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    @JvmField var brands: List<String>? = null,
    @JvmField var shuffle: Boolean = false,
    @JvmField var isMuted: Boolean = false,
    @JvmField var referrer: String? = null,
) : Parcelable {

    // Not written to the parcel
    @IgnoredOnParcel
    var handler: IxmeRioShortformHandler? = null

    fun setShortsId(shortsId: String?) {
        this.shortsId = shortsId
    }

    fun setProductId(productId: String?) {
        this.productId = productId
    }

    fun setCustomerProductId(customerProductId: String?) {
        this.customerProductId = customerProductId
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setSkus(skus: List<String>?) {
        this.skus = skus
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    fun setTags(tags: List<String>?) {
        this.tags = tags
    }

    fun setTagSearchOperator(tagSearchOperator: IxmeRioShortformTagSearchOperator?) {
        this.tagSearchOperator = tagSearchOperator
    }

    fun setBrands(brands: List<String>?) {
        this.brands = brands
    }

    fun setShuffle(shuffle: Boolean) {
        this.shuffle = shuffle
    }

    fun setMuted(isMuted: Boolean) {
        this.isMuted = isMuted
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    /**
     * Does not pass isMuted, referrer or handler, so changing them has no effect on the request
     * built here.
     */
    internal fun toRequest() = IxmeRioShortformRelatedRequest(
        shortsId = shortsId,
        productId = productId,
        customerProductId = customerProductId,
        name = name,
        skus = skus,
        url = url,
        tags = tags,
        tagSearchOperator = tagSearchOperator,
        brands = brands,
        shuffle = shuffle
    )
}
