/*
 * Wraps one non-null shortform item as a Parcelable upload request.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformUploadRequest(
    val shorts: IxmeRioShortFormData,
) : Parcelable
