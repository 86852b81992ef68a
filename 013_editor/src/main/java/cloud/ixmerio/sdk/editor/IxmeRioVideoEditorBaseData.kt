package cloud.ixmerio.sdk.editor

import android.net.Uri
import androidx.annotation.Keep

/**
 * The video an editor works on, given by its uri.
 */
@Keep
abstract class IxmeRioVideoEditorBaseData(open val uri: Uri?)
