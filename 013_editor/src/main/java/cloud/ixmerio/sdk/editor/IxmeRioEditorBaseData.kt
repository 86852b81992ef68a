package cloud.ixmerio.sdk.editor

import android.net.Uri
import androidx.annotation.Keep

/**
 * What an editor starts from: a local file (IxmeRioEditorLocalData) or a camera recording
 * (IxmeRioEditorCameraData), each given by its uri.
 */
@Keep
abstract class IxmeRioEditorBaseData(open var uri: Uri?)
