package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Configuration data for the shortform editor: the crop aspect ratio, the allowed length of a
 * trimmed video in milliseconds, the editor's tool buttons and the upload form's fields.
 */
@Parcelize
@Keep
data class IxmeRioShortformEditorData(
    @JvmField var aspectRatio: IxmeRioShortformEditorAspectRatio = IxmeRioShortformEditorAspectRatio(),
    @JvmField var maxVideoDuration: Long = 60000L,
    @JvmField var minVideoDuration: Long = 1000L,
    @JvmField var visibleActionButton: IxmeRioShortformEditorVisibleActionButton = IxmeRioShortformEditorVisibleActionButton(),
    @JvmField var visibleContentData: IxmeRioShortformEditorVisibleContentData = IxmeRioShortformEditorVisibleContentData(),
) : Parcelable
