package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * 편집 화면 액션 버튼 노출 설정입니다.
 *
 * @property isUsedFilterButton 필터 버튼 사용 여부입니다. 기본값은 `true`입니다.
 * @property isUsedMuteButton 음소거 버튼 사용 여부입니다. 기본값은 `true`입니다.
 * @property isUsedPlaybackRateButton 재생 속도 버튼 사용 여부입니다. 기본값은 `true`입니다.
 */
@Parcelize
@Keep
data class IxmeRioShortformEditorVisibleActionButton (
    /** 필터 버튼 사용 여부입니다. */
    @JvmField
    var isUsedFilterButton: Boolean = true,

    /** 음소거 버튼 사용 여부입니다. */
    @JvmField
    var isUsedMuteButton: Boolean = true,

    /** 배속 버튼 사용 여부입니다. */
    @JvmField
    var isUsedPlaybackRateButton: Boolean = true,
    @JvmField
    var isUsedCropButton: Boolean = true,
    @JvmField
    var isUsedVolumeButton: Boolean = true,
    @JvmField
    var isUsedPlaybackSpeedButton: Boolean = true,
): Parcelable {
    fun setUsedFilterButton(isUsed: Boolean) {
        isUsedFilterButton = isUsed
    }

    fun setUsedMuteButton(isUsed: Boolean) {
        isUsedMuteButton = isUsed
    }

    fun setUsedPlaybackRateButton(isUsed: Boolean) {
        isUsedPlaybackRateButton = isUsed
    }
}
