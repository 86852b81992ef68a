package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView

/**
 * Reports the host's custom action result to the page. A null id is sent as an empty string.
 */
internal class CustomActionCallback(private val model: IxmeRioBasePlayerViewModel, private val data: IxmeRioBasePlayerViewModel.CustomActionData) : IxmeRioPlayerHandlerCallback() {
    override fun complete() {
        model.webView.completeCustomAction(data.id ?: "")
    }

    override fun customActionResult(
        isSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRioPlayerCouponPopupStatus,
        alertType: IxmeRioPlayerCouponPopupResultAlertType?
    ) {
        model.webView.customActionResult(data.id ?: "", isSuccess, message, IxmeRio.CouponPopupStatus.valueOf(couponStatus.name), alertType?.let { IxmeRio.CouponPopupResultAlertType.valueOf(it.name) })
    }
}
