package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * What raised a shortform event for IxmeRioShortformHandler.onEvent: the detail page's web view
 * or the preview popup.
 */
@Keep
interface IxmeRioShortformMessageListener
