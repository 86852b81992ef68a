/*
 * Parcelable pair carrying an optional shortform identifier and optional product data together
 * between Android components.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import cloud.ixmerio.sdk.shorts.IxmeRioShortformIdentifier
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformProductWrappingData(
    val shorts: IxmeRioShortformIdentifier?,
    val product: IxmeRioShortformProductData?
) : Parcelable
