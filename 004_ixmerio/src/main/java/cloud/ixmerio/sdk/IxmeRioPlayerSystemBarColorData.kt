/*
 * Carries mutable status bar and navigation bar colors, both black by default, plus a task bar
 * flag. The setters only assign the public @JvmField fields.
 */
package cloud.ixmerio.sdk

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import kotlin.jvm.JvmField

@Keep
data class IxmeRioPlayerSystemBarColorData (
    @JvmField @ColorInt var statusBarColor:Int = DEFAULT_COLOR,
    @JvmField @ColorInt var navigationBarColor:Int = DEFAULT_COLOR,
    @JvmField var isTaskBarOpened:Boolean = false) {
        companion object {
            /**
             * Color.BLACK is a compile-time int, so it can serve as a const default.
             */
            const val DEFAULT_COLOR = Color.BLACK
        }

    fun setStatusBarColor(@ColorInt colorInt: Int) {
        statusBarColor = colorInt
    }

    fun setNavigationBarColor(@ColorInt colorInt: Int) {
        navigationBarColor = colorInt
    }

    fun setTaskBarOpened(isTaskBarOpened: Boolean) {
        this.isTaskBarOpened = isTaskBarOpened
    }
}
