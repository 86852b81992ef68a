/*
 * Suspending helper that delegates to getDuration on the URI and passes the activity.
 */
package cloud.ixmerio.sdk.editor.edit

import android.net.Uri
import cloud.ixmerio.sdk.common.extension.getDuration

internal suspend fun loadDuration(uri: Uri, activity: IxmeRioVideoEditorActivity) = uri.getDuration(activity)
