/*
 * Creates the preferences helper on first use; ViewModelLazy passes this instance to the view
 * model.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl

internal class SharedPreferencesLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<IxmeRioPreferencesUtilImpl> {
    override fun invoke(): IxmeRioPreferencesUtilImpl {
        return IxmeRioPreferencesUtilImpl(activity)
    }
}
