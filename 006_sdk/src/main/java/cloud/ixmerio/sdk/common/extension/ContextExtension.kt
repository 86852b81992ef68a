/*
 * Extension helpers for Android windows and screens: sharing a URL, detecting tablets and
 * auto-rotation, reading bar, notch and screen sizes, and switching the system bars between
 * transparent, hidden and visible. Most window helpers branch on the API level, using the legacy
 * systemUiVisibility flags on older releases and insets controllers on newer ones. Some helpers
 * work in pairs on shared window state: hideStatusBar installs a listener that showSystemBars
 * replaces, hideSystemUI and showSystemUI undo each other, and makeNavigationBarTransparent sets
 * the flags and colour that isNavigationBarTransparentOrTranslucent checks.
 */
package cloud.ixmerio.sdk.common.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.max
import kotlin.math.min

internal fun Context.showShareDialog(shareUrl: String) {
    // A finishing activity returns without launching the chooser.
    if (this is Activity && this.isFinishing) return
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, shareUrl)
        type = "text/plain"
    }
    startActivity(Intent.createChooser(shareIntent, null))
}

internal fun Context.isTablet() : Boolean {
    val screenLayout = resources.configuration.screenLayout
    // Only the size bits are compared, so LARGE and XLARGE count as tablets, while SMALL, NORMAL
    // and UNDEFINED do not.
    return (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
            (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE)
}

internal fun Activity.isRotationScreenEnabled() : Boolean {
    // This is true only when auto-rotate is on (value 1). getInt without a default throws
    // Settings.SettingNotFoundException if the setting is absent.
    return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
}


@Suppress("DEPRECATION")
internal fun Activity.makeStatusBarTransparent() {
    window.run {
        // Clearing the translucent flag lets the transparent colour set below take effect instead
        // of a system scrim.
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             // The assignment replaces all earlier visibility flags. On M and above, the light
             // flag also gives dark status icons, and LAYOUT_FULLSCREEN lets content draw under
             // the status bar.
             decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
             decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

@Suppress("DEPRECATION")
fun Activity.isNavigationBarTransparentOrTranslucent() : Boolean {
    val windowFlags = window.attributes.flags
    val systemUiVisibility = window.decorView.systemUiVisibility

    val isTranslucentNavigation = windowFlags.hasFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    val isDrawsSystemBarBackgrounds = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        windowFlags.hasFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }else{
        false
    }
    val isTransparentNavigationBar = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        // A window without root insets, such as one not yet attached, makes the whole function
        // return false, not just this branch.
        val insets = window.decorView.rootWindowInsets ?: return false
        val navigationBarInsets = insets.getInsets(WindowInsets.Type.navigationBars())
        val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())

        val isNavigationBarVisible = insets.isVisible(WindowInsets.Type.navigationBars())
        val isStatusBarVisible = insets.isVisible(WindowInsets.Type.statusBars())

        val navigationBarInset = if (isNavigationBarVisible) navigationBarInsets.bottom else 0
        val statusBarInset = if (isStatusBarVisible) statusBarInsets.top else 0
        val totalInsets = navigationBarInset + statusBarInset
        // offset is how far the content view exceeds the space left between the visible bars. For
        // example, with status 60, navigation 120 and decor 2000, content 2000 gives offset 180,
        // content 1820 gives 0, and content 1940 gives 120.
        val offset =
            contentView.height - (window.decorView.height - totalInsets)

        val maxInsets = max(statusBarInset, navigationBarInset)
        val minInsets = min(statusBarInset, navigationBarInset)
        val belongsToEqual = statusBarInset == navigationBarInset

        // Decide which bar insets the content view already extends over
        var excludeStatusBar = false
        var includeNavigationBar = false

        when {
            offset >= totalInsets ->{
                excludeStatusBar = true
                includeNavigationBar = true
            }
            offset >= maxInsets -> {
                // Here the content covers at least the larger bar. With equal insets, the status
                // bar is treated as covered and the navigation bar is not.
                excludeStatusBar = statusBarInset >= navigationBarInset
                includeNavigationBar = navigationBarInset > statusBarInset
            }
            offset >= minInsets && !belongsToEqual -> {
                excludeStatusBar = statusBarInset < navigationBarInset
                includeNavigationBar = navigationBarInset < statusBarInset
            }
            else -> {}
        }
        val statusHeight =  if (excludeStatusBar) 0 else statusBarInset
        val navigationBarHeight = if (includeNavigationBar) navigationBarInset else 0

        // With the figures above, 2000+0 >= 2000-120 and 1940+60 >= 2000-120 are true, while
        // 1820+60 >= 2000-0 is false, so content kept between the bars does not count as
        // transparent.
        contentView.height + statusHeight >= window.decorView.height - navigationBarHeight
    }else{
        // Before Android 14, the legacy LAYOUT_HIDE_NAVIGATION flag alone decides this part.
        systemUiVisibility.hasFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) }

    val isTransparentBG = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        window.navigationBarColor == Color.TRANSPARENT
    }else{
        false
    }

    // Translucent navigation is enough on its own; otherwise all three conditions must hold.
    return isTranslucentNavigation ||(isDrawsSystemBarBackgrounds && isTransparentNavigationBar && isTransparentBG)
}

