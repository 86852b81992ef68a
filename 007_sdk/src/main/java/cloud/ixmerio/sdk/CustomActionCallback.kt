package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView

/**
 * Both calls cast model.webView to IxmeRioBasePlayerWebView, which throws for another type. A
 * null id is sent as an empty string.
 */
class CustomActionCallback(private val model: IxmeRioPlayerViewModel, private val data: IxmeRioPlayerViewModel.CustomActionData) : IxmeRioPlayerHandlerCallback() {
    override fun complete() {
        (model.webView as IxmeRioBasePlayerWebView).completeCustomAction(data.id ?: "")
    }

    override fun customActionResult(
        isSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRioPlayerCouponPopupStatus,
        alertType: IxmeRioPlayerCouponPopupResultAlertType?
    ) {
        (model.webView as IxmeRioBasePlayerWebView).customActionResult(data.id ?: "", isSuccess, message, couponStatus, alertType)
    }
}
