/*
 * Hands the player activity's screen orientation over to the device sensor.
 */
package cloud.ixmerio.sdk

import android.content.pm.ActivityInfo

suspend fun applyRequestedOrientation(
    activity: IxmeRioBasePlayerActivity
) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
}
