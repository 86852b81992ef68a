/*
 * Three actions used by the navigation-handling setters and getters.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
enum class IxmeRioPlayerActionType {
    PIP, KEEP, CLOSE
}
