/*
 * Player lifecycle stages CREATED, CLOSING and DESTROYED, reported through the handler's
 * onChangedPlayerStatus.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
enum class IxmeRioPlayerLifecycle {
    CREATED, CLOSING, DESTROYED
}
