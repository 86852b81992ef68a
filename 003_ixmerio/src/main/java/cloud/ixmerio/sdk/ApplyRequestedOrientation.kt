/*
 * Lets the video screen rotate freely with the device's orientation sensor.
 */
package cloud.ixmerio.sdk

import android.content.pm.ActivityInfo

internal fun VideoViewActivity.applyRequestedOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
}
