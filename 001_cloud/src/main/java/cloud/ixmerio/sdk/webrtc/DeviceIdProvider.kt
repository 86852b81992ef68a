/*
 * Returns the device's Settings.Secure ANDROID_ID through the activity's content resolver; the
 * lint suppression covers reading this hardware identifier.
 */
package cloud.ixmerio.sdk.webrtc

import android.annotation.SuppressLint
import android.provider.Settings

internal class DeviceIdProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<String> {
    @SuppressLint("HardwareIds")
    override fun invoke(): String {
        return Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
    }

}
