package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * An uploaded shortform as the upload form shows it for editing: its cover (screenshotUrl), video
 * (videoUrl), title, description and tags. Any field may be missing.
 */
@Parcelize
@Keep
data class IxmeRioShortformModifyData(
    @JvmField var title: String? = null,
    @JvmField var description: String? = null,
    @JvmField var tags: List<String>? = null,
    @JvmField var screenshotUrl: String? = null,
    @JvmField var videoUrl: String? = null,
) : Parcelable
