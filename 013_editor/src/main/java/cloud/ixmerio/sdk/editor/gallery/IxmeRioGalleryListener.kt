/*
 * Declares callbacks that deliver a list of selected URIs, one shot's URI and path, or
 * cancellation.
 */
package cloud.ixmerio.sdk.editor.gallery

import android.net.Uri
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
interface IxmeRioGalleryListener {
    fun onResults(uris: List<Uri>?, parcelable: Parcelable?)
    fun onShoot(uri: Uri, path: String, parcelable: Parcelable?)
    fun onCanceled()
}
