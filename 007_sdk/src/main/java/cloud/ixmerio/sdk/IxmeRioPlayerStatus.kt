/*
 * Snapshot pairing picture-in-picture state with an optional player lifecycle value.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerStatus(
    val isPipMode: Boolean,
    val playerLifecycle: IxmeRioPlayerLifecycle?
)
