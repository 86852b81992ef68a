package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * A message without fields ({} on the page side).
 */
@Keep
class IxmeRioShortformMessageEmpty : IxmeRioShortformBaseMessage()

/**
 * The older name of IxmeRioShortformMessageEmpty, used by the web view's back-button message.
 */
internal typealias IxmeRioShortformEmptyMessage = IxmeRioShortformMessageEmpty
