/*
 * Describes an uploaded video as parcelable data that can pass between Android components.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * The ids and autoplay flag are always present; only the strings may be null.
 */
@Parcelize
@Keep
data class IxmeRioUploadResult(
    val videoId: Int,
    val customerId: Int,
    val autoplay: Boolean,
    val title: String?,
    val screenshot: String?,
    val videoLiveUrl: String?,
    val videoRealtimeLiveUrl: String?
): Parcelable
