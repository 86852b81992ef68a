/*
 * Parcelable result of video encoding, passed between screens as an intent extra.
 */
package cloud.ixmerio.sdk.editor.upload

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioEncodingData(
	val code: Int,
	val thumbnailPath: String? = null,
	val videoPath: String? = null,
	val duration: Int = 0
) : Parcelable
