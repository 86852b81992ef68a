/*
 * Holds a brand's name, identifier and image URL, which Gson reads from brand-prefixed JSON keys.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Any of the three fields may be null when its JSON key is absent.
 */
@Keep
data class IxmeRioPlayerBrand(
    @SerializedName("brandName")
    val name: String?,
    @SerializedName("brandIdentifier")
    val identifier: String?,
    @SerializedName("brandImageUrl")
    val imageUrl: String?
)
