/*
 * One gallery media item, where uri may be null and duration defaults to zero.
 */
package cloud.ixmerio.sdk.editor.gallery

import android.net.Uri
import androidx.annotation.Keep

@Keep
data class IxmeRioGalleryData(
    val id: Long,
    val uri: Uri?,
    val mediaType: IxmeRioGallery.Type,
    val duration: Int = 0
)
