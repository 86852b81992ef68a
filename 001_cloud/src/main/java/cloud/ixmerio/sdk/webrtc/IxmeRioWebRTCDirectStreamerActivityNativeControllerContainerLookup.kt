/*
 * Gives the activity's native controller container, looking it up by id on each call.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.ViewGroup

internal class IxmeRioWebRTCDirectStreamerActivityNativeControllerContainerLookup(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : () -> ViewGroup {
    override fun invoke(): ViewGroup {
        return activity.findViewById(R.id.nativeController)
    }

}
