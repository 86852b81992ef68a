/*
 * Lets the video activity rotate freely with the device sensor.
 */
@file:JvmName("VideoViewApplyRequestedOrientationKt")

package cloud.ixmerio.sdk

import android.content.pm.ActivityInfo

internal fun VideoViewActivity.applyRequestedOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
}
