package cloud.ixmerio.sdk.shorts

import android.os.Parcelable
import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmField

/**
 * All parameters have defaults, so an empty instance can be built and filled through the setters.
 * Fields are mutable and take part in equals and hashCode, so changing one alters equality. A
 * parcel holds the values current when it is written.
 */
@Keep
@Parcelize
data class IxmeRioShortformRelatedData(
    /**
     * Sets the product id value in the related shorts query
     */
    @JvmField
    var productId: Long? = null,

    /**
     * Sets the custom product id value in the related shorts query
     */
    @JvmField
    var customerProductId: String? = null,

    /**
     * The name of the related product
     */
    @JvmField
    var name: String? = null,

    /**
     * Sets the SKU value of the related product in the related shorts query
     */
    @JvmField
    var sku: String? = null,

    /**
     * The url representing the product page for the short-form content.
     */
    @JvmField
    var url: String? = null,

    /**
     * Sets the tag value in the related shorts query
     */
    @JvmField
    var tags: List<String>? = null,

    /**
     * Sets the tag operator value of the tag in the relational query
     */
    @JvmField
    var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,

    /**
     * Sets the brand value in the relational query
     */
    @JvmField
    var brands: List<String>? = null,

    /**
     * Set to true to shuffle the order of the relative shorts
     */
    @JvmField
    var shuffle: Boolean = false,

    /**
     * The identifier for the referral.
     */
    @JvmField
    var referrer: String? = null,
) : Parcelable {

    // Explicit setters, since @JvmField fields get no generated accessors
    fun setProductId(productId: Long?) {
        // Passing null restores the default.
        this.productId = productId
    }

    fun setCustomerProductId(customerProductId: String?) {
        this.customerProductId = customerProductId
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setSku(sku: String?) {
        this.sku = sku
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    /**
     * The list is stored as given, not copied, so later changes made through the caller's
     * reference show through here.
     */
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

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }
}
