package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * What a page hands over when it opens the full-screen feed (PLAY_SHORTFORM_DETAIL): the
 * collection and shortform it shows and the query it came from. (The 003 copy in
 * network.response holds only the collection and the shortform.)
 */
@Keep
data class IxmeRioShortformLandingData(
    val shortsCollection: IxmeRioShortformCollectionResponse? = null,
    val shorts: IxmeRioShortformData? = null,
    val shortsCollectionId: String? = null,
    val tags: List<String>? = null,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    val brands: List<String>? = null,
    val skus: List<String>? = null,
    val sessionId: String? = null,
    val _initialMuted: Boolean? = null,
) {
    val isMuted: Boolean?
        get() = _initialMuted
}
