package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * A page of ids handed back by a more/previous listener; hasMore tells whether another page
 * follows.
 */
@Keep
data class IxmeRioShortformIdsMoreData(
    @JvmField var ids: List<IxmeRioShortformIdData>? = null,
    @JvmField var hasMore: Boolean? = null,
)
