/*
 * Internal, parcelable record of a single shortform event, built for tracing.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Defaults apply at construction: createdAt takes the current epoch milliseconds, env is "SDK" and
 * osType is "a".
 */
@Keep
@Parcelize
internal data class IxmeRioShortformEventTraceRequest(
    val srn: String?,
    val eventType: String?,
    val eventCategory: String?,
    val createdAt: Long = System.currentTimeMillis(),
    val env: String? = "SDK",
    val eventName: String?,
    val osType: String? = "a",
    val referrer: String? = null,
    val values: List<String>? = null,
): Parcelable
