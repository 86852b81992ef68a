/*
 * Holds the status-bar and navigation-bar colors as mutable color ints, both opaque white unless
 * changed, readable as public fields or set through the explicit setters.
 */
package cloud.ixmerio.sdk.shorts

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import kotlin.jvm.JvmField

@Keep
data class IxmeRioShortformSystemBarColorData(
    @ColorInt
    @JvmField
    /**
     * 상태바의 색상을 설정합니다. (기본값: 흰색)
     */
    var statusBarColor: Int = DEFAULT_COLOR,

    @ColorInt
    @JvmField
    /**
     * 네비게이션바의 색상을 설정합니다. (기본값: 흰색)
     */
    var navigationBarColor: Int = DEFAULT_COLOR
) {
    fun setStatusBarColor(@ColorInt colorInt: Int) {
        statusBarColor = colorInt
    }

    fun setNavigationBarColor(@ColorInt colorInt: Int) {
        navigationBarColor = colorInt
    }

    companion object {
        /**
         * 기본 색상값 (흰색)
         */
        const val DEFAULT_COLOR = Color.WHITE
    }
}
