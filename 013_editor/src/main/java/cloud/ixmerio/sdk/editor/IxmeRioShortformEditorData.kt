package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * Configuration data for the shortform editor.
 */
@Keep
class IxmeRioShortformEditorData
