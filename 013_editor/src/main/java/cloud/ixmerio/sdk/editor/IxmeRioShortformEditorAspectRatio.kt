package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.IntRange
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * 숏폼 업로드 시 편집 화면에서 적용할 기본 비율을 설정합니다.
 *
 * @property width 가로 비율 값입니다. 기본값은 `9`이며 `1` 미만이면 `getWidth()`에서 `9`로 대체됩니다.
 * @property height 세로 비율 값입니다. 기본값은 `16`이며 `1` 미만이면 `getHeight()`에서 `16`으로 대체됩니다.
 * @property isFixed 지정한 비율을 고정할지 여부입니다. 기본값은 `true`입니다.
 */
@Parcelize
@Keep
data class IxmeRioShortformEditorAspectRatio(
    /**
     * 가로 비율 값입니다.
     */
    @JvmField
    var width: Int = 9,

    /**
     * 세로 비율 값입니다.
     */
    @JvmField
    var height: Int = 16,

    /**
     * 지정한 비율을 고정할지 여부입니다.
     */
    @JvmField
    var isFixed: Boolean = true
): Parcelable {
    fun setWidth(@IntRange(from = 1) width: Int) {
        this.width = width
    }

    /**
     * 1보다 작은 값은 기본값 `9`로 대체됩니다.
     */
    fun getWidth(): Int {
        // Each side falls back on its own, so width 0 with height 4 reads as 9:4, not 9:16.
        return if (width < 1) 9 else width
    }

    fun setHeight(@IntRange(from = 1) height: Int) {
        this.height = height
    }

    /**
     * 1보다 작은 값은 기본값 `16`으로 대체됩니다.
     */
    fun getHeight(): Int {
        return if (height < 1) 16 else height
    }

    fun setFixed(isFixed: Boolean) {
        this.isFixed = isFixed
    }
}
