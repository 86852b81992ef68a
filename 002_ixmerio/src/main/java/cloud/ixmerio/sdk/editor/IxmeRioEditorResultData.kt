/*
 * Parcelable edit result: the local video and cover uris are required, while the id and remote
 * urls may be null.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri
import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioEditorResultData(
    val shortsId: String?,
    val localVideoUri: Uri,
    val localCoverImageUri: Uri,
    val remoteOriginVideoUrl: String?,
    val remoteCoverImageUrl: String?,
    val width: Int,
    val height: Int,
    val duration: Long
) : Parcelable
