/*
 * Creates a new preferences utility bound to the activity on every call, so repeated calls return
 * distinct objects.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl

internal class SharedPreferencesProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioPreferencesUtilImpl {
    override fun invoke(): IxmeRioPreferencesUtilImpl {
        return IxmeRioPreferencesUtilImpl(activity)
    }
}
