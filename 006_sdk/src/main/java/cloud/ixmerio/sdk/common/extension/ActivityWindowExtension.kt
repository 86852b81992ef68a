package cloud.ixmerio.sdk.common.extension

import android.app.Activity
import android.os.Build

/**
 * Height of the display cutout (getNotchHeight), in dp.
 */
internal val Activity.notchHeight: Int
    get() = getNotchHeight().toDp(this).toInt()

/**
 * Height of the status bar, in dp.
 */
internal val Activity.statusBarHeight: Int
    get() = getStatusBarHeight().toDp(this).toInt()

/**
 * Rotation of the display the activity is on: Surface.ROTATION_0 .. ROTATION_270 (0..3).
 */
@Suppress("DEPRECATION")
internal val Activity.rotation: Int
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display?.rotation ?: 0 else windowManager.defaultDisplay.rotation