@Suppress("DEPRECATION")
internal fun Activity.makeNavigationBarTransparent() {
    window.run {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            navigationBarColor = Color.TRANSPARENT
        }


        // Unlike makeStatusBarTransparent, this ORs the new flags in, so existing flags are kept.
        decorView.systemUiVisibility = (decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            this@makeNavigationBarTransparent.window.setDecorFitsSystemWindows(false)
            // Passing 0 with the light-navigation mask clears that appearance, which gives light
            // navigation icons over the transparent bar.
            this@makeNavigationBarTransparent.window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        }
    }
}

/**
 * Kotlin binds infix and tighter than !=, so this means (this and flag) != 0, which is true when
 * any bit of flag is set.
 */
private fun Int.hasFlag(flag : Int) = this and flag != 0

/*  Context.getStatusBarHeight() */
internal fun Context.getStatusBarHeight(): Int {
    var statusBarHeight = 0
    val statusBarHeightId = this.resources.getIdentifier(
        "status_bar_height",
        "dimen",
        "android"
    )
    // getIdentifier returns 0 when the framework has no such dimension, which leaves the height at
    // 0.
    if (statusBarHeightId > 0) {
        statusBarHeight = this.resources.getDimensionPixelSize(statusBarHeightId)
    }
    return statusBarHeight
}

/* Activity.getNotchHeight() */
internal fun Activity.getNotchHeight(): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val cutout: DisplayCutout = this.window.decorView.rootWindowInsets?.displayCutout ?: return 0
        if (cutout.boundingRects.size > 0) {
            // Only the first bounding rectangle counts. Missing insets, an empty cutout or an API
            // level below 28 all give 0.
            return cutout.boundingRects[0].height()
        }
    }
    return 0
}

/**
 * The separate JVM name avoids a clash with the extension above, which also compiles to a static
 * getNotchHeight(Activity).
 */
@JvmName("getNotchHeightOf")
internal fun getNotchHeight(activity: Activity) = activity.getNotchHeight()

/* Context.getSoftNavigationHeight */
internal fun Context.getSoftNavigationHeight(): Int {
    val hasNavigationBar = this.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        .let { id -> this.resources.getBoolean(id) }

    // When the framework flag reports no navigation bar, the result is 0. Otherwise the height is
    // read with getDimensionPixelOffset, which truncates instead of rounding.
    return if (hasNavigationBar) {
        this.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            .let { id -> this.resources.getDimensionPixelOffset(id) }
    } else {
        0
    }
}

@Suppress("DEPRECATION")
internal fun Activity.hideStatusBar() {
    window.run {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
        // LOW_PROFILE dims what remains on the bars. The whole set is assigned, replacing any
        // earlier flags.
        val hiddenFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
        decorView.systemUiVisibility = hiddenFlags
        // Restore the flags whenever the system changes the visibility
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility != hiddenFlags) {
                decorView.systemUiVisibility = hiddenFlags
            }
        }
    }
}

@Suppress("DEPRECATION")
internal fun Activity.showSystemBars() {
    window.run {
        // The empty listener replaces the one from hideStatusBar first; otherwise that listener
        // would reapply its hidden flags once this change is reported.
        decorView.setOnSystemUiVisibilityChangeListener { }
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}

/**
 * Light (white) status bar text and icons, for a dark or transparent status bar over the video.
 */
internal fun Activity.setStatusBarTextColorLight() {
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
}

@Suppress("DEPRECATION")
internal fun Activity.hideSystemUI()  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        // Below Android 11, the legacy immersive-sticky flags hide both bars. The compat calls
        // below then run on every API level.
        window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    WindowCompat.setDecorFitsSystemWindows(this.window, false)
    ViewCompat.getWindowInsetsController(this.window.decorView)?.let {
        // A swipe shows the bars only for a moment before they hide again, so the immersive state
        // lasts until showSystemUI.
        it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        it.hide(WindowInsetsCompat.Type.systemBars())
    }
}

@Suppress("DEPRECATION")
internal fun Activity.showSystemUI() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    WindowCompat.setDecorFitsSystemWindows(this.window, true)
    ViewCompat.getWindowInsetsController(this.window.decorView)?.let {
        it.show(WindowInsetsCompat.Type.systemBars())
    }

}

/* Activity.getRotation() */
internal fun Activity.getRotation () : Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The value is a Surface.ROTATION_ constant. A null display gives 0, the same as
        // ROTATION_0.
        this.display?.rotation ?: 0
    } else {
        @Suppress("DEPRECATION")
        this.windowManager.defaultDisplay.rotation
    }
}

/* Context.screenWidth() */
internal fun Context.screenWidth(): Int {
    return this.resources.displayMetrics.widthPixels
}

/* Context.screenHeight() */
internal fun Context.screenHeight(): Int {
    return this.resources.displayMetrics.heightPixels
}

/* Context.getPackageInfo() */
internal fun Context.getPackageInfo(): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Flags of 0 ask for the basic package info. Android 13 added the PackageInfoFlags
        // overload, and older levels use the deprecated int form.
        this.packageManager.getPackageInfo(this.packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        this.packageManager.getPackageInfo(this.packageName, 0)
    }
}
