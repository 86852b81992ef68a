/*
 * Reports the outcome of one coupon download back to the player web view, identified by the id
 * fixed at construction.
 */
package cloud.ixmerio.sdk

class IxmeRioPlayerViewModelDownloadCouponCallback internal constructor(private val viewModel: IxmeRioPlayerViewModel, private val id:String):IxmeRioHandlerCallback {
    override fun complete() {
        viewModel.webView.completeDownloadCoupon(id)
    }

    override fun couponResult(
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        // The web view is read from the view model on each call, not captured when this callback
        // is built.
        viewModel.webView.couponDownloadResult(id, isDownloadSuccess, message, couponStatus, alertType)
    }

}
