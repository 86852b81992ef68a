/*
 * Runs once the preview has a real height. It reports initialization, sets close-button margins
 * based on the preview's size, then removes itself.
 */
package cloud.ixmerio.sdk

import android.view.ViewGroup
import android.view.ViewTreeObserver
import cloud.ixmerio.sdk.common.extension.toPx

/**
 * IxmeRio SDK의 레이아웃 변경을 감지하는 전역 레이아웃 리스너
 * 미리보기의 크기에 따라 닫기 버튼의 여백을 조정
 */
private class PreviewLayoutListener(
    private val preview: IxmeRioPreview
) : ViewTreeObserver.OnGlobalLayoutListener {
    
    override fun onGlobalLayout() {
        // Very short layouts of under 10 px return early and leave the listener registered, so a
        // later layout pass tries again.
        if (preview.height < 10) return
        
        preview.onInitializeListener?.onInit(preview)
        
        // 미리보기 크기에 따라 닫기 버튼의 여백을 동적으로 조정
        if (preview.height < 200.toPx(preview.context)) {
            (preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(
                6.toPx(preview.context).toInt(),
                6.toPx(preview.context).toInt(),
                6.toPx(preview.context).toInt(),
                6.toPx(preview.context).toInt()
            )
        } else {
            (preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(
                8.toPx(preview.context).toInt(),
                8.toPx(preview.context).toInt(),
                8.toPx(preview.context).toInt(),
                8.toPx(preview.context).toInt()
            )
        }
        
        // 레이아웃 변경 리스너 제거 (한 번만 실행)
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
