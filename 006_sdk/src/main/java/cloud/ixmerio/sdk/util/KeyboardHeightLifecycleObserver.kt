/*
 * Lifecycle observer whose onStateChanged throws NullPointerException for ON_PAUSE, ON_RESUME and
 * ON_DESTROY; it keeps no state.
 */
package cloud.ixmerio.sdk.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class KeyboardHeightLifecycleObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Every other event, such as ON_CREATE, ON_START and ON_STOP, reaches the empty else
        // branch and is ignored.
        when(event) {
            Lifecycle.Event.ON_PAUSE -> {
                throw NullPointerException()
            }
            Lifecycle.Event.ON_RESUME -> {
                throw NullPointerException()
            }
            Lifecycle.Event.ON_DESTROY -> {
                throw NullPointerException()
            }
            else -> {

            }
        }
    }
}
