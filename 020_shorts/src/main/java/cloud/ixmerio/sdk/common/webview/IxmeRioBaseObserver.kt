package cloud.ixmerio.sdk.common.webview

import androidx.annotation.Keep

/**
 * Base of the observers that wire a web page's bridge events to the SDK (e.g.
 * IxmeRioShortformBridgeObserver).
 */
@Keep
abstract class IxmeRioBaseObserver
