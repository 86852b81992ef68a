/*
 * Forwards the host's response to one custom action into the view model's current web view,
 * tagging each call with that action's id.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView

class IxmeRioPlayerViewModelCustomActionCallback internal constructor(
    private val viewModel: IxmeRioPlayerViewModel,
    private val data: IxmeRioPlayerViewModel.CustomActionData
):IxmeRioHandlerCallback {

    override fun complete() {
        val view: IxmeRioPlayerWebView = viewModel.webView
        // A null action id is passed on as an empty string rather than skipped.
        view.completeCustomAction(data.id ?: "")
    }

    override fun customActionResult(
        isSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        val view: IxmeRioPlayerWebView = viewModel.webView
        view.customActionResult(data.id ?: "", isSuccess, message, couponStatus, alertType)
    }
}
