package cloud.ixmerio.sdk

import android.view.View

/**
 * 숨김 애니메이션 종료 후 webview를 invisible 하게 처리
 */
internal fun VideoViewActivity.hideWebViewAfterAnimation() {
    // INVISIBLE, not GONE, so the webview keeps its layout space.
    webView.visibility = View.INVISIBLE
}
