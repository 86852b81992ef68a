/*
 * Suspending creation step that delegates entirely to the activity's initWebView.
 */
package cloud.ixmerio.sdk.webrtc

internal suspend fun IxmeRioWebRTCDirectStreamerActivity.initWebViewOnCreate() {
    initWebView()
}
