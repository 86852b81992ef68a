/*
 * Reports whether the player is in picture-in-picture and its lifecycle.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerStatus (
    val isPipMode: Boolean,
    val playerLifecycle: IxmeRio.PlayerLifecycle?
)
