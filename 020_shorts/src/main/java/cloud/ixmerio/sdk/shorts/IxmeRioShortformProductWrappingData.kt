package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData

/**
 * The class to handle shoppable cart event from shorts.
 * You can check your video and cart item in this class.
 *
 * @property shorts [IxmeRioShortformIdentifier]
 * @property product [IxmeRioShortformProductData]
 */
@Keep
data class IxmeRioShortformProductWrappingData(
    val shorts: IxmeRioShortformIdentifier?,
    val product: IxmeRioShortformProductData?
)
