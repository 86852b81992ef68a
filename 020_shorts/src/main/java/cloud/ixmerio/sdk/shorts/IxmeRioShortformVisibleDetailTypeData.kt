package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import kotlin.jvm.JvmField

/**
 * All four icons are shown by default, and each flag controls only its own icon.
 */
@Keep
data class IxmeRioShortformVisibleDetailTypeData(
    /**
     * 쇼츠 북마크 아이콘 표시 여부 (기본값: true)
     **/
    @JvmField var isBookmarkVisible: Boolean = true,

    /**
     * 쇼츠 공유 아이콘 표시 여부 (기본값: true)
     **/
    @JvmField var isShareButtonVisible : Boolean  = true,

    /**
     * 쇼츠 댓글 아이콘 표시 여부 (기본값: true)
     **/
    @JvmField var isCommentButtonVisible : Boolean = true,

    /**
     * 쇼츠 좋아요 아이콘 표시 여부 (기본값: true)
     **/
    @JvmField var isLikeButtonVisible : Boolean = true
) {
    fun setBookmarkVisible(isVisible: Boolean) {
        isBookmarkVisible = isVisible
    }

    fun setShareVisible(isVisible: Boolean) {
        isShareButtonVisible = isVisible
    }

    fun setCommentVisible(isVisible: Boolean) {
        isCommentButtonVisible = isVisible
    }

    fun setLikeButtonVisible(isVisible: Boolean) {
        isLikeButtonVisible = isVisible
    }
}
