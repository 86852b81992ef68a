/*
 * Holds bookmark and like flags plus bookmark, comment, like, share and view counts, all non-null,
 * as one Parcelable value.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformActivity(
    val bookmark: Boolean,
    val bookmarkCount: Int,
    val commentCount: Int,
    val like: Boolean,
    val likeCount: Int,
    val shareCount: Int,
    val viewCount: Int,
): Parcelable
