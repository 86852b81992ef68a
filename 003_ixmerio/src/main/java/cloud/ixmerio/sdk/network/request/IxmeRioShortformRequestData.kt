/*
 * Wraps the shorts payload under a single shorts field, as a Parcelable.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformRequestData(
    val shorts: IxmeRioShortFormData
) : Parcelable
