package cloud.ixmerio.sdk.common.extension

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * True when the content is drawn under the status bar: the translucent-status flag is set, or, as
 * makeStatusBarTransparent leaves it, bar backgrounds are drawn, the layout extends under the
 * status bar and the bar colour is fully transparent. The status-bar counterpart of
 * isNavigationBarTransparentOrTranslucent.
 */
@Suppress("DEPRECATION")
fun Activity.isStatusBarTransparentOrTranslucent(): Boolean {
    val windowFlags = window.attributes.flags
    val systemUiVisibility = window.decorView.systemUiVisibility

    val isTranslucentStatus = windowFlags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0
    val isDrawsSystemBarBackgrounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        windowFlags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0
    } else {
        false
    }
    val isLayoutFullscreen = systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0
    val isTransparentBG = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.statusBarColor == Color.TRANSPARENT
    } else {
        false
    }

    return isTranslucentStatus || (isDrawsSystemBarBackgrounds && isLayoutFullscreen && isTransparentBG)
}
