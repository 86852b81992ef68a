package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView

/**
 * Results go back under this id. The cast throws unless model.webView is a
 * IxmeRioBasePlayerWebView.
 */
class DownloadCouponCallback(private val model: IxmeRioPlayerViewModel, private val id: String) : IxmeRioPlayerHandlerCallback() {
    override fun complete() {
        (model.webView as IxmeRioBasePlayerWebView).completeDownloadCoupon(id)
    }

    override fun couponResult(
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRioPlayerCouponPopupStatus,
        alertType: IxmeRioPlayerCouponPopupResultAlertType?
    ) {
        (model.webView as IxmeRioBasePlayerWebView).couponDownloadResult(id, isDownloadSuccess, message, couponStatus, alertType)
    }
}
