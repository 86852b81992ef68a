/*
 * Holds the filter settings for short-form content: collection id, tags, tag operator, brands and
 * SKUs. toLadingData combines them with per-launch values into the Parcelable landing data.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

open class IxmeRioShortformRequiredSettingData(
    open val shortsCollectionId: String?,
    open val tags: List<String>?,
    open val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    open val brands: List<String>?,
    open val skus: List<String>?,
) {
    /**
     * Copies the five filter fields unchanged and takes the other three from the arguments, so
     * null arguments stay null in the result.
     */
    fun toLadingData(
        shortsId: String?,
        ixmerioSessionId: String?,
        isMuted: Boolean?,
    ): IxmeRioShortformRequiredLandingData {
        return IxmeRioShortformRequiredLandingData(
            shortsCollectionId = shortsCollectionId,
            tags = tags,
            tagSearchOperator = tagSearchOperator,
            brands = brands,
            skus = skus,
            ixmerioSessionId = ixmerioSessionId,
            shortsId = shortsId,
            isMuted = isMuted
        )
    }
}
