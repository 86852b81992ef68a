package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData

/**
 * Called when the viewer taps a product on a shortform page.
 */
@Keep
fun interface IxmeRioShortformProductListener {
    fun onClick(context: Context, identifier: IxmeRioShortformIdentifier?, product: IxmeRioShortformProductData)
}
