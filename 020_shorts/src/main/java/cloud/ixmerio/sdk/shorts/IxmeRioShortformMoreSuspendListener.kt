package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Asked by the id-list feed for the next (or previous) page of ids; null or a throw ends paging
 * for that call.
 */
@Keep
fun interface IxmeRioShortformMoreSuspendListener {
    suspend fun onMore(): IxmeRioShortformIdsMoreData?
}
