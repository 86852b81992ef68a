package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * Settings of the UGC upload page: the shortform to open for editing (none: the upload list) and
 * the page's ui options.
 */
@Keep
data class IxmeRioShortformUploaderData(
    @JvmField var shortsId: String? = null,
    @JvmField var ui: IxmeRioShortformUploaderUiData = IxmeRioShortformUploaderUiData(),
) {
    /** The edit-page message for the page: the ui options. */
    internal fun toWeb(): IxmeRioShortformUploaderBaseMessage = ui
}
