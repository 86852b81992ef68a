/*
 * Wraps the filter list of a response; the list itself may be null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformFilterResponse(
   val results: List<IxmeRioShortformFilter>?
)
